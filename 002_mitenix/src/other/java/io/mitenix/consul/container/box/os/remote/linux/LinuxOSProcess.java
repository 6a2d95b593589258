/*
 * Describes one Linux process on a host reached through the operating system's file system and
 * process runner, reading /proc/<pid> files and running commands such as readlink, getent, awk and
 * date there. The constructor calls loadAttributes once, which fills the name, state, owner,
 * parent, thread count, memory, CPU times, start time and I/O counters as a snapshot that the
 * getters return without reading again. Command line, argument list and bitness are read on first
 * use and then cached by memoizing suppliers. openFiles and openFilesLimit read /proc on every
 * call. The process ID is the name of the proc directory.
 */
package io.mitenix.consul.container.box.os.remote.linux;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import oshi.annotation.concurrent.ThreadSafe;
import oshi.driver.linux.proc.ProcessStat;
import oshi.util.Memoizer;
import oshi.util.ParseUtil;

@ThreadSafe
public class LinuxOSProcess implements Activity.System.OSProcess {
	private final File proc;
	private final Activity.System.FileSystem fileSystem;
	private final Supplier<Integer> bitness = Memoizer.memoize(this::queryBitness);
	private final Supplier<String> commandLine = Memoizer.memoize(this::queryCommandLine);
	private final Supplier<List<String>> arguments = Memoizer.memoize(this::queryArguments);
	private String name;
	/**
	 * Starts empty and stays empty when the executable link cannot be resolved; queryBitness
	 * treats empty as unknown.
	 */
	private String path = "";
	private String user;
	private String group;
	/**
	 * Replaced by the status state in loadAttributes, then set back to INVALID when
	 * /proc/<pid>/stat is missing or empty.
	 */
	private Activity.System.OSProcess.State state = Activity.System.OSProcess.State.INVALID;
	private final boolean isOSProcess;
	private int parentProcessID;
	private int threadCount;
	private long virtualSize;
	private long residentSetSize;
	private long kernelTime;
	private long userTime;
	private long startTime;
	private long upTime;
	private long bytesRead;
	private long bytesWritten;

	public LinuxOSProcess(File proc, Activity.System.OperatingSystem os, Set<String> systemProcesses) throws Exception {
		this.proc = proc;
		this.fileSystem = os.fileSystem();
		loadAttributes(os, os.processRunner());
		// Runs after loadAttributes because name is set there. It matches the whole name or the
		// part before the first slash, so a name "kworker/0:1" matches an entry "kworker".
		isOSProcess = systemProcesses.contains(name) || systemProcesses.contains(name.split("/")[0]);
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String path() {
		return path;
	}

	@Override
	public String commandLine() {
		return commandLine.get();
	}

	private String queryCommandLine() {
		String pidCmd = fileSystem.readFile(String.format("/proc/%d/cmdline", processID()));
		if (pidCmd == null) {
			return "";
		}
		// Arguments in cmdline are separated by NUL bytes; split drops the trailing empty piece,
		// so the joined string has no trailing space. An unreadable file gives "".
		return String.join(" ", pidCmd.split("\0"));
	}

	@Override
	public List<String> arguments() {
		return arguments.get();
	}


	private List<String> queryArguments() {
		return Collections
				.unmodifiableList(ParseUtil.parseByteArrayToStrings(fileSystem.readFileBytes(String.format("/proc/%d/cmdline", processID()))));
	}

	@Override
	public String user() {
		return user;
	}

	@Override
	public String group() {
		return group;
	}

	@Override
	public Activity.System.OSProcess.State state() {
		return state;
	}

	@Override
	public boolean isOSProcess() {
		return isOSProcess;
	}

	@Override
	public boolean isSystemService() {
		return false;
	}

	@Override
	public String systemServiceName() {
		return null;
	}


	@Override
	public int processID() {
		// Integer.parseInt throws NumberFormatException if the directory name is not numeric.
		return Integer.parseInt(proc.getName());
	}

	@Override
	public int parentProcessID() {
		return parentProcessID;
	}

	@Override
	public int threadCount() {
		return threadCount;
	}

	@Override
	public long virtualSize() {
		return virtualSize;
	}

	@Override
	public long residentSetSize() {
		return residentSetSize;
	}

	@Override
	public long kernelTime() {
		return kernelTime;
	}

	@Override
	public long userTime() {
		return userTime;
	}

	@Override
	public long upTime() {
		return upTime;
	}

	@Override
	public long startTime() {
		return startTime;
	}

	@Override
	public long bytesRead() {
		return bytesRead;
	}

	@Override
	public long bytesWritten() {
		return bytesWritten;
	}


	@Override
	public long openFiles() {
		// Counts the entries in the process's descriptor directory on the remote host; 0 when it
		// cannot be listed.
		try {
			return fileSystem.listDirectory(String.format("/proc/%d/fd", processID())).size();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public long openFilesLimit() {
		return getProcessOpenFileLimit(processID());
	}

	@Override
	public double processCpuLoadCumulative() {
		return 0d;
	}

	@Override
	public int getBitness() {
		return this.bitness.get();
	}

	// Reads the ELF class byte of the remote executable: 1 means 32-bit, otherwise 64-bit
	private int queryBitness() {
		byte[] buffer = new byte[5];
		if (!path.isEmpty()) {
			try (InputStream is = new ByteArrayInputStream(fileSystem.readFileBytes(path))) {
				// A file shorter than the five header bytes yields 0, the same value used for an
				// unknown path or a failed read.
				if (is.read(buffer) != buffer.length) {
					return 0;
				}
				return buffer[4] == 0x01 ? 32 : 64;
			} catch (IOException e) {
				Logger.warn("Failed to read process file: " + path);
			}
		}
		return 0;
	}

	private void loadAttributes(Activity.System.OperatingSystem os, Activity.System.ProcessRunner processRunner) throws Exception {
		// Resolved first, because queryBitness later reads this path.
		path = exeFile(processRunner);
		Map<String, String> ioStats = readAsMap(String.format("/proc/%d/io", processID()));
		Map<String, String> status = readAsMap(String.format("/proc/%d/status", processID()));
		String stat = fileSystem.readFile(String.format("/proc/%d/stat", processID()));
		// Must run before name and state are taken, so gaps in status are filled from the stat
		// line. Status is a HashMap, so it can take the added keys.
		getMissingDetails(status, stat);
		name = status.getOrDefault("Name", "").trim();
		state = Util.getState(status.getOrDefault("State", "U").charAt(0));
		String userID = ParseUtil.whitespaces.split(status.getOrDefault("Uid", ""))[0];
		// getent prints a colon-separated record whose first field is the user or group name.
		user = processRunner.execute("getent", "passwd", userID).split(":")[0].trim();
		String groupID = ParseUtil.whitespaces.split(status.getOrDefault("Gid", ""))[0];
		group = processRunner.execute("getent", "group", groupID).split(":")[0].trim();
		if (stat == null || stat.isEmpty()) {
			state = Activity.System.OSProcess.State.INVALID;
			// The numeric fields stay at zero, but name, user and group have already been set.
			return;
		}
		long now = System.currentTimeMillis();
		// Picks only the stat fields listed in ProcPidStat, stored by each constant's ordinal.
		long[] statArray = ParseUtil.parseStringToLongArray(stat, PROC_PID_STAT_ORDERS, ProcessStat.PROC_PID_STAT_LENGTH, ' ');
		this.startTime = startTime(os);
		parentProcessID = (int) statArray[ProcPidStat.PPID.ordinal()];
		threadCount = (int) statArray[ProcPidStat.THREAD_COUNT.ordinal()];
		virtualSize = statArray[ProcPidStat.VSZ.ordinal()];
		// RSS is counted in pages; for example 300 pages at 4096 bytes gives 1,228,800 bytes.
		residentSetSize = statArray[ProcPidStat.RSS.ordinal()] * os.pageSize();
		// Converts clock ticks to milliseconds, multiplying before dividing so fractions of a
		// second are kept; 250 ticks at 100 per second gives 2500 ms.
		kernelTime = statArray[ProcPidStat.KERNEL_TIME.ordinal()] * 1000L / os.userHz();
		userTime = statArray[ProcPidStat.USER_TIME.ordinal()] * 1000L / os.userHz();
		// now comes from this JVM's clock and is taken before the startTime command runs.
		upTime = now - startTime;
		// Defaults to 0 when the io file is unreadable or has no such key.
		bytesRead = Util.parseLongOrDefault(ioStats.getOrDefault("read_bytes", ""), 0L);
		bytesWritten = Util.parseLongOrDefault(ioStats.getOrDefault("write_bytes", ""), 0L);
	}


	// Computes the process start date from system uptime and the start ticks in /proc/<pid>/stat
	private long startTime(Activity.System.OperatingSystem os) throws Exception {
		// awk takes seconds since boot from /proc/uptime, then reads stat split at ')' so spaces
		// in the name cannot shift fields. $20 of that second record is overall field 22, the
		// start in ticks. For example, uptime 1000 s and 50000 ticks at 100 per second mean a
		// start 500 s after boot, so epoch minus 500.
		String time = os.processRunner().execute("""
				awk -v ticks="$(getconf CLK_TCK)" -v epoch="$(date +%s)" '
				  NR==1 { now=$1; next }
				  END { printf "%9.0f\\n", epoch - (now-($20/ticks)) }' /proc/uptime RS=')' /proc/"""+proc.getName()+"""
				/stat |
				xargs -i env LC_ALL=C date -u -d @{} '+%a %b %e %I:%M:%S %p %Y'""");
		// date prints the start in UTC as a 12-hour time with AM/PM and English day and month
		// names, whatever the host's zone and locale. Doubled spaces (from padded days) are
		// removed, and the result is read as UTC.
		TemporalAccessor parse = DateTimeFormatter.ofPattern("EEE LLL d hh:mm:ss a yyyy",
				Locale.US).parse(time.replace(" UTC ", " ").replace("  ", " ").trim());
		return ZonedDateTime.of(LocalDateTime.from(parse), ZoneId.of("UTC")).toInstant().toEpochMilli();
	}

	private Map<String, String> readAsMap(String path) {
		String content = fileSystem.readFile(path);
		if (content == null) return new HashMap<>();
		// The key is the text before the first colon and the value is the trimmed text after it. A
		// missing file gives an empty HashMap.
		return content.lines().map(l -> l.split(":")).collect(Collectors.toMap(s -> s[0], s -> s[1].trim()));
	}

	private String exeFile(Activity.System.ProcessRunner runner) {
		String path = "";
		String procPidExe = String.format("/proc/%d/exe", processID());
		try {
			Path link = Paths.get(procPidExe);
			// readlink -f resolves the exe link to an absolute path. The " (deleted)" suffix that
			// the kernel adds for a removed binary is cut off. Any failure leaves "".
			path = runner.execute("readlink", "-f", link.toString());
			int index = path.indexOf(" (deleted)");
			if (index != -1) {
				path = path.substring(0, index);
			}
		} catch (Exception e) {
			Logger.debug("Unable to open symbolic link " + procPidExe + ". " + e.getMessage());
		}
		return path;
	}

	private static void getMissingDetails(Map<String, String> status, String stat) {
		if (status == null || stat == null) return;
		// The stat line has the form "pid (name) state ...". For "42 (bash) S 1", '(' is at 3 and
		// ')' at 8, giving name "bash" and state charAt(10) = 'S'.
		int nameStart = stat.indexOf('(');
		int nameEnd = stat.indexOf(')');
		if (Util.isBlank(status.get("Name")) && nameStart > 0 && nameStart < nameEnd) {
			status.put("Name", stat.substring(nameStart + 1, nameEnd));
		}
		if (Util.isBlank(status.get("State")) && nameEnd > 0 && stat.length() > nameEnd + 2) {
			status.put("State", String.valueOf(stat.charAt(nameEnd + 2)));
		}
	}

	private long getProcessOpenFileLimit(long processId) {
		String limitsPath = String.format("/proc/%d/limits", processId);
		if (!fileSystem.exists(limitsPath)) return -1L;
		// A line such as "Max open files 1024 4096 files" splits into tokens whose fourth, index
		// 3, is the soft limit. It gives -1 when the file, the line or a numeric value is missing.
		return fileSystem.readFile(limitsPath).lines()
				.filter(line -> line.startsWith("Max open files"))
				.findFirst().map(s -> ParseUtil.parseLongOrDefault(ParseUtil.whitespaces.split(s)[3], -1L))
				.orElse(-1L);

	}

	/**
	 * Orders are the 1-based field positions in /proc/<pid>/stat.
	 */
	private enum ProcPidStat {
		PPID(4),
		MINOR_FAULTS(10),
		MAJOR_FAULTS(12),
		USER_TIME(14),
		KERNEL_TIME(15),
		PRIORITY(18),
		THREAD_COUNT(20),
		START_TIME(22),
		VSZ(23),
		RSS(24);
		private final int order;

		public int getOrder() {
			return order;
		}

		ProcPidStat(int order) {
			this.order = order;
		}
	}

	/**
	 * Holds each field's 0-based position, indexed by the constant's ordinal, which is the form
	 * parseStringToLongArray takes.
	 */
	private static final int[] PROC_PID_STAT_ORDERS = new int[ProcPidStat.values().length];

	static {
		for (ProcPidStat stat : ProcPidStat.values()) {
			PROC_PID_STAT_ORDERS[stat.ordinal()] = stat.getOrder() - 1;
		}
	}
}
