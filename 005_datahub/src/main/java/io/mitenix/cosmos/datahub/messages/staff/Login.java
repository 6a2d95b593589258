/*
 * Wraps a Login message: user, accessToken, refreshToken, deviceId and expiresAt are plain
 * attributes, while device details live in a nested DeviceInfo component with its own accessors.
 * Each setter edits the wrapped message in place and returns this for chaining, and null removes
 * the attribute. Getters return null where the attribute or component is missing. DeviceInfo is
 * read from the first DeviceInfo component and written by replacing every existing one, so the
 * typed view and the message stay in step.
 */
package io.mitenix.cosmos.datahub.messages.staff;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

public class Login extends MessageEvent implements Serializable  {
    private List<DeviceInfo> deviceInfoList = null;

    /**
     * Creates a new Login event for the given ss and wraps the message it produces.
     */
    public Login(String ss) {this(new MessageEvent("Login", ss).toMessage());}
    public Login(MessageEvent event) { this(event.toMessage()); }
    public Login(Message message) { super(message); }
    private Login(Message message,String id) {
        // Rejects a null id with NullPointerException; otherwise the id is written into the
        // message before it is wrapped.
        super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
    }

    /**
     * Returns Login rather than the superclass type so builder chains keep access to Login
     * setters.
     */
    @Override
    public Login ts(Instant ts) {
		super.ts(ts);
		return this;
	}

    @Override
    public Login ss(String ss) {
		super.ss(ss);
		return this;
	}

	public static Login fromString(String event) {
        // Parses the text and wraps only the first message the reader yields.
        return new Login(new MessageReader(event).next());
    }

    public String user() {
        return !message.contains("user") ? null : message.get("user").asString();
    }

    public String accessToken() {
        return !message.contains("accessToken") ? null : message.get("accessToken").asString();
    }

    public String refreshToken() {
        return !message.contains("refreshToken") ? null : message.get("refreshToken").asString();
    }

    public String deviceId() {
        return !message.contains("deviceId") ? null : message.get("deviceId").asString();
    }

    public Instant expiresAt() {
        return !message.contains("expiresAt") ? null : message.get("expiresAt").asInstant();
    }

    public DeviceInfo deviceInfo() {
        // Only the first DeviceInfo component is used; an empty list gives null.
        List<Message> components = message.components("DeviceInfo");
        return components.isEmpty() ? null : new DeviceInfo(components.get(0));
    }

	public Login user(String user) {
        if (user == null) message.remove("user");
        else this.message.set("user", user);
        return this;
	}

	public Login accessToken(String accessToken) {
        if (accessToken == null) message.remove("accessToken");
        else this.message.set("accessToken", accessToken);
        return this;
	}

	public Login refreshToken(String refreshToken) {
        if (refreshToken == null) message.remove("refreshToken");
        else this.message.set("refreshToken", refreshToken);
        return this;
	}

	public Login deviceId(String deviceId) {
        if (deviceId == null) message.remove("deviceId");
        else this.message.set("deviceId", deviceId);
        return this;
	}

	public Login expiresAt(Instant expiresAt) {
        if (expiresAt == null) message.remove("expiresAt");
        else this.message.set("expiresAt", expiresAt);
        return this;
	}

	public Login deviceInfo(DeviceInfo deviceInfo) {
        // Every existing DeviceInfo component is removed first, so after the new one is added the
        // message holds exactly one; passing null leaves none.
        message.components("DeviceInfo").forEach(v -> message.remove(v));
        if ( deviceInfo != null )
            message.add(deviceInfo.toMessage());
        return this;
	}

    @Override
	public Message toMessage() {
		return super.toMessage();
	}

    /**
     * Typed view over a DeviceInfo message; it keeps the Message it is given rather than a copy,
     * and toMessage returns that same object, which is what Login.deviceInfo adds to the event.
     */
    public static class DeviceInfo implements Serializable {
        protected Message message;

        public DeviceInfo() {
            // Starts an empty message whose type name DeviceInfo matches the component name Login
            // looks up.
            this.message = new Message("DeviceInfo");
        }
        
        public DeviceInfo(Message message) {
            this.message = message;
        }

        public String brand() {
            return !message.contains("brand") ? null : message.get("brand").asString();
        }

        public String model() {
            return !message.contains("model") ? null : message.get("model").asString();
        }

        public String os() {
            return !message.contains("os") ? null : message.get("os").asString();
        }

        public Boolean hmsPushKit() {
            return message.get("hmsPushKit").asBoolean();
        }

        public String appVersion() {
            return !message.contains("appVersion") ? null : message.get("appVersion").asString();
        }

        public DeviceInfo brand(String brand) {
            if (brand == null) message.remove("brand");
            else this.message.set("brand", brand);
            return this;
        }

        public DeviceInfo model(String model) {
            if (model == null) message.remove("model");
            else this.message.set("model", model);
            return this;
        }

        public DeviceInfo os(String os) {
            if (os == null) message.remove("os");
            else this.message.set("os", os);
            return this;
        }

        public DeviceInfo hmsPushKit(Boolean hmsPushKit) {
            // Null removes the flag, so the attribute is absent rather than stored as false.
            if (hmsPushKit == null) message.remove("hmsPushKit");
            else this.message.set("hmsPushKit", hmsPushKit);
            return this;
        }

        public DeviceInfo appVersion(String appVersion) {
            if (appVersion == null) message.remove("appVersion");
            else this.message.set("appVersion", appVersion);
            return this;
        }

        public Message toMessage() {
            return message;
        }
    }
}
