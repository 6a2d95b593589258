package io.mitenix.consul.container.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.container.box.ContainerBox;
import io.mitenix.consul.container.box.ContainerStore;
import io.mitenix.consul.container.box.actions.ObserverAssertionAction;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.Message;

public class InstallActivityRequest extends ContainerRequest {
	public static final String ID = "installActivity";
	private final ContainerBox box;
	private final Activity.Context context;

	public InstallActivityRequest(ContainerBox box, Activity.Context context, ContainerStore store) {
		this.box = box;
		this.context = context;
	}

	@Override
	public String id() {
		return ID;
	}

	/**
	 * The jar is the body of the bytes message.
	 */
	@Override
	public RequestAttendant.RequestResult responseTo(Message request) {
		try {
			String activity = activity(request);
			if (activity == null) return new RequestAttendant.RequestResult(false, "Activity not found");
			box.activities().installActivity(activity, payload(request));
			new Thread(() -> new ObserverAssertionAction(box, context).execute(), activity + "-install").start();
			return new RequestAttendant.RequestResult(true, "Activity installed: " + activity);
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
