package io.mitenix.consul.container.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.Message;

import java.io.File;
import java.nio.file.Files;

/**
 * Console request that stores a file sent as the message body on this container's disk.
 */
public class UploadFileRequest extends ContainerRequest {
	public static final String ID = "uploadFile";

	@Override
	public String id() {
		return ID;
	}

	/**
	 * Writes the body of the bytes message to the "path" parameter, creating its folders.
	 */
	@Override
	public RequestAttendant.RequestResult responseTo(Message request) {
		try {
			String path = parameter(request, "path");
			// A relative "path" resolves against the process working directory.
			if (path == null) return new RequestAttendant.RequestResult(false, "Path not found");
			File file = new File(path);
			// getAbsoluteFile comes first because a bare file name has no parent in its relative
			// form. The mkdirs result is ignored; if a folder cannot be made, the write below
			// throws and the request fails.
			file.getAbsoluteFile().getParentFile().mkdirs();
			// With no open options, Files.write creates the file or truncates an existing one, so
			// earlier content is replaced.
			Files.write(file.toPath(), payload(request));
			// The reply carries the absolute path actually written.
			return new RequestAttendant.RequestResult(true, file.getAbsolutePath());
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
