// Stand-in for the tara framework's Primitive: the value types of parameters.
package io.mitenix.tara.language.model;

public enum Primitive {
	STRING, INSTANT, WORD, BOOLEAN, INTEGER
}
