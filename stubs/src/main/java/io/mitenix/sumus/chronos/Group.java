// Stand-in for the sumus chronos Group: a named group of signals of a reel (e.g. "online", "incident").
package io.mitenix.sumus.chronos;

public class Group {

	public final String name;

	public Group(String name) {
		this.name = name;
	}
}
