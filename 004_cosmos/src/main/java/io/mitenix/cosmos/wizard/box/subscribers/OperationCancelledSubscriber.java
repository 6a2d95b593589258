/*
 * Records each OperationCancelled event by mounting it into the box's datamart, with no filtering
 * and ignoring the topic it arrived on.
 */
package io.mitenix.cosmos.wizard.box.subscribers;

import io.mitenix.cosmos.datahub.messages.actuation.OperationCancelled;
import io.mitenix.cosmos.wizard.box.WizardBox;

import java.util.function.BiConsumer;

public class OperationCancelledSubscriber implements BiConsumer<OperationCancelled, String> {

    private final WizardBox box;

    public OperationCancelledSubscriber(WizardBox box) {
        this.box = box;
    }

    @Override
    public void accept(OperationCancelled event, String topic) {
        box.datamart().mount(event);
    }
}
