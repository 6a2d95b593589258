package io.mitenix.consul.container.box.actions;

import io.mitenix.alexandria.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * On Windows the running jar is locked, so a detached script stops the service named in
 * win64/wrapper.conf (else named after the jar), puts consul.new.jar in place of the jar and
 * starts the service again.
 */
public class WindowsUpgradeCommand {
	private final File installDirectory;

	public WindowsUpgradeCommand(File installDirectory) {
		this.installDirectory = installDirectory;
	}

	public void execute() {
		try {
			File jar = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getFile().replace("%20", " "));
			String service = serviceName(jar.getName().toLowerCase().replace(".jar", ""));
			File script = new File(installDirectory, "upgrade.bat");
			Files.writeString(script.toPath(), String.join("\r\n",
					"timeout /t 3 /nobreak",
					"net stop \"" + service + "\"",
					"move /y \"" + new File(installDirectory, "consul.new.jar").getAbsolutePath() + "\" \"" + jar.getAbsolutePath() + "\"",
					"net start \"" + service + "\"", ""));
			new ProcessBuilder("cmd", "/c", "start", "\"\"", "/b", script.getAbsolutePath()).directory(installDirectory).start();
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	private String serviceName(String jarName) throws IOException {
		return Files.readAllLines(new File(installDirectory, "win64" + File.separator + "wrapper.conf").toPath()).stream()
				.map(String::trim).filter(l -> l.startsWith("wrapper.ntservice.name=")).map(l -> l.substring("wrapper.ntservice.name=".length()).trim())
				.findFirst().orElse(jarName);
	}
}
