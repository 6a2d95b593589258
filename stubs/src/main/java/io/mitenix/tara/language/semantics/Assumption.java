// Stand-in for the tara framework's Assumption: what a definition takes for granted about its nodes.
package io.mitenix.tara.language.semantics;

public interface Assumption {
	record StashNodeName(String name) implements Assumption {
	}

	record Instance() implements Assumption {
	}

	record Terminal() implements Assumption {
	}
}
