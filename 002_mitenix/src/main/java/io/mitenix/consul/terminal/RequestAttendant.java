/*
 * Defines a handler for one named request: it gives its id, says whether it can serve a message,
 * and builds the RequestResult that ConsulService turns into JSON. The default helpers read the
 * request's arguments from the "parameters" string property, parsed as a JSON object into a
 * name-to-element map. NullAttendant is a fixed fallback that always fails.
 */
package io.mitenix.consul.terminal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import io.mitenix.alexandria.Json;
import io.mitenix.alexandria.logger.Logger;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import java.lang.reflect.Type;
import java.util.Map;

public interface RequestAttendant {
	/**
	 * Gson type token for Map<String, JsonElement>, since a generic type cannot be passed as a
	 * Class.
	 */
	Type asMap = new TypeToken<Map<String, JsonElement>>() {}.getType();

	default Map<String, JsonElement> parameters(Message request) throws JMSException {
		// Parses on every call, so each parameter lookup re-reads the whole property.
		return Json.fromJson(request.getStringProperty("parameters"), asMap);
	}

	default String parameter(Message request, String name) throws JMSException {
		JsonElement value = parameters(request).get(name);
		// Only JSON primitives come back, as text; a missing name, JSON null, array or object
		// gives null.
		return value instanceof JsonPrimitive ? value.getAsString() : null;
	}

	default <T> T parameter(Message request, String name, Class<T> type) throws JMSException {
		JsonElement value = parameters(request).get(name);
		// Only JSON objects are converted; a primitive or array value gives null even if type
		// could hold it.
		return value instanceof JsonObject ? Json.fromJson(value, type) : null;
	}

	String id();

	RequestResult responseTo(Message request);

	boolean isAvailable(Message parameters);

	record RequestResult(boolean success, Object response) {
	}

	/**
	 * It has no id, is never available, and answers with failure and "operation not found".
	 */
	RequestAttendant NullAttendant = new RequestAttendant() {
		@Override
		public String id() {
			return null;
		}

		@Override
		public RequestResult responseTo(Message request) {
			return new RequestResult(false, "operation not found");
		}

		@Override
		public boolean isAvailable(Message parameters) {
			return false;
		}
	};

	static String getText(Message m) {
		try {
			// A non-text message throws ClassCastException; a JMSException is logged and gives an
			// empty string.
			return ((TextMessage)m).getText();
		} catch (JMSException e) {
			Logger.error(e);
			return "";
		}
	}
}
