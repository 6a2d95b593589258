/*
 * Lists when a scheduled operation runs, at turn-on or at a date, and parses that choice from
 * text.
 */
package io.mitenix.cosmos.trooper.model.rules;

import io.mitenix.tara.language.model.Rule;

import java.util.Arrays;

public enum OperationScheduledWhen implements Rule<Enum> {

    TurnOn, AtDate;

    public static OperationScheduledWhen from(String string){
        // Ignores case, so "atdate" gives AtDate; unknown or null text yields null, not an
        // exception.
        return Arrays.stream(values()).filter(when -> when.name().equalsIgnoreCase(string)).findFirst().orElse(null);
    }

    @Override
    public boolean accept(Enum anEnum) {
        return anEnum instanceof OperationScheduledWhen;
    }
}
