package io.mitenix.consul.container.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.container.box.ContainerBox;
import io.mitenix.consul.container.box.ContainerStore;
import io.mitenix.consul.container.box.actions.ObserverAssertionAction;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.Message;

public class DisableActivityRequest extends ContainerRequest {
	public static final String ID = "disableActivity";
	private final ContainerBox box;
	private final Activity.Context context;

	public DisableActivityRequest(ContainerBox box, Activity.Context context, ContainerStore store) {
		this.box = box;
		this.context = context;
	}

	@Override
	public String id() {
		return ID;
	}

	@Override
	public RequestAttendant.RequestResult responseTo(Message request) {
		try {
			String activityId = activity(request);
			if (activityId == null) return new RequestAttendant.RequestResult(false, "Activity not found");
			Activity.Result result = box.activities().disableActivity(activityId);
			new Thread(() -> new ObserverAssertionAction(box, context).execute(), activityId + "-disable").start();
			return new RequestAttendant.RequestResult(result.success(), result.remarks());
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
