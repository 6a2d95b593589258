/*
 * Records each OrderFinished event by mounting it into the box's datamart, with no filtering and
 * ignoring the topic it arrived on.
 */
package io.mitenix.cosmos.wizard.box.subscribers;

import io.mitenix.cosmos.datahub.messages.actuation.OrderFinished;
import io.mitenix.cosmos.wizard.box.WizardBox;

import java.util.function.BiConsumer;

public class OrderFinishedSubscriber implements BiConsumer<OrderFinished, String> {

    private final WizardBox box;

    public OrderFinishedSubscriber(WizardBox box) {
        this.box = box;
    }

    @Override
    public void accept(OrderFinished event, String topic) {
        box.datamart().mount(event);
    }
}
