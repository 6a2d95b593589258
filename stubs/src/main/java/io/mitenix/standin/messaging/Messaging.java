// Stand-in for the amidas messaging service: accepts channel messages over HTTP and records them (in memory, and one log line each).
package io.mitenix.standin.messaging;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.mitenix.alexandria.Json;
import io.mitenix.alexandria.logger.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings (key=value): port (default 8481; 0 = any free one), token (when set, requests must carry
 * Authorization: Bearer &lt;token&gt;). POST /teams/&lt;team&gt;/channels/&lt;channel&gt;/messages with
 * {"message": text} records the text; GET on the same path returns the recorded texts as a JSON list.
 */
public class Messaging {
	private static final Pattern Path = Pattern.compile("/teams/([^/]+)/channels/([^/]+)/messages/?");
	private final HttpServer server;
	private final String token;
	private final Map<String, List<String>> messages = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		Map<String, String> settings = new LinkedHashMap<>();
		for (String arg : args) if (arg.contains("=")) settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		Messaging messaging = new Messaging(Integer.parseInt(settings.getOrDefault("port", "8481")), settings.get("token"));
		Logger.info("Messaging stand-in listening on port " + messaging.port());
	}

	public Messaging(int port, String token) throws IOException {
		this.token = token;
		this.server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The texts received so far for the channel of the team.
	 */
	public synchronized List<String> messages(String team, String channel) {
		return new ArrayList<>(messages.getOrDefault(team + ":" + channel, List.of()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Matcher matcher = Path.matcher(exchange.getRequestURI().getPath());
			if (!matcher.matches()) {
				reply(exchange, 404, "{\"error\":\"unknown path\"}");
				return;
			}
			if (token != null && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				reply(exchange, 401, "{\"error\":\"invalid token\"}");
				return;
			}
			String team = URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8);
			String channel = URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8);
			switch (exchange.getRequestMethod()) {
				case "POST" -> {
					String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					String text = JsonParser.parseString(body).getAsJsonObject().get("message").getAsString();
					record(team, channel, text);
					reply(exchange, 200, "{\"ok\":true}");
				}
				case "GET" -> reply(exchange, 200, Json.toJson(messages(team, channel)));
				default -> reply(exchange, 405, "{\"error\":\"method not allowed\"}");
			}
		} catch (RuntimeException e) {
			reply(exchange, 400, Json.toJson(Map.of("error", String.valueOf(e.getMessage()))));
		}
	}

	private synchronized void record(String team, String channel, String text) {
		messages.computeIfAbsent(team + ":" + channel, k -> new ArrayList<>()).add(text);
		Logger.info(team + ":" + channel + "\t" + text.replace("\n", "\\n"));
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
