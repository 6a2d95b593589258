// Stand-in for the tara framework's WordRule: accepts only the words of its list.
package io.mitenix.tara.language.model.rules.variable;

import io.mitenix.tara.language.model.Rule;

import java.util.List;

public record WordRule(List<String> words) implements Rule<String> {
	@Override
	public boolean accept(String word) {
		return words.contains(word);
	}
}
