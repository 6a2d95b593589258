// Stand-in for the alexandria framework's Box: the base of a program's box, holding its owner and naming its lifecycle phases.
package io.mitenix.alexandria.core;

public abstract class Box {
	protected Box owner;

	protected Box() {
	}

	public abstract BoxConfiguration configuration();

	public abstract Box put(Object object);

	public abstract Box start();

	public abstract void stop();

	public abstract void beforeStart();

	public abstract void afterStart();

	public abstract void beforeStop();

	public abstract void afterStop();

	public abstract void startServices();

	public abstract void stopServices();
}
