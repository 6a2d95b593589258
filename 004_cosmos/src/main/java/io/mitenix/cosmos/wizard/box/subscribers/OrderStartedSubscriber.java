/*
 * Records each OrderStarted event by mounting it into the box's datamart, with no filtering and
 * ignoring the topic it arrived on.
 */
package io.mitenix.cosmos.wizard.box.subscribers;

import io.mitenix.cosmos.datahub.messages.actuation.OrderStarted;
import io.mitenix.cosmos.wizard.box.WizardBox;

import java.util.function.BiConsumer;

public class OrderStartedSubscriber implements BiConsumer<OrderStarted, String> {

    private final WizardBox box;

    public OrderStartedSubscriber(WizardBox box) {
        this.box = box;
    }

    @Override
    public void accept(OrderStarted event, String topic) {
        box.datamart().mount(event);
    }
}
