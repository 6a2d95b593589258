/*
 * Upgrades the running container jar from a JMS bytes message. A static flag makes requests fail
 * while an upgrade is in progress. The handler can write new key and trust stores along with the
 * store password, then writes the payload next to the running jar as consul.new.jar. The hand-off
 * depends on the platform: on Unix a thread stops the box, moves the new file over the jar and
 * restarts the systemd unit named after the jar. On Windows it runs a WindowsUpgradeCommand
 * instead.
 */
package io.mitenix.consul.container.box.service.requests;

import io.mitenix.alexandria.Base64;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.container.box.ContainerBox;
import io.mitenix.consul.container.box.ContainerConfiguration;
import io.mitenix.consul.container.box.actions.WindowsUpgradeCommand;
import io.mitenix.consul.framework.utils.Utils;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

public class UpgradeRequest extends ContainerRequest {

	public static final String ID = "upgrade";
	private final ContainerBox box;
	private final ContainerConfiguration configuration;
	/**
	 * Static, so the in-progress check covers every UpgradeRequest instance in the JVM.
	 */
	private static final AtomicBoolean upgrading = new AtomicBoolean(false);


	public UpgradeRequest(ContainerBox box, ContainerConfiguration configuration) {
		this.box = box;
		this.configuration = configuration;
	}

	@Override
	public String id() {
		return ID;
	}

	@Override
	public RequestAttendant.RequestResult responseTo(Message request) {
		if (upgrading.get()) return new RequestAttendant.RequestResult(false, "Upgrade in progress");
		upgrading.set(true);
		BytesMessage message = (BytesMessage) request;
		try {
			String version = parameter(request, "version");
			Logger.info("Upgrading Consul Container to: " + version);
			File installDirectory = installDirectory();
			File jarFile = jarFile();
			// The service name is the lower-cased jar name without ".jar"; for example,
			// Consul-Container.jar gives consul-container.
			String jarName = jarFile.getName().toLowerCase().replace(".jar", "");
			saveConfigurationFiles(request, installDirectory, jarName);
			byte[] payload = new byte[(int) message.getBodyLength()];
			message.readBytes(payload);
			// Written into the install directory; upgradeUnix later moves it over the running jar.
			File tempFile = new File(installDirectory, "consul.new.jar");
			Files.write(tempFile.toPath(), payload);
			if (Utils.isUnix())
				new Thread(() -> upgradeUnix(tempFile, jarFile, jarName)).start();
			else if (Utils.isWindows())
				new WindowsUpgradeCommand(installDirectory).execute();
			// The flag is also cleared in finally, so it resets on failure; on Unix it is cleared
			// while the upgrade thread may still be running.
			upgrading.set(false);
			return new RequestAttendant.RequestResult(true, "Consul upgraded. Restart in progress...");
		} catch (Throwable e) {
			Logger.error(e);
			return new RequestAttendant.RequestResult(false, e.getMessage());
		} finally {
			upgrading.set(false);
		}
	}
	
	/**
	 * Runs on its own thread, so the reply goes out before the box stops and the jar is replaced.
	 */
	private void upgradeUnix(File tempFile, File jarFile, String jarName) {
		try {
			box.beforeStop();
			Files.move(tempFile.toPath(), jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// runProcess waits three seconds on yet another thread before starting the restart,
			// and nothing waits for that process.
			runProcess(new ProcessBuilder().command("systemctl", "restart", jarName));
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	@Override
	public boolean isAvailable(Message message) {
		return true;
	}

	private void saveConfigurationFiles(Message request, File installDirectory, String serviceName) throws JMSException, IOException, InterruptedException {
		String jts = parameter(request, "jts");
		String jks = parameter(request, "jks");
		// No files are written unless both stores are present; the keystores and service files
		// stay untouched otherwise.
		if (jts == null || jks == null) return;
		String password = parameter(request, "password");
		// Both stores are Base64-decoded and overwrite the files at the paths the configuration
		// gives.
		Files.write(configuration.keyStoreFile().toPath(), Base64.decode(jks));
		Files.write(configuration.trustStoreFile().toPath(), Base64.decode(jts));
		if (Utils.isUnix())
			updateServiceFile(password, serviceName);
		else if (Utils.isWindows())
			updateWrapperFile(installDirectory, password);
	}

	private void updateWrapperFile(File installDirectory, String password) {
		try {
			// Edits win64/wrapper.conf under the install directory. On each line, the text from
			// "store_password=" to the last double quote is replaced. quoteReplacement keeps any $
			// or \ in the password literal.
			File file = new File(installDirectory, "win64" + File.separator + "wrapper.conf");
			String content = Files.readString(file.toPath());
			Files.writeString(file.toPath(), content.replaceAll("store_password=.*\"", Matcher.quoteReplacement("store_password=" + password + "\"")));
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	private static void updateServiceFile(String password, String serviceName) throws IOException, InterruptedException {
		File file = serviceFile(serviceName);
		if (file == null || !file.exists()) return;
		String content = Files.readString(file.toPath());
		// Each value runs from store_password= to the next space; for example, "store_password=old
		// " becomes "store_password=new ". daemon-reload then has systemd reread the edited unit.
		content = content.replaceAll("store_password=\\S* ", Matcher.quoteReplacement("store_password=" + password + " "));
		Files.writeString(file.toPath(), content);
		Process process = new ProcessBuilder("systemctl", "daemon-reload").redirectErrorStream(true).start();
		// Waits at most four seconds, and the exit status is not checked.
		process.waitFor(4, TimeUnit.SECONDS);
	}

	private static void runProcess(ProcessBuilder processBuilder) {
		new Thread(() -> {
			try {
				Thread.sleep(3000);
				processBuilder.start();
			} catch (InterruptedException | IOException e) {
				Logger.error(e);
			}
		}).start();
	}

	/**
	 * Finds the unit file from systemctl status output. The path is taken from the trimmed line
	 * starting "Loaded:", between its first "(" and first ";". For example, "Loaded: loaded
	 * (/etc/systemd/system/x.service; enabled)" gives /etc/systemd/system/x.service. With no such
	 * line it returns null, and updateServiceFile then skips the edit.
	 */
	private static File serviceFile(String serviceName) throws IOException {
		try {
			Process process = new ProcessBuilder("systemctl", "status", serviceName + ".service").redirectErrorStream(true).start();
			process.waitFor(4, TimeUnit.SECONDS);
			String result = new String(process.getInputStream().readAllBytes());
			String loaded = result.lines().map(String::trim).filter(l -> l.startsWith("Loaded:")).findFirst().orElse(null);
			if (loaded == null) return null;
			return new File(loaded.substring(loaded.indexOf("(") + 1, loaded.indexOf(";")));
		} catch (InterruptedException e) {
			Logger.error(e);
			return null;
		}
	}

	/**
	 * Parent directory of the location this class was loaded from; only %20 is turned back into a
	 * space, and other URL escapes stay as they are.
	 */
	public static File installDirectory() {
		return new File(UpgradeRequest.class.getProtectionDomain().getCodeSource().getLocation().getFile().replace("%20", " ")).getParentFile();
	}

	/**
	 * Same code-source location as installDirectory, but the jar itself rather than its parent.
	 */
	private File jarFile() {
		return new File(getClass().getProtectionDomain().getCodeSource().getLocation().getFile().replace("%20", " "));
	}

}
