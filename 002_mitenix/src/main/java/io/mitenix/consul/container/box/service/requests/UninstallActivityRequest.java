package io.mitenix.consul.container.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.container.box.ContainerBox;
import io.mitenix.consul.container.box.actions.ObserverAssertionAction;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.Message;

/**
 * Console request that uninstalls the activity named by the "activity" parameter, then runs an
 * ObserverAssertionAction for the box.
 */
public class UninstallActivityRequest extends ContainerRequest {
	public static final String ID = "uninstallActivity";
	private final ContainerBox box;
	private final Activity.Context context;

	public UninstallActivityRequest(ContainerBox box, Activity.Context context) {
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
			Activity.Result result = box.activities().uninstallActivity(activityId);
			// The assertion runs on its own thread named "<activity>-uninstall", so the reply does
			// not wait for it. It starts whatever the uninstall result says, but not when
			// uninstallActivity throws.
			new Thread(() -> new ObserverAssertionAction(box, context).execute(), activityId + "-uninstall").start();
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
