/*
 * Describes a remote Linux host reached over a JSch SSH session, answering OS questions by running
 * shell commands and reading /proc files through a session-bound process runner and file system.
 * The constructor must build those two helpers first, because boot time, the OS name and the
 * auxv-derived clock rate and page size are read from the remote host during construction and then
 * kept fixed. Measurements run one combined command and parse its sections on demand. Port
 * forwards are added or removed under a lock on the shared session.
 */
package io.mitenix.consul.container.box.os.remote;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.container.box.os.remote.linux.LinuxOSProcess;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.framework.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oshi.util.FileUtil;
import oshi.util.ParseUtil;

public class RemoteOperatingSystem implements Activity.System.OperatingSystem {
	private final RemoteProcessRunner processRunner;
	private final Session session;
	private final RemoteFileSystem remoteFileSystem;
	private final long bootTime;
	private long userHz;
	private long pageSize;
	/**
	 * Static, so the list loaded from the classpath is shared by every instance and reloaded only
	 * while it is null or empty.
	 */
	private static Set<String> systemProcesses;
	private String name;

	public RemoteOperatingSystem(Session session) {
		this.session = session;
		this.remoteFileSystem = new RemoteFileSystem(session);
		this.processRunner = new RemoteProcessRunner(session);
		bootTime = booTime();
		if (systemProcesses == null || systemProcesses.isEmpty()) systemProcesses = systemProcesses();
		try {
			// If uname fails the error is logged and name stays null, which name() and fullName()
			// then return.
			name = processRunner().execute("uname -o").trim();
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
		updateProperties();
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String fullName() {
		return name;
	}

	@Override
	public long bootTimeSeconds() {
		return bootTime;
	}

	@Override
	public Activity.System.FileSystem fileSystem() throws IOException {
		return remoteFileSystem;
	}

	@Override
	public Activity.System.ProcessRunner processRunner() {
		return processRunner;
	}

	@Override
	public int createConnection(int port) {
		synchronized (session) {
			try {
				// The session lock keeps the check and the add together, so two callers cannot
				// forward the same port twice. An existing forward returns the port unchanged, a
				// new one returns the local port JSch bound, and failure returns 0.
				if(contains(port)) return port;
				return session.setPortForwardingL(port, "localhost", port);
			} catch (JSchException e) {
				Logger.error(e.getMessage());
			}
			return 0;
		}
	}

	private boolean contains(int port) {
		try {
			// Matches forward descriptions starting with the local "port:", so 80 does not match a
			// forward of 8080.
			return Arrays.stream(session.getPortForwardingL()).anyMatch(l-> l.startsWith(port+":"));
		} catch (JSchException e) {
			Logger.error(e);
		}
		return false;
	}

	@Override
	public void removeConnection(int port) {
		synchronized (session) {
			try {
				if (contains(port)) session.delPortForwardingL(port);
			} catch (JSchException e) {
				Logger.error(e.getMessage());
			}
		}
	}

	@Override
	public List<? extends Activity.System.OSProcess> processes() throws IOException {
		// Processes that fail to load are logged and dropped, so the list may be shorter than the
		// number of PID entries.
		return getPidFiles().stream().map(this::linuxOSProcess).filter(Objects::nonNull).toList();
	}

	private LinuxOSProcess linuxOSProcess(File f) {
		try {
			return new LinuxOSProcess(f, this, systemProcesses);
		} catch (Exception e) {
			Logger.error(f.getPath() + ": " + e.getMessage());
		}
		return null;
	}

	private List<File> getPidFiles() throws IOException {
		File directory = new File("/proc");
		// Keeps only all-digit entry names, the per-process directories, and rebuilds each as a
		// child of /proc.
		return fileSystem().listDirectory(directory.getAbsolutePath()).stream().filter(file -> DIGITS.matcher(file).matches()).map(n -> new File(directory, n)).toList();
	}

	public static final Pattern DIGITS = Pattern.compile("\\d+");

	@Override
	public int processCount() {
		return 0;
	}

	private long booTime() {
		long tempBT = bootTimeFromProc();
		// A btime of 0 means missing or unparsable. At 1,700,000,000 s with /proc/uptime reading
		// "3600.25 7000.10", the fallback gives 1,699,996,400, the fraction truncated.
		if (tempBT == 0L) {
			// Falls back to now minus the remote host's uptime when /proc/stat has no usable btime
			// line.
			tempBT = System.currentTimeMillis() / 1000L - (long) ParseUtil.parseDoubleOrDefault(ParseUtil.whitespaces.split(remoteFileSystem.readFile("/proc/uptime").trim())[0], 0d);
		}
		return tempBT;
	}

	public long bootTimeFromProc() {
		try {
			// Takes the second whitespace-separated field of the first line starting with "btime",
			// so "btime 1699996400" gives 1699996400; no such line, a bad number or a read error
			// gives 0.
			return fileSystem().readFile("/proc/stat").lines().filter(stat -> stat.startsWith("btime")).findFirst().map(t -> ParseUtil.parseLongOrDefault(ParseUtil.whitespaces.split(t)[1], 0L)).orElse(0L);
		} catch (IOException e) {
			Logger.error(e.getMessage());
		}
		return 0;
	}

	@Override
	public long userHz() {
		return userHz;
	}

	@Override
	public long pageSize() {
		return pageSize;
	}

	@Override
	public Activity.System.Measurements measurements() {
		// Joins eight commands with an echo of "-----", so splitting the output on that marker
		// gives one section per command in this order: free, df, iostat, sysctl, thread count,
		// received bytes, sent bytes, uptime. The indexes below depend on that order.
		String command = String.join(";echo -----;", "free -m", "df -m .", "iostat -c", "sysctl fs.file-nr", "ps -eo nlwp | tail -n +2 | awk '{ num_threads += $1 } END { print num_threads }'", "cat /sys/class/net/eth0/statistics/rx_bytes", "cat /sys/class/net/eth0/statistics/tx_bytes" , "uptime");

		try {
			// The command runs once here. Each getter parses its own section and returns 0 when
			// that parsing fails, while a failure of the command itself makes measurements return
			// null.
			final String[] results = Arrays.stream(processRunner.execute(command).trim().split("-----"))
					.map(String::trim)
					.toArray(String[]::new);
			return new Activity.System.Measurements() {
				@Override
				public long usageRAM() {
					try {
						return usage(results[0]);
					} catch (Exception e) {
						Logger.error(e.getMessage());
						return 0;
					}
				}

				@Override
				public long usageHDD() {
					try {
						return usage(results[1]);
					} catch (Exception e) {
						Logger.error(e.getMessage());
						return 0;
					}
				}

				@Override
				public double usageCPU() {
					try {
						final String[] iostat = results[2].trim().split("\n");
						// Reads the first number on the last line of the iostat section and
						// truncates it to a whole value.
						final String[] values = Arrays.stream(iostat[iostat.length - 1].split(" ")).map(String::trim).filter(f -> !f.isEmpty()).toArray(String[]::new);
						if (values.length > 0 && Utils.isNumber(values[0])) return (long) Double.parseDouble(values[0]);
					} catch (Exception e) {
						Logger.error(e.getMessage());
					}
					return 0;
				}

				@Override
				public double usageSystem() {
					try {
						String trim = results[7].trim();
						// Uses the text after the last colon, so "load average: 0.52, 0.58, 0.59"
						// yields 0.59, the third of the averages.
						String averages = trim.substring(trim.lastIndexOf(":") + 1);
						Double[] array = Arrays.stream(averages.split(",")).map(String::trim).map(Double::parseDouble).toArray(Double[]::new);
						return array[2];
					} catch (Throwable e) {
						Logger.error(e);
					}
					return 0;
				}

				@Override
				public int usageFiles() {
					try {
						// For "fs.file-nr = 1024\t0\t65536" the space split leaves the
						// tab-separated numbers as the third token, whose first field, 1024, is
						// returned.
						String[] files = Arrays.stream(results[3].split(" ")).map(String::trim).filter(f -> !f.isEmpty() || f.isBlank()).toArray(String[]::new);
						if (files.length == 0) return 0;
						String[] used = files[2].split("\t");
						if (used.length > 0 && Utils.isNumber(used[0])) return Integer.parseInt(used[0]);
					} catch (Exception e) {
						Logger.error(e.getMessage());
					}
					return 0;
				}

				@Override
				public long usageThreads() {
					try {
						String result = results[4].trim();
						return Utils.isNumber(result) ? Integer.parseInt(result) : 0;
					} catch (Exception e) {
						Logger.error(e.getMessage());
					}
					return 0;
				}

				@Override
				public long dataReceived() {
					try {
						String result = results[5].trim();
						// Byte counters become whole megabytes, for example 3,145,728 bytes
						// becomes 3.
						return Utils.isNumber(result) ? Long.parseLong(result) / (1024 * 1024) : 0;
					} catch (Exception e) {
						Logger.error(e.getMessage());
					}
					return 0;
				}

				@Override
				public long dataSent() {
					try {
						String result = results[6].trim();
						return Utils.isNumber(result) ? Long.parseLong(result) / (1024 * 1024) : 0;
					} catch (Exception e) {
						Logger.error(e.getMessage());
					}
					return 0;
				}

				@Override
				public double temperatureKernel() {
					return 0;
				}

				@Override
				public double temperatureExternal() {
					return 0;
				}
			};
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}

	}

	/**
	 * Takes the third column of the second line: for free -m the used figure of the Mem row, for
	 * df -m the Used column. Fewer lines or columns, or a non-number, give 0.
	 */
	private static Integer usage(String executed) {
		String[] lines = executed.split("\n");
		if (lines.length < 2) return 0;
		String[] values = Arrays.stream(lines[1].split(" ")).map(String::trim).filter(f -> !f.isEmpty()).toArray(String[]::new);
		if (values.length >= 3 && Utils.isNumber(values[2])) return Integer.parseInt(values[2]);
		return 0;
	}

	private void updateProperties() {
		try {
			final Map<Integer, Long> auxv = queryAuxv();
			final long hz = auxv.getOrDefault(17, 0L);
			// A positive auxv entry keyed 17 sets userHz; otherwise getconf is run, and 100 is
			// used if its output does not parse.
			this.userHz = hz > 0 ? hz : ParseUtil.parseLongOrDefault(processRunner.execute("getconf", "CLK_TCK"), 100);
			final long pageSize = auxv.getOrDefault(6, 0L);
			// Likewise a positive entry keyed 6 sets pageSize, with getconf and then 4096 as
			// fallbacks.
			this.pageSize = pageSize > 0 ? pageSize : ParseUtil.parseLongOrDefault(processRunner.execute("getconf", "PAGE_SIZE"), 4096);
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}

	// Reads the auxiliary vector as a map from entry type to value
	private Map<Integer, Long> queryAuxv() {
		try {
			final byte[] array = fileSystem().readFileBytes("/proc/self/auxv");
			final ByteBuffer buff = ByteBuffer.wrap(array);
			final Map<Integer, Long> auxvMap = new HashMap<>();
			int key;
			// Reads native-width key and value pairs in sequence and stops at the first key that
			// is not positive; a read error yields an empty map, so both properties fall back to
			// getconf.
			do {
				key = FileUtil.readNativeLongFromBuffer(buff).intValue();
				if (key > 0) {
					auxvMap.put(key, FileUtil.readNativeLongFromBuffer(buff).longValue());
				}
			} while (key > 0);
			return auxvMap;
		} catch (IOException e) {
			Logger.error(e);
		}
		return Map.of();
	}

	private Set<String> systemProcesses() {
		// Each line of the classpath resource becomes one set entry; a missing resource or read
		// error yields an empty set, which makes the next constructor try again.
		final InputStream stream = getClass().getClassLoader().getResourceAsStream(Name.Unix.name().toLowerCase() + ".system.processes.txt");
		if (stream == null) {
			Logger.error("Resource not found: " + Name.Unix.name().toLowerCase() + ".system.processes.txt");
			return Set.of();
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			return reader.lines().collect(Collectors.toSet());
		} catch (IOException e) {
			Logger.error(e);
			return Set.of();
		}
	}

}
