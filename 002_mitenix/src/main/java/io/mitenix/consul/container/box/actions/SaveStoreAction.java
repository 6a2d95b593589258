package io.mitenix.consul.container.box.actions;

import io.mitenix.consul.container.box.ContainerBox;

public class SaveStoreAction {
	public ContainerBox box;

	public void execute() {
		box.store().save();
	}
}
