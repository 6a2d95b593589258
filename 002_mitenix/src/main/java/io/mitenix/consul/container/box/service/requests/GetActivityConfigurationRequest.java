package io.mitenix.consul.container.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.container.box.ContainerBox;
import io.mitenix.consul.container.box.ContainerStore;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.Message;

public class GetActivityConfigurationRequest extends ContainerRequest {
	public static final String ID = "activityConfiguration";
	private final ContainerBox box;
	private final ContainerStore store;

	public GetActivityConfigurationRequest(ContainerBox box, Activity.Context context, ContainerStore store) {
		this.box = box;
		this.store = store;
	}

	@Override
	public String id() {
		return ID;
	}

	@Override
	public RequestAttendant.RequestResult responseTo(Message request) {
		try {
			String activityId = activity(request);
			if (activityId == null || !box.activities().activities().containsKey(activityId)) return new RequestAttendant.RequestResult(false, "Activity not found");
			return new RequestAttendant.RequestResult(true, store.activityParams(activityId));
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
