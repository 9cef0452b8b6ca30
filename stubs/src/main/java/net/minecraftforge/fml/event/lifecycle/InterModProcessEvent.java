// Stand-in for Forge's InterModProcessEvent: the messages queued for the mod being processed.
package net.minecraftforge.fml.event.lifecycle;

import java.util.stream.Stream;

import net.minecraftforge.fml.InterModComms;

public class InterModProcessEvent {
	private final String modId;

	public InterModProcessEvent(String modId) {
		this.modId = modId;
	}

	public Stream<InterModComms.IMCMessage> getIMCStream() {
		return InterModComms.takeMessages(modId);
	}
}
