/*
 * Declares the management interface that Jmx implements; the Description and Parameters
 * annotations attach the text and parameter names shown for each operation.
 */
package io.mitenix.cosmos.bigbang.box.jmx;

import io.mitenix.alexandria.jmx.Description;
import io.mitenix.alexandria.jmx.Parameters;

import java.util.List;

public interface JmxMBean {

	@Description("Shows information about the available operations")
	@Parameters({})
	List<String> help();

	@Description("Pull repository and check data in the specified branch")
	@Parameters({"unit"})
	String check(String unit);

	@Description("Pull repository, check and update the universe of the specified unit")
	@Parameters({"unit"})
	String update(String unit);

}
