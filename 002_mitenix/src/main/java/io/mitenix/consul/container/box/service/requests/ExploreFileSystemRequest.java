package io.mitenix.consul.container.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.container.box.os.local.LocalOperatingSystem;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.Message;

public class ExploreFileSystemRequest extends ContainerRequest {
	public static final String ID = "exploreFileSystem";

	@Override
	public String id() {
		return ID;
	}

	/**
	 * Answers the names of the entries in the folder given by the "path" parameter.
	 */
	@Override
	public RequestAttendant.RequestResult responseTo(Message request) {
		try {
			String path = parameter(request, "path");
			if (path == null) return new RequestAttendant.RequestResult(false, "Path not found");
			return new RequestAttendant.RequestResult(true, new LocalOperatingSystem().fileSystem().listDirectory(path));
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
