// Stand-in for the alexandria framework's Fingerprint: the tank, source and timetag a session file is named after.
package io.mitenix.alexandria;

import java.io.File;

/**
 * Session files are named <tank>~<source>~<timetag>~<format>.session.
 */
public class Fingerprint {
	public static final String Separator = "~";
	private final String tank;
	private final String source;
	private final Timetag timetag;

	public Fingerprint(String tank, String source, Timetag timetag) {
		this.tank = tank;
		this.source = source;
		this.timetag = timetag;
	}

	public static Fingerprint of(File sessionFile) {
		String[] parts = sessionFile.getName().split(Separator);
		return new Fingerprint(parts[0], parts[1], new Timetag(parts[2]));
	}

	public String tank() {
		return tank;
	}

	public String source() {
		return source;
	}

	public Timetag timetag() {
		return timetag;
	}

	public String name(String format) {
		return String.join(Separator, tank, source, timetag.toString(), format) + ".session";
	}
}
