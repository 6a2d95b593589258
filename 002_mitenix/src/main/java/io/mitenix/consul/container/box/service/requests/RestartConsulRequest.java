package io.mitenix.consul.container.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.Message;

import java.io.File;

public class RestartConsulRequest extends ContainerRequest {
	public static final String ID = "restart";

	@Override
	public String id() {
		return ID;
	}

	/**
	 * Restarts the consul service, named after its jar, through systemctl three seconds after
	 * answering; the shutdown saves the store and stops the activities.
	 */
	@Override
	public RequestAttendant.RequestResult responseTo(Message request) {
		try {
			String service = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getFile().replace("%20", " ")).getName().toLowerCase().replace(".jar", "");
			new Thread(() -> {
				try {
					Thread.sleep(3000);
					new ProcessBuilder("systemctl", "restart", service).start();
				} catch (Exception e) {
					Logger.error(e);
				}
			}).start();
			return new RequestAttendant.RequestResult(true, "Restart in progress...");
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
