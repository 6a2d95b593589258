// Stand-in for the alexandria framework's NotFound: the checked error of an HTTP call for a missing resource (HTTP 404).
package io.mitenix.alexandria.exceptions;

public class NotFound extends Exception {
	public NotFound(String message) {
		super(message);
	}
}
