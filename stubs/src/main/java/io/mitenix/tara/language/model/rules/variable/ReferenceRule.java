// Stand-in for the tara framework's ReferenceRule: accepts references to nodes of the listed types.
package io.mitenix.tara.language.model.rules.variable;

import io.mitenix.tara.language.model.Rule;

import java.util.List;

public record ReferenceRule(List<String> types) implements Rule<String> {
	@Override
	public boolean accept(String type) {
		return types.contains(type);
	}
}
