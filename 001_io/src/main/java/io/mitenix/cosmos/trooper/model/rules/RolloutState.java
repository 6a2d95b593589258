/*
 * Tracks whether a rollout is open, aborted or terminated, exposing each state's title through a
 * caller-supplied transformation.
 */
package io.mitenix.cosmos.trooper.model.rules;

import io.mitenix.tara.language.model.Rule;

import java.util.function.Function;

public enum RolloutState implements Rule<Enum> {

    Open("Opened"),
    Aborted("Aborted"),
    Terminated("Terminated");

    private final String title;

    RolloutState(String title) {
        this.title = title;
    }

    /**
     * Applies the caller's function to the stored title, so Open yields processor.apply("Opened"),
     * not its constant name.
     */
    public String title(Function<String,String> processor) {
        return processor.apply(title);
    }

    @Override
    public boolean accept(Enum anEnum) {
        return anEnum instanceof RolloutState;
    }
}
