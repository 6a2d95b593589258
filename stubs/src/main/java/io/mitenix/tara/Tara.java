// Stand-in for the tara framework's Tara: base of a generated language definition, a registry of one Context per definition name.
package io.mitenix.tara;

import io.mitenix.tara.language.semantics.Context;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class Tara {
	private final Map<String, Context> definitions = new LinkedHashMap<>();

	public abstract String languageName();

	public abstract boolean isTerminalLanguage();

	public abstract Locale locale();

	public abstract String metaLanguage();

	protected RuleTransaction def(String qualifiedName) {
		return context -> definitions.put(qualifiedName, context);
	}

	protected Context context(String... types) {
		return new Context(types);
	}

	/** The definition registered under the dotted name ("" = root), or null. */
	public Context definition(String qualifiedName) {
		return definitions.get(qualifiedName);
	}

	public interface RuleTransaction {
		void with(Context context);
	}
}
