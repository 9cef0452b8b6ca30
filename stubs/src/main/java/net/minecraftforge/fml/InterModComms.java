// Stand-in for Forge's InterModComms: messages queued for a mod until it processes them.
package net.minecraftforge.fml;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class InterModComms {
	private static final Map<String, List<IMCMessage>> QUEUES = new ConcurrentHashMap<>();

	/**
	 * The method argument is dropped here; Forge keeps it on each message, readable with
	 * getMethod.
	 */
	public static void sendTo(String modId, String method, Supplier<?> thing) {
		QUEUES.computeIfAbsent(modId, id -> new CopyOnWriteArrayList<>()).add(new IMCMessage(thing));
	}

	public static Stream<IMCMessage> takeMessages(String modId) {
		List<IMCMessage> queue = QUEUES.remove(modId);
		return queue == null ? Stream.empty() : queue.stream();
	}

	public static class IMCMessage {
		private final Supplier<?> thing;

		IMCMessage(Supplier<?> thing) {
			this.thing = thing;
		}

		public Supplier<?> getMessageSupplier() {
			return thing;
		}
	}
}
