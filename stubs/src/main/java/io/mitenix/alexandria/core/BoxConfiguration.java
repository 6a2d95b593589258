// Stand-in for the alexandria framework's BoxConfiguration: the key=value program arguments of a box.
package io.mitenix.alexandria.core;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class BoxConfiguration {
	protected Map<String, String> args;

	public BoxConfiguration(String[] args) {
		this.args = new LinkedHashMap<>();
		for (String arg : args) {
			int index = arg.indexOf('=');
			if (index > 0) this.args.put(arg.substring(0, index).trim(), arg.substring(index + 1).trim());
		}
	}

	public String get(String key) {
		return args.get(key);
	}

	public File home() {
		return new File(args.getOrDefault("home", System.getProperty("user.home")));
	}
}
