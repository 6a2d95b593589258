// Stand-in for the tara framework's Rule: a check a value of a language definition must pass.
package io.mitenix.tara.language.model;

public interface Rule<T> {
	boolean accept(T value);
}
