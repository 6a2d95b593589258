/*
 * Marks an incident as raised manually or automatically; each constant's title matches its name.
 */
package io.mitenix.cosmos.trooper.model.rules;

import io.mitenix.tara.language.model.Rule;

public enum IncidentOrigin implements Rule<Enum> {

    Manual("Manual"),
    Auto("Auto");

    private final String title;

    IncidentOrigin(String title) {
        this.title = title;
    }

    public String title() {
        return title;
    }

    @Override
    public boolean accept(Enum anEnum) {
        // Accepts only values of this enum and rejects constants of any other Enum type.
        return anEnum instanceof IncidentOrigin;
    }
}
