package io.mitenix.consul.container.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.container.box.ContainerBox;
import io.mitenix.consul.container.box.ContainerStore;
import io.mitenix.consul.container.box.actions.ObserverAssertionAction;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.Message;

public class FactoryResetRequest extends ContainerRequest {
	public static final String ID = "factoryReset";
	private final ContainerBox box;
	private final Activity.Context context;

	public FactoryResetRequest(ContainerBox box, Activity.Context context, ContainerStore store) {
		this.box = box;
		this.context = context;
	}

	@Override
	public String id() {
		return ID;
	}

	/**
	 * Disables and uninstalls every activity, which also drops their configurations.
	 */
	@Override
	public RequestAttendant.RequestResult responseTo(Message request) {
		try {
			for (String activity : box.activities().enabledActivities()) box.activities().disableActivity(activity);
			for (String activity : box.activities().activities().keySet()) box.activities().uninstallActivity(activity);
			new Thread(() -> new ObserverAssertionAction(box, context).execute(), "factory-reset").start();
			return new RequestAttendant.RequestResult(true, "Factory reset done");
		} catch (Throwable e) {
			Logger.error(e);
			return new RequestAttendant.RequestResult(false, e.getMessage());
		}
	}

	@Override
	public boolean isAvailable(Message message) {
		return true;
	}
}
