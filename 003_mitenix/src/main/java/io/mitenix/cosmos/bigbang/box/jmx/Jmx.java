/*
 * Exposes check and update operations over JMX by building a CheckAction or UpdateAction, giving
 * it the shared BigBangBox and the unit name, and returning the string the action produces. A
 * failure of any kind is logged and then rethrown unchanged, so the JMX caller still sees it.
 */
package io.mitenix.cosmos.bigbang.box.jmx;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.cosmos.bigbang.box.BigBangBox;
import io.mitenix.cosmos.bigbang.box.actions.CheckAction;
import io.mitenix.cosmos.bigbang.box.actions.UpdateAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Jmx implements JmxMBean {

	private final BigBangBox box;

	@Override
	public List<String> help() {
		// The text here repeats the Description annotations on JmxMBean; an added operation needs
		// a new entry in both places.
		List<String> operations = new ArrayList<>();
		operations.addAll(Arrays.asList("String check(String unit): Pull repository and check data in the specified branch",
				"String update(String unit): Pull repository, check and update the universe of the specified unit"));
		return operations;
	}

	public Jmx(BigBangBox box) {
		this.box = box;
	}

	@Override
	public String check(String unit) {
		try {
			CheckAction action = new CheckAction();
			action.box = box;
			action.unit = unit;
			return action.execute();
		} catch (Throwable e) {
			Logger.error(e);
			throw e;
		}
	}

	@Override
	public String update(String unit) {
		try {
			UpdateAction action = new UpdateAction();
			action.box = box;
			action.unit = unit;
			return action.execute();
		} catch (Throwable e) {
			Logger.error(e);
			throw e;
		}
	}
}
