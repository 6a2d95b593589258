/*
 * Turns an actuation into a corrective work order. execute publishes an OrderStarted event, and
 * dismiss publishes an OrderFinished event for a given order id. Each may then post a notification
 * to messaging channels. Both report success whenever they return, since notification errors are
 * only logged.
 */
package io.mitenix.cosmos.wizard.box.countermeasures;

import io.mitenix.alexandria.exceptions.InternalServerError;
import io.mitenix.alexandria.exceptions.NotFound;
import io.mitenix.alexandria.exceptions.Unauthorized;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.amidas.box.MessagingAccessor;
import io.mitenix.amidas.box.schemas.ChannelMessageContext;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.messages.actuation.OrderFinished;
import io.mitenix.cosmos.datahub.messages.actuation.OrderStarted;
import io.mitenix.cosmos.wizard.box.WizardBox;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

public class OrderActuationDispatcher implements Actuation {

	private final WizardBox box;

	public OrderActuationDispatcher(WizardBox box) {
		this.box = box;
	}

	@Override
	public Result execute(Countermeasure.Actuation a, Observable o, List<String> incidents, Object... parameters) {
		box.terminal().publish(newOrder(a, o, incidents));
		if (a.notification() != null) sendNotification(a, a.notification(), o);
		return new Result(true, "Order generated");
	}

	@Override
	public Result dismiss(Countermeasure.Actuation a, String actuationId, Observable o) {
		// The finished event uses actuationId as its id and the definition's id and name as
		// actuation and code, matching the fields newOrder sets.
		OrderFinished event = cancelOrder(a, actuationId, o);
		if (event != null) {
			box.terminal().publish(event);
		}
		if (a.dismissNotification() != null) sendNotification(a, a.dismissNotification(), o);
		return new Result(true, "Order cancelled");
	}

	private void sendNotification(Countermeasure.Actuation a, String notification, Observable o) {
		try {
			MessagingAccessor accessor = new MessagingAccessor(urlOf(box.configuration().amidasUrl()), box.configuration().amidasToken());
			// Each channel is written "team:channel", so "ops:alerts" posts to team ops, channel
			// alerts. The message is formatted again for every channel.
			for (String c : a.channels()) {
				String[] teamAndChannel = c.split(":");
				accessor.postSendChannelMessage(new ChannelMessageContext()
						.team(teamAndChannel[0])
						.channel(teamAndChannel[1])
						.message(formattedNotification(notification, a, o)));
			}
		} catch (NotFound | Unauthorized | InternalServerError e) {
			// One failing post ends the loop, so later channels get no message; the error is only
			// logged.
			Logger.error(e);
		}
	}

	private OrderFinished cancelOrder(Countermeasure.Actuation definition, String actuationId, Observable observable) {
		return new OrderFinished("wizard").id(actuationId).observable(observable.id()).actuation(definition.id()).code(definition.name());
	}

	private static OrderStarted newOrder(Countermeasure.Actuation a, Observable o, List<String> incidents) {
		return new OrderStarted("wizard")
				.id(UUID.randomUUID().toString())
				.incidents(incidents)
				.actuation(a.id())
				.category(OrderStarted.Category.Corrective)
				.observable(o.id())
				.code(a.name());
	}

	private static String formattedNotification(String message, Countermeasure.Actuation a, Observable o) {
		// Replaces the placeholders in turn. With observable "srv1" and name "restart", "$name
		// failed on $observable" becomes "restart failed on srv1". $place falls back to "no place"
		// when the observable has no place.
		return message.replace("$observable", o.id()).replace("$name", a.name()).replace("$place", o.place() != null ? o.place().id() : "no place").replace("$label", a.label());
	}


	private URL urlOf(String s) {
		try {
			// Parses through URI first; a syntax or URL error is logged and null is returned.
			return new URI(s).toURL();
		} catch (MalformedURLException | URISyntaxException e) {
			Logger.error(e);
			return null;
		}
	}
}
