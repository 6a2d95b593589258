package io.mitenix.consul.container.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.container.box.ContainerBox;
import io.mitenix.consul.container.box.ContainerStore;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.Message;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Console request that replaces an installed activity's settings and then persists the container
 * store.
 */
public class UpdateActivityConfigurationRequest extends ContainerRequest {
	public static final String ID = "updateActivityConfiguration";
	private final ContainerBox box;
	private final ContainerStore store;

	public UpdateActivityConfigurationRequest(ContainerBox box, Activity.Context context, ContainerStore store) {
		this.box = box;
		this.store = store;
	}

	@Override
	public String id() {
		return ID;
	}

	/**
	 * Every parameter other than "activity" is a setting; together they replace the activity's
	 * configuration, which it gets as key=value arguments the next time it is enabled.
	 */
	@Override
	public RequestAttendant.RequestResult responseTo(Message request) {
		try {
			String activityId = activity(request);
			// A missing or unknown id is rejected before any change, so nothing is updated or
			// saved for it.
			if (activityId == null || !box.activities().activities().containsKey(activityId)) return new RequestAttendant.RequestResult(false, "Activity not found");
			// The "activity" parameter names the target and is never stored as a setting. Each
			// remaining value goes through getAsString; a value that cannot give a string throws
			// and becomes a failed result.
			Map<String, String> params = parameters(request).entrySet().stream().filter(e -> !e.getKey().equals("activity"))
					.collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getAsString()));
			box.activities().updateConfiguration(activityId, params);
			// The store is saved only after the in-memory update returns, so a failure there
			// leaves the saved configuration as it was.
			store.save();
			return new RequestAttendant.RequestResult(true, "Configuration updated: " + activityId);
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
