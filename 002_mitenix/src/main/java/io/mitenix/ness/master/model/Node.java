/*
 * Declares a typed value accessor bound to a Datamart, plus a change callback.
 */
package io.mitenix.ness.master.model;

import io.mitenix.ness.master.Datamart;

public interface Node<T> {

	Datamart datamart();
	T get();

	@FunctionalInterface
	interface ChangeListener {
		void onChange(Object value);
	}

}
