package io.mitenix.consul.container.box.actions;

import io.mitenix.consul.container.box.ContainerBox;
import io.mitenix.consul.framework.Activity;
import io.mitenix.cosmos.datahub.messages.universe.ObserverAssertion;

import java.time.Instant;
import java.util.ArrayList;

/**
 * Publishes the consul as an observer: its version and its installed and enabled activities. Its
 * id is the consul id followed by ".consul"; it runs on the computer whose id is the consul id.
 */
public class ObserverAssertionAction {
	private final ContainerBox box;
	private final Activity.Context context;

	public ObserverAssertionAction(ContainerBox box, Activity.Context context) {
		this.box = box;
		this.context = context;
	}

	public void execute() {
		String consulId = box.configuration().datahubClientId();
		ObserverAssertion assertion = new ObserverAssertion(consulId, observerId(consulId)).ts(Instant.now())
				.version(ContainerBox.class.getPackage().getImplementationVersion())
				.installedActivities(new ArrayList<>(box.activities().activities().keySet()))
				.enabledActivities(new ArrayList<>(box.activities().enabledActivities()));
		assertion.container(consulId);
		box.terminal().publish(assertion);
	}

	public static String observerId(String consulId) {
		return consulId + ".consul";
	}
}
