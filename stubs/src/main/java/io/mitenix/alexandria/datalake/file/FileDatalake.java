// Stand-in for the alexandria framework's FileDatalake: a datalake in a folder, tub files <tank>/<source>/<timetag>.zim.
package io.mitenix.alexandria.datalake.file;

import io.mitenix.alexandria.Timetag;
import io.mitenix.alexandria.datalake.Datalake;
import io.mitenix.alexandria.datalake.FileTub;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.zim.ZimStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

public class FileDatalake implements Datalake {
	public static final String Extension = ".zim";
	private final File root;

	public FileDatalake(File root) {
		this.root = root;
	}

	public File root() {
		return root;
	}

	@Override
	public Store<MessageEvent> messageStore() {
		return name -> new FileTank(new File(root, name));
	}

	/**
	 * Reads every tub file of the list; the events of all of them are sorted by ts (stable, so
	 * one tub keeps its order).
	 */
	private static Stream<MessageEvent> read(List<File> tubs) {
		return tubs.stream().flatMap(FileDatalake::read).sorted(Comparator.comparing(MessageEvent::ts)).toList().stream();
	}

	private static Stream<MessageEvent> read(File tub) {
		try {
			return ZimStream.of(new FileInputStream(tub)).map(MessageEvent::new);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static File[] list(File folder) {
		File[] files = folder.listFiles();
		return files == null ? new File[0] : files;
	}

	private record FileTank(File folder) implements Store.Tank<MessageEvent> {

		@Override
		public Stream<MessageEvent> content() {
			return content((s, t) -> true);
		}

		@Override
		public Stream<MessageEvent> content(BiPredicate<String, Timetag> filter) {
			return read(Arrays.stream(list(folder)).filter(File::isDirectory)
					.flatMap(source -> Arrays.stream(list(source))
							.filter(f -> f.getName().endsWith(Extension))
							.filter(f -> filter.test(source.getName(), new Timetag(f.getName().replace(Extension, "")))))
					.toList());
		}

		@Override
		public Store.Source<MessageEvent> source(String name) {
			return timetag -> {
				File file = new File(new File(folder, name), timetag.toString() + Extension);
				return file.exists() ? new FileTubImpl(file) : null;
			};
		}
	}

	private record FileTubImpl(File file) implements Store.Tub<MessageEvent>, FileTub {
	}
}
