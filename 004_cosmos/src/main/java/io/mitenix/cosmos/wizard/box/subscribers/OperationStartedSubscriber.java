/*
 * Records each OperationStarted event by mounting it into the box's datamart, with no filtering
 * and ignoring the topic it arrived on.
 */
package io.mitenix.cosmos.wizard.box.subscribers;

import io.mitenix.cosmos.datahub.messages.actuation.OperationStarted;
import io.mitenix.cosmos.wizard.box.WizardBox;

import java.util.function.BiConsumer;

public class OperationStartedSubscriber implements BiConsumer<OperationStarted, String> {

    private final WizardBox box;

    public OperationStartedSubscriber(WizardBox box) {
        this.box = box;
    }

    @Override
    public void accept(OperationStarted event, String topic) {
        box.datamart().mount(event);
    }
}
