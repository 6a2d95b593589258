package io.mitenix.consul.container.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.container.box.ContainerBox;
import io.mitenix.consul.container.box.os.local.LocalSystem;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.Message;

import java.util.LinkedHashMap;
import java.util.Map;

public class InfoRequest extends ContainerRequest {
	public static final String ID = "info";
	private final ContainerBox box;

	public InfoRequest(ContainerBox box) {
		this.box = box;
	}

	@Override
	public String id() {
		return ID;
	}

	/**
	 * The consul's id, version and activities, and its machine: name, operating system, disk,
	 * memory, processor and network (sizes in MB).
	 */
	@Override
	public RequestAttendant.RequestResult responseTo(Message request) {
		try {
			LocalSystem system = box.system();
			Map<String, Object> info = new LinkedHashMap<>();
			info.put("id", box.configuration().datahubClientId());
			info.put("version", ContainerBox.class.getPackage().getImplementationVersion());
			info.put("activities", box.activities().activities());
			info.put("name", system.name());
			info.put("os", system.operatingSystem().fullName());
			info.put("hdd", system.hdd());
			info.put("ram", system.ram());
			info.put("cpu", system.cpu());
			info.put("network", system.network());
			return new RequestAttendant.RequestResult(true, info);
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
