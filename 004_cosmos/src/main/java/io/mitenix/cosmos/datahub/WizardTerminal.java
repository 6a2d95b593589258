package io.mitenix.cosmos.datahub;

import io.mitenix.alexandria.Resource;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.terminal.Connector;
import io.mitenix.cosmos.datahub.messages.actuation.OperationCancelled;
import io.mitenix.cosmos.datahub.messages.actuation.OperationFinished;
import io.mitenix.cosmos.datahub.messages.actuation.OperationStarted;
import io.mitenix.cosmos.datahub.messages.actuation.OrderCancelled;
import io.mitenix.cosmos.datahub.messages.actuation.OrderFinished;
import io.mitenix.cosmos.datahub.messages.actuation.OrderStarted;
import io.mitenix.cosmos.datahub.messages.monitoring.Incident;
import io.mitenix.cosmos.datahub.messages.monitoring.IncidentFinished;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.cosmos.datahub.resources.monitoring.Log;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * The Wizard's datahub terminal: the typed subscriptions to the tanks it reads. Each consumer gets
 * the event and its tank.
 */
public class WizardTerminal extends MonetTerminal {

	public WizardTerminal(Connector connector) {
		super(connector);
	}

	/**
	 * Each tank has its own consumer type, so the subscribe overload chosen fixes the tank. The
	 * String argument is the tank name.
	 */
	public interface MonitoringLogConsumer extends BiConsumer<Log, String> {
	}

	public interface MonitoringStatusConsumer extends BiConsumer<Status, String> {
	}

	public interface MonitoringIncidentConsumer extends BiConsumer<Incident, String> {
	}

	public interface MonitoringIncidentFinishedConsumer extends BiConsumer<IncidentFinished, String> {
	}

	public interface ActuationOperationStartedConsumer extends BiConsumer<OperationStarted, String> {
	}

	public interface ActuationOperationFinishedConsumer extends BiConsumer<OperationFinished, String> {
	}

	public interface ActuationOperationCancelledConsumer extends BiConsumer<OperationCancelled, String> {
	}

	public interface ActuationOrderStartedConsumer extends BiConsumer<OrderStarted, String> {
	}

	public interface ActuationOrderFinishedConsumer extends BiConsumer<OrderFinished, String> {
	}

	public interface ActuationOrderCancelledConsumer extends BiConsumer<OrderCancelled, String> {
	}

	/**
	 * A Log travels as a message with its ss, ts and the log text in the attribute resource.
	 */
	public void subscribe(MonitoringLogConsumer consumer, String subscriberId) {
		// Log is built by hand rather than by a message constructor: ss and the resource go to the
		// constructor, and ts is set afterwards.
		subscribe("monitoring.Log", subscriberId, null, null, m -> new Log(m.get("ss").asString(), resourceOf(m)).ts(m.get("ts").asInstant()), consumer);
	}

	/**
	 * Monitoring tanks pass no filter and no selector, so every event on the tank is delivered.
	 */
	public void subscribe(MonitoringStatusConsumer consumer, String subscriberId) {
		subscribe("monitoring.Status", subscriberId, null, null, Status::new, consumer);
	}

	public void subscribe(MonitoringIncidentConsumer consumer, String subscriberId) {
		subscribe("monitoring.Incident", subscriberId, null, null, Incident::new, consumer);
	}

	public void subscribe(MonitoringIncidentFinishedConsumer consumer, String subscriberId) {
		subscribe("monitoring.IncidentFinished", subscriberId, null, null, IncidentFinished::new, consumer);
	}

	/**
	 * OperationStarted takes no filter or selector, unlike the other actuation tanks below.
	 */
	public void subscribe(ActuationOperationStartedConsumer consumer, String subscriberId) {
		subscribe("actuation.OperationStarted", subscriberId, null, null, OperationStarted::new, consumer);
	}

	/**
	 * filter is tested on each event's ts after delivery; selector is a JMS message selector the
	 * broker applies before delivery. Either may be null.
	 */
	public void subscribe(ActuationOperationFinishedConsumer consumer, String subscriberId, Predicate<Instant> filter, String selector) {
		subscribe("actuation.OperationFinished", subscriberId, filter, selector, OperationFinished::new, consumer);
	}

	public void subscribe(ActuationOperationCancelledConsumer consumer, String subscriberId, Predicate<Instant> filter, String selector) {
		subscribe("actuation.OperationCancelled", subscriberId, filter, selector, OperationCancelled::new, consumer);
	}

	public void subscribe(ActuationOrderStartedConsumer consumer, String subscriberId, Predicate<Instant> filter, String selector) {
		subscribe("actuation.OrderStarted", subscriberId, filter, selector, OrderStarted::new, consumer);
	}

	public void subscribe(ActuationOrderFinishedConsumer consumer, String subscriberId, Predicate<Instant> filter, String selector) {
		subscribe("actuation.OrderFinished", subscriberId, filter, selector, OrderFinished::new, consumer);
	}

	public void subscribe(ActuationOrderCancelledConsumer consumer, String subscriberId, Predicate<Instant> filter, String selector) {
		subscribe("actuation.OrderCancelled", subscriberId, filter, selector, OrderCancelled::new, consumer);
	}

	/**
	 * A missing resource text gives a "log" resource with null content instead of failing. Any
	 * text is encoded as UTF-8.
	 */
	private static Resource resourceOf(Message message) {
		String text = message.get("resource").asString();
		return new Resource("log", text == null ? null : text.getBytes(StandardCharsets.UTF_8));
	}
}
