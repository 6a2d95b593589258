// Stand-in for the sumus chronos State: whether a signal of a reel is on or off.
package io.mitenix.sumus.chronos;

public enum State {
	On, Off
}
