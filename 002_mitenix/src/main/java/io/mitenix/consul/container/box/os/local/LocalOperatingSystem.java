package io.mitenix.consul.container.box.os.local;

import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.framework.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import oshi.SystemInfo;

public class LocalOperatingSystem implements Activity.System.OperatingSystem {

	@Override
	public String fullName() {
		return new SystemInfo().getOperatingSystem().toString();
	}

	@Override
	public Activity.System.FileSystem fileSystem() {
		return path -> {
			try (Stream<Path> entries = Files.list(new File(path).toPath())) {
				return entries.map(p -> p.getFileName().toString()).sorted().toList();
			}
		};
	}

	@Override
	public Activity.System.ProcessRunner processRunner() {
		return this::execute;
	}

	/**
	 * A single argument is a shell line; more arguments are the command and its arguments. Output
	 * and errors come back together; a non-zero exit code fails with that output.
	 */
	private String execute(String... command) throws IOException, InterruptedException {
		List<String> line = command.length != 1 ? List.of(command) : Utils.isWindows() ? List.of("cmd", "/c", command[0]) : List.of("sh", "-c", command[0]);
		Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
		int code = process.waitFor();
		if (code != 0) throw new IOException("Exit code " + code + ": " + output);
		return output;
	}
}
