// Stand-in for the consul framework's Activity namespace: the context, result and system types the consul container uses.
package io.mitenix.consul.framework;

import java.io.IOException;
import java.util.List;

public interface Activity {

	class Context {
	}

	record Result(boolean success, String remarks) {
	}

	interface System {
		String name();

		OperatingSystem operatingSystem();

		HDD hdd();

		RAM ram();

		CPU cpu();

		Network network();

		record HDD(long totalMb, long usedMb, long openFileLimit) {
		}

		record RAM(long totalMb, long usedMb) {
		}

		record CPU(int logicalProcessors, double usage, double temperature) {
		}

		record Network(String localIp, String publicIp, String isp) {
		}

		interface OperatingSystem {
			String fullName();

			FileSystem fileSystem() throws IOException;

			ProcessRunner processRunner();
		}

		interface FileSystem {
			List<String> listDirectory(String path) throws IOException;
		}

		interface ProcessRunner {
			String execute(String... command) throws IOException, InterruptedException;
		}
	}
}
