// Stand-in for the alexandria framework's AlexandriaSparkBuilder: the program's one HTTP server, on the port of system property alexandria.http.port (default 8480).
package io.mitenix.alexandria.http;

public class AlexandriaSparkBuilder {
	public static final String PortProperty = "alexandria.http.port";
	private static AlexandriaSpark<AlexandriaSpark.Router> instance;

	public static synchronized AlexandriaSpark<AlexandriaSpark.Router> instance() {
		if (instance == null) instance = new AlexandriaSpark<>(Integer.getInteger(PortProperty, 8480), AlexandriaSpark.Router::new);
		return instance;
	}
}
