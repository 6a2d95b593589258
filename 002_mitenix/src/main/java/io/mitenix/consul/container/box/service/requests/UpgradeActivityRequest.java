/*
 * Replaces an installed activity with a newer build whose bytes arrive as the body of a JMS
 * message. The requested id is matched to an installed activity that shares its first two
 * colon-separated parts. The new build is installed and the old one's stored parameters are copied
 * to it. The old one is then disabled if enabled and uninstalled, and the new one is enabled. An
 * observer assertion follows on its own thread.
 */
package io.mitenix.consul.container.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.container.box.ContainerBox;
import io.mitenix.consul.container.box.ContainerStore;
import io.mitenix.consul.container.box.actions.ObserverAssertionAction;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

public class UpgradeActivityRequest extends ContainerRequest {

	public static final String ID = "upgradeActivity";
	private final ContainerBox box;
	private final Activity.Context context;
	private final ContainerStore store;

	public UpgradeActivityRequest(ContainerBox box, Activity.Context context, ContainerStore store) {
		this.box = box;
		this.context = context;
		this.store = store;
	}

	@Override
	public String id() {
		return ID;
	}

	@Override
	public RequestAttendant.RequestResult responseTo(Message request) {
		BytesMessage message = (BytesMessage) request;
		try {
			String newActivity = activity(request);
			Logger.info("Upgrading activity to " + newActivity);
			// An already enabled target ends as success at once, before the payload is read.
			if (box.activities().enabledActivities().contains(newActivity)) {
				Logger.info("Activity already updated: " + newActivity);
				return new RequestAttendant.RequestResult(true, "Activity already updated: " + newActivity);
			}
			String lastActivity = lastActivity(newActivity);
			if (lastActivity == null) {
				Logger.info("Activity not found: " + newActivity);
				return new RequestAttendant.RequestResult(false, "Activity not found: " + newActivity);
			}
			// The prefix match can return the requested id itself when it is installed but not
			// enabled; that case also ends here as success.
			if (lastActivity.equals(newActivity)) return new RequestAttendant.RequestResult(true, "Activity already installed");
			install(message, newActivity);
			copyConfiguration(lastActivity, newActivity);
			if (box.activities().enabledActivities().contains(lastActivity)) {
				Activity.Result result = box.activities().disableActivity(lastActivity);
				// A failed disable or uninstall returns early, leaving the new activity installed
				// with the copied configuration but not enabled.
				if (!result.success()) return new RequestAttendant.RequestResult(false, result.remarks());
			}
			Activity.Result result = box.activities().uninstallActivity(lastActivity);
			if (!result.success()) return new RequestAttendant.RequestResult(false, result.remarks());
			result = box.activities().enableActivity(newActivity);
			// The observer assertion runs on a thread named after the new id plus "-upgrade",
			// whatever the enable result.
			new Thread(() -> new ObserverAssertionAction(box, context).execute(), newActivity + "-upgrade").start();
			Logger.info("Upgraded activity to " + newActivity);
			return new RequestAttendant.RequestResult(result.success(), result.remarks());
		} catch (Throwable e) {
			Logger.error(e);
			return new RequestAttendant.RequestResult(false, e.getMessage());
		}
	}

	@Override
	public boolean isAvailable(Message message) {
		return true;
	}

	private void copyConfiguration(String last, String newActivity) {
		if (last == null) return;
		// The store is saved before the old activity's parameters are read from it and applied to
		// the new id.
		store.save();
		box.activities().updateConfiguration(newActivity, store.activityParams(last));
	}

	/**
	 * Builds the search key from the first two parts of the id. For "group:name:2.0" it returns
	 * the first key starting with "group:name:" in the map's iteration order, or null if there is
	 * none. An id without a colon throws ArrayIndexOutOfBoundsException, which responseTo turns
	 * into a failed result.
	 */
	private String lastActivity(String activity) {
		String[] split = activity.split(":");
		String id = split[0] + ":" + split[1];
		return box.activities().activities().keySet().stream().filter(a -> a.startsWith(id + ":")).findFirst().orElse(null);
	}

	private void install(BytesMessage message, String activity) throws JMSException {
		// The array is sized from getBodyLength and filled with the whole body in one read.
		byte[] payload = new byte[(int) message.getBodyLength()];
		message.readBytes(payload);
		box.activities().installActivity(activity, payload);
	}

}
