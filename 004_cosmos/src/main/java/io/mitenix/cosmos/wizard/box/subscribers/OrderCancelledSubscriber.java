/*
 * Records each OrderCancelled event by mounting it into the box's datamart, with no filtering and
 * ignoring the topic it arrived on.
 */
package io.mitenix.cosmos.wizard.box.subscribers;

import io.mitenix.cosmos.datahub.messages.actuation.OrderCancelled;
import io.mitenix.cosmos.wizard.box.WizardBox;

import java.util.function.BiConsumer;

public class OrderCancelledSubscriber implements BiConsumer<OrderCancelled, String> {

    private final WizardBox box;

    public OrderCancelledSubscriber(WizardBox box) {
        this.box = box;
    }

    @Override
    public void accept(OrderCancelled event, String topic) {
        box.datamart().mount(event);
    }
}
