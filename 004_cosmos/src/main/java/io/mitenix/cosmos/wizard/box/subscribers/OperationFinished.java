/*
 * Records each actuation OperationFinished message by mounting it into the box's datamart; this
 * class has the same simple name, so the message type is written fully qualified.
 */
package io.mitenix.cosmos.wizard.box.subscribers;

import io.mitenix.cosmos.wizard.box.WizardBox;

import java.util.function.BiConsumer;

public class OperationFinished implements BiConsumer<io.mitenix.cosmos.datahub.messages.actuation.OperationFinished, String> {

    private final WizardBox box;

    public OperationFinished(WizardBox box) {
        this.box = box;
    }

    @Override
    public void accept(io.mitenix.cosmos.datahub.messages.actuation.OperationFinished event, String topic) {
        box.datamart().mount(event);
    }
}
