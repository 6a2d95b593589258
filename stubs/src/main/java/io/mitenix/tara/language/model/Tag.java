// Stand-in for the tara framework's Tag: flags on components and parameters.
package io.mitenix.tara.language.model;

public enum Tag {
	Terminal, Instance
}
