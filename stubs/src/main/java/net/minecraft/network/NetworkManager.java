// Stand-in for the game's connection: a netty channel that packets are sent down.
package net.minecraft.network;

import io.netty.channel.Channel;

public class NetworkManager {
	private final Channel channel;

	public NetworkManager(Channel channel) {
		this.channel = channel;
	}

	public Channel channel() {
		return channel;
	}

	public void func_147297_a(Object packet) {
		channel.writeAndFlush(packet);
	}
}
