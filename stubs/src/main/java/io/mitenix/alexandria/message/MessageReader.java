// Stand-in for the alexandria framework's MessageReader: reads back, one by one, the messages written by Message.toString() and concatenated in a text.
package io.mitenix.alexandria.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageReader {
	private final String[] lines;
	private int index = 0;

	public MessageReader(String text) {
		this.lines = text == null ? new String[0] : text.replace("\r\n", "\n").split("\n", -1);
	}

	public Message next() {
		while (index < lines.length && !isHeader(lines[index])) index++;
		if (index >= lines.length) return null;
		List<Message> stack = new ArrayList<>();
		Message root = null;
		while (index < lines.length) {
			String line = lines[index];
			if (isHeader(line)) {
				String[] path = line.substring(1, line.length() - 1).split("\\.");
				if (path.length == 1 && root != null) break;
				Message message = new Message(path[path.length - 1]);
				while (stack.size() >= path.length) stack.remove(stack.size() - 1);
				if (stack.isEmpty()) root = message;
				else stack.get(stack.size() - 1).add(message);
				stack.add(message);
				index++;
			} else if (line.isEmpty() || stack.isEmpty()) index++;
			else readAttribute(stack.get(stack.size() - 1).attributeMap());
		}
		return root;
	}

	private void readAttribute(Map<String, Object> attributes) {
		String line = lines[index++];
		int colon = line.indexOf(':');
		if (colon < 0) return;
		String key = line.substring(0, colon);
		String rest = line.substring(colon + 1);
		if (rest.equals("~")) attributes.put(key, null);
		else if (rest.equals("[]")) {
			List<String> items = new ArrayList<>();
			while (index < lines.length && lines[index].startsWith("\t")) items.add(unescape(lines[index++].substring(1)));
			attributes.put(key, items);
		} else if (rest.equals("|")) {
			List<String> text = new ArrayList<>();
			while (index < lines.length && lines[index].startsWith("\t")) text.add(lines[index++].substring(1));
			attributes.put(key, String.join("\n", text));
		} else attributes.put(key, rest.startsWith(" ") ? rest.substring(1) : rest);
	}

	private static String unescape(String item) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < item.length(); i++) {
			char c = item.charAt(i);
			if (c == '\\' && i + 1 < item.length()) {
				char n = item.charAt(++i);
				sb.append(n == 'n' ? '\n' : n);
			} else sb.append(c);
		}
		return sb.toString();
	}

	private static boolean isHeader(String line) {
		return line.startsWith("[") && line.endsWith("]") && line.length() > 2;
	}
}
