// Stand-in for the game's PacketBuffer: a netty buffer holding strings as a VarInt length and UTF-8 bytes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class PacketBuffer {
	private final ByteBuf buf;

	public PacketBuffer(ByteBuf buf) {
		this.buf = buf;
	}

	public int readableBytes() {
		return buf.readableBytes();
	}

	public int readerIndex() {
		return buf.readerIndex();
	}

	public PacketBuffer getBytes(int index, byte[] dst) {
		buf.getBytes(index, dst);
		return this;
	}

	/**
	 * The game's writeString throws on a string that is too long; this stub writes any length.
	 */
	public PacketBuffer func_180714_a(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		int n = bytes.length;
		for (; (n & ~0x7F) != 0; n >>>= 7) buf.writeByte(n & 0x7F | 0x80);
		buf.writeByte(n);
		buf.writeBytes(bytes);
		return this;
	}

	public String readString() {
		int n = 0;
		for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
			b = buf.readByte();
			n |= (b & 0x7F) << shift;
		}
		return buf.readCharSequence(n, StandardCharsets.UTF_8).toString();
	}
}
