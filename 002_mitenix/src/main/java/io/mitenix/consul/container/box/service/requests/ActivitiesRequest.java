package io.mitenix.consul.container.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.container.box.ContainerBox;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.Message;

public class ActivitiesRequest extends ContainerRequest {
	public static final String ID = "activities";
	private final ContainerBox box;

	public ActivitiesRequest(ContainerBox box) {
		this.box = box;
	}

	@Override
	public String id() {
		return ID;
	}

	@Override
	public RequestAttendant.RequestResult responseTo(Message request) {
		try {
			return new RequestAttendant.RequestResult(true, box.activities().activities());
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
