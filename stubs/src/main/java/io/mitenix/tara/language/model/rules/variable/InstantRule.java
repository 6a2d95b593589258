// Stand-in for the tara framework's InstantRule: accepts an Instant or its ISO-8601 text.
package io.mitenix.tara.language.model.rules.variable;

import io.mitenix.tara.language.model.Rule;

import java.time.Instant;
import java.time.format.DateTimeParseException;

public record InstantRule() implements Rule<Object> {
	@Override
	public boolean accept(Object value) {
		if (value instanceof Instant) return true;
		if (!(value instanceof String text)) return false;
		try {
			Instant.parse(text);
			return true;
		} catch (DateTimeParseException e) {
			return false;
		}
	}
}
