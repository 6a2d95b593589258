// Stand-in for the alexandria framework's Context: the context an action runs in; the actions only create it.
package io.mitenix.alexandria;

public class Context {
}
