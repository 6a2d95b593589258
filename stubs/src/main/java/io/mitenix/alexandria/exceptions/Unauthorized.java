// Stand-in for the alexandria framework's Unauthorized: the checked error of an HTTP call for a refused credential (HTTP 401/403).
package io.mitenix.alexandria.exceptions;

public class Unauthorized extends Exception {
	public Unauthorized(String message) {
		super(message);
	}
}
