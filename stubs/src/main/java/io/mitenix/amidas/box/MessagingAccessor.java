// Stand-in for the amidas MessagingAccessor: HTTP client of a messaging service that sends texts to team channels.
package io.mitenix.amidas.box;

import io.mitenix.alexandria.Json;
import io.mitenix.alexandria.exceptions.InternalServerError;
import io.mitenix.alexandria.exceptions.NotFound;
import io.mitenix.alexandria.exceptions.Unauthorized;
import io.mitenix.amidas.box.schemas.ChannelMessageContext;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * POST &lt;url&gt;/teams/&lt;team&gt;/channels/&lt;channel&gt;/messages with the header
 * Authorization: Bearer &lt;token&gt; and the JSON body {"message": text}.
 */
public class MessagingAccessor {
	private final URL url;
	private final String token;
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	public MessagingAccessor(URL url, String token) {
		this.url = url;
		this.token = token;
	}

	public void postSendChannelMessage(ChannelMessageContext context) throws NotFound, Unauthorized, InternalServerError {
		if (url == null) throw new InternalServerError("No messaging service url");
		String path = "/teams/" + encode(context.team()) + "/channels/" + encode(context.channel()) + "/messages";
		HttpResponse<String> response;
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.toString().replaceAll("/+$", "") + path))
					.timeout(Duration.ofSeconds(30))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(Json.toJson(Map.of("message", context.message()))));
			if (token != null) request.header("Authorization", "Bearer " + token);
			response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException | IllegalArgumentException e) {
			throw new InternalServerError("Messaging service not reachable at " + url + ": " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InternalServerError("Interrupted while sending to " + url);
		}
		int status = response.statusCode();
		if (status == 401 || status == 403) throw new Unauthorized("Messaging service refused the token: " + response.body());
		if (status == 404) throw new NotFound("Channel " + context.team() + ":" + context.channel() + " not found: " + response.body());
		if (status >= 300) throw new InternalServerError("Messaging service answered " + status + ": " + response.body());
	}

	private static String encode(String text) {
		return URLEncoder.encode(String.valueOf(text), StandardCharsets.UTF_8).replace("+", "%20");
	}
}
