package io.mitenix.consul.container.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.container.box.ContainerBox;
import io.mitenix.consul.container.box.ContainerStore;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.Message;

public class RunScriptRequest extends ContainerRequest {
	public static final String ID = "runScript";
	private final ContainerBox box;

	public RunScriptRequest(ContainerBox box, Activity.Context context, ContainerStore store) {
		this.box = box;
	}

	@Override
	public String id() {
		return ID;
	}

	/**
	 * Runs the "script" parameter as one shell line and answers its output; a non-zero exit is
	 * unsuccessful.
	 */
	@Override
	public RequestAttendant.RequestResult responseTo(Message request) {
		try {
			String script = parameter(request, "script");
			if (script == null) return new RequestAttendant.RequestResult(false, "Script not found");
			return new RequestAttendant.RequestResult(true, box.system().operatingSystem().processRunner().execute(script));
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
