// Stand-in for the tara framework's Size: cardinality rule, accepts a count from min to max.
package io.mitenix.tara.language.model.rules;

import io.mitenix.tara.language.model.Rule;

public record Size(int min, int max) implements Rule<Integer> {
	@Override
	public boolean accept(Integer count) {
		return count >= min && count <= max;
	}
}
