package io.mitenix.cosmos.trooper.model.rules;

import io.mitenix.tara.language.model.Rule;

public enum IncidentLevel implements Rule<Enum> {

    Low, Medium, High;

    @Override
    public boolean accept(Enum anEnum) {
        return anEnum instanceof IncidentLevel;
    }
}
