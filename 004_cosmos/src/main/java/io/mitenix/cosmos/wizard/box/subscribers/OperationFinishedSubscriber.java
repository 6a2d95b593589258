/*
 * Records each actuation OperationFinished message in the datamart; the simple name would resolve
 * to this package's OperationFinished class, so the type is written in full.
 */
package io.mitenix.cosmos.wizard.box.subscribers;

import io.mitenix.cosmos.wizard.box.WizardBox;

import java.util.function.BiConsumer;

public class OperationFinishedSubscriber implements BiConsumer<io.mitenix.cosmos.datahub.messages.actuation.OperationFinished, String> {

    private final WizardBox box;

    public OperationFinishedSubscriber(WizardBox box) {
        this.box = box;
    }

    @Override
    public void accept(io.mitenix.cosmos.datahub.messages.actuation.OperationFinished event, String topic) {
        box.datamart().mount(event);
    }
}
