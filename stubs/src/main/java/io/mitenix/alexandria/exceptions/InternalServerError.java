// Stand-in for the alexandria framework's InternalServerError: the checked error of an HTTP call for a failing or unreachable server.
package io.mitenix.alexandria.exceptions;

public class InternalServerError extends Exception {
	public InternalServerError(String message) {
		super(message);
	}
}
