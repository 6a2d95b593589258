// Stand-in for the sumus chronos Group: a named group of signals of a reel (e.g. "online", "incident").
package io.mitenix.sumus.chronos;

public class Group {

	public String name;
}
