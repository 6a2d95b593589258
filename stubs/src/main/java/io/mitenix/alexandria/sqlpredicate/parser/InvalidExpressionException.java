// Stand-in for the alexandria framework's InvalidExpressionException: a SQL predicate text that does not parse.
package io.mitenix.alexandria.sqlpredicate.parser;

public class InvalidExpressionException extends Exception {
	public InvalidExpressionException(String message) {
		super(message);
	}
}
