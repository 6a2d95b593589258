// Stand-in for the alexandria framework's Resource: a named piece of content (a file or bytes) carried by a ResourceEvent.
package io.mitenix.alexandria;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Resource {
	private final String name;
	private final File file;
	private final byte[] content;

	public Resource(File file) {
		this.name = file.getName();
		this.file = file;
		this.content = null;
	}

	public Resource(String name, byte[] content) {
		this.name = name;
		this.file = null;
		this.content = content;
	}

	public byte[] bytes() throws IOException {
		return file != null ? Files.readAllBytes(file.toPath()) : content;
	}

	public String readAsString() throws IOException {
		byte[] bytes = bytes();
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}
}
