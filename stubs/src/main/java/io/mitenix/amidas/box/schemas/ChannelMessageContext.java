// Stand-in for the amidas messaging schema ChannelMessageContext: the text to send to one channel of a team.
package io.mitenix.amidas.box.schemas;

public class ChannelMessageContext {
	private String team;
	private String channel;
	private String message;

	public String team() {
		return team;
	}

	public String channel() {
		return channel;
	}

	public String message() {
		return message;
	}

	public ChannelMessageContext team(String team) {
		this.team = team;
		return this;
	}

	public ChannelMessageContext channel(String channel) {
		this.channel = channel;
		return this;
	}

	public ChannelMessageContext message(String message) {
		this.message = message;
		return this;
	}
}
