// Stand-in for the alexandria framework's Json: JSON (de)serialisation on Gson, with java.time.Instant as ISO-8601 text.
package io.mitenix.alexandria;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.time.Instant;

public class Json {
	private static final Gson gson = new GsonBuilder().registerTypeAdapter(Instant.class, new TypeAdapter<Instant>() {
		@Override
		public void write(JsonWriter out, Instant value) throws IOException {
			if (value == null) out.nullValue();
			else out.value(value.toString());
		}

		@Override
		public Instant read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			return Instant.parse(in.nextString());
		}
	}).create();

	public static String toJson(Object object) {
		return gson.toJson(object);
	}

	public static String toString(Object object) {
		return gson.toJson(object);
	}

	public static <T> T fromJson(String json, Type type) {
		return gson.fromJson(json, type);
	}

	public static <T> T fromJson(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	public static <T> T fromJson(JsonElement json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	public static <T> T fromString(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}
}
