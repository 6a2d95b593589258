// Stand-in for the consul framework's Utils: host name and operating-system family of this machine.
package io.mitenix.consul.framework.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Utils {

	public static String calculateHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return System.getenv(isWindows() ? "COMPUTERNAME" : "HOSTNAME");
		}
	}

	public static boolean isWindows() {
		return osName().startsWith("windows");
	}

	public static boolean isUnix() {
		String os = osName();
		return os.contains("nux") || os.contains("nix") || os.contains("aix") || os.contains("mac");
	}

	private static String osName() {
		return System.getProperty("os.name").toLowerCase();
	}
}
