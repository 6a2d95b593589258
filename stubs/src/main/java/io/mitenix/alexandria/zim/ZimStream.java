// Stand-in for the alexandria framework's ZimStream: reads (and writes) the .zim format, gzip of length-prefixed message texts.
package io.mitenix.alexandria.zim;

import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A .zim body is one or more gzip members (appending adds one); inside, each message is its text
 * (Message.toString(), UTF-8) preceded by its byte length as a 4-byte int.
 */
public class ZimStream {

	/**
	 * Decodes lazily and in order; the input is closed when the last message has been read. A
	 * truncated last record (a file being appended to) ends the stream.
	 */
	public static Stream<Message> of(InputStream inputStream) throws IOException {
		DataInputStream in = new DataInputStream(new GZIPInputStream(new BufferedInputStream(inputStream)));
		Iterator<Message> iterator = new Iterator<>() {
			private Message next = read();

			private Message read() {
				try {
					int length = in.readInt();
					byte[] bytes = new byte[length];
					in.readFully(bytes);
					return new MessageReader(new String(bytes, StandardCharsets.UTF_8)).next();
				} catch (EOFException e) {
					close();
					return null;
				} catch (IOException e) {
					close();
					throw new UncheckedIOException(e);
				}
			}

			private void close() {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public Message next() {
				if (next == null) throw new NoSuchElementException();
				Message message = next;
				next = read();
				return message;
			}
		};
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED | Spliterator.NONNULL), false);
	}

	/**
	 * Writes the messages as one gzip member; to append, pass a stream opened in append mode. The
	 * output stream is left open.
	 */
	public static void write(OutputStream outputStream, List<Message> messages) throws IOException {
		GZIPOutputStream zip = new GZIPOutputStream(outputStream);
		DataOutputStream out = new DataOutputStream(zip);
		for (Message message : messages) {
			byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
		out.flush();
		zip.finish();
	}
}
