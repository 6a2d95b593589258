// Stand-in for the alexandria framework's RemoteDatalake: the datahub's datalake read through the connector (queue service.ness.datalake.eventstore).
package io.mitenix.alexandria.terminal.remotedatalake;

import io.mitenix.alexandria.Timetag;
import io.mitenix.alexandria.datalake.Datalake;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.jms.MessageWriter;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.terminal.JmsConnector;
import io.mitenix.alexandria.zim.ZimStream;

import jakarta.jms.BytesMessage;
import jakarta.jms.TextMessage;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

/**
 * Asks with a message "Tubs" (tank) for the tank's tubs, answered as lines <source>/<timetag>, and
 * with "Tub" (tank, source, timetag) for one tub's .zim bytes.
 */
public class RemoteDatalake implements Datalake {
	public static final String Path = "service.ness.datalake.eventstore";
	private static final long Timeout = 30;
	private final JmsConnector connector;

	public RemoteDatalake(JmsConnector connector) {
		this.connector = connector;
	}

	@Override
	public Store<MessageEvent> messageStore() {
		return RemoteTank::new;
	}

	private jakarta.jms.Message request(Message message) {
		try {
			jakarta.jms.Message reply = connector.requestResponse(Path, MessageWriter.write(message.toString()), Timeout, TimeUnit.SECONDS);
			if (reply == null) Logger.error("Datahub did not answer " + message.type() + " request");
			return reply;
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
	}

	private class RemoteTank implements Store.Tank<MessageEvent> {
		private final String name;

		RemoteTank(String name) {
			this.name = name;
		}

		private List<String[]> tubs() {
			try {
				jakarta.jms.Message reply = request(new Message("Tubs").set("tank", name));
				if (!(reply instanceof TextMessage) || ((TextMessage) reply).getText().isEmpty()) return List.of();
				return Arrays.stream(((TextMessage) reply).getText().split("\n")).map(l -> l.split("/")).toList();
			} catch (Exception e) {
				Logger.error(e);
				return List.of();
			}
		}

		@Override
		public Stream<MessageEvent> content() {
			return content((s, t) -> true);
		}

		@Override
		public Stream<MessageEvent> content(BiPredicate<String, Timetag> filter) {
			return tubs().stream()
					.filter(t -> filter.test(t[0], new Timetag(t[1])))
					.flatMap(t -> read(t[0], t[1]))
					.sorted(Comparator.comparing(MessageEvent::ts)).toList().stream();
		}

		private Stream<MessageEvent> read(String source, String timetag) {
			try {
				jakarta.jms.Message reply = request(new Message("Tub").set("tank", name).set("source", source).set("timetag", timetag));
				if (!(reply instanceof BytesMessage)) return Stream.empty();
				BytesMessage bytesMessage = (BytesMessage) reply;
				byte[] bytes = new byte[bytesMessage.getIntProperty("size")];
				bytesMessage.readBytes(bytes);
				return ZimStream.of(new ByteArrayInputStream(bytes)).map(MessageEvent::new);
			} catch (Exception e) {
				Logger.error(e);
				return Stream.empty();
			}
		}

		@Override
		public Store.Source<MessageEvent> source(String source) {
			return timetag -> tubs().stream().anyMatch(t -> t[0].equals(source) && t[1].equals(timetag.toString())) ? new Store.Tub<>() {} : null;
		}
	}
}
