// Stand-in for the alexandria framework's AlexandriaSpark: an HTTP server (sparkjava) whose routes run callers with a request manager.
package io.mitenix.alexandria.http;

import io.mitenix.alexandria.logger.Logger;

import spark.Request;
import spark.Service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

public class AlexandriaSpark<R extends AlexandriaSpark.Router> {
	private final Service service;
	private final BiFunction<AlexandriaSpark<R>, String, R> routers;
	private final Map<String, Caller> posts = new ConcurrentHashMap<>();

	public AlexandriaSpark(int port, BiFunction<AlexandriaSpark<R>, String, R> routers) {
		this.service = Service.ignite().port(port);
		this.routers = routers;
	}

	public R route(String path) {
		return routers.apply(this, path.startsWith("/") ? path : "/" + path);
	}

	/**
	 * Starts the server and returns once it listens.
	 */
	public AlexandriaSpark<R> start() {
		service.init();
		service.awaitInitialization();
		Logger.info("HTTP server listening on port " + service.port());
		return this;
	}

	/**
	 * The port it listens on (the chosen one when configured as 0); valid after start().
	 */
	public int port() {
		return service.port();
	}

	/**
	 * A later post(..) on the same path replaces the earlier caller.
	 */
	private void post(String path, Caller caller) {
		if (posts.put(path, caller) != null) return;
		service.post(path, (request, response) -> {
			try {
				posts.get(path).call(new Manager(request));
			} catch (Throwable e) {
				Logger.error("POST " + request.pathInfo() + " failed", e);
				response.status(500);
			}
			return "";
		});
	}

	public static class Router {
		private final AlexandriaSpark<?> server;
		private final String path;

		public Router(AlexandriaSpark<?> server, String path) {
			this.server = server;
			this.path = path;
		}

		public void post(Caller caller) {
			server.post(path, caller);
		}
	}

	public interface Caller {
		void call(Manager manager);
	}

	public static class Manager {
		private final Request request;

		public Manager(Request request) {
			this.request = request;
		}

		public String fromPath(String name) {
			return request.params(name);
		}
	}
}
