// Stand-in for the game's server-to-client custom payload packet.
package net.minecraft.network.play.server;

import net.minecraft.network.PacketBuffer;
import net.minecraft.util.ResourceLocation;

public class SCustomPayloadPlayPacket {
	private final ResourceLocation channel;
	private final PacketBuffer data;

	/**
	 * No payload size cap here, unlike the game's.
	 */
	public SCustomPayloadPlayPacket(ResourceLocation channel, PacketBuffer data) {
		this.channel = channel;
		this.data = data;
	}

	public ResourceLocation func_149169_c() {
		return channel;
	}

	public PacketBuffer func_180735_b() {
		return data;
	}
}
