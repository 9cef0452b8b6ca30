// Stand-in for Forge's FMLClientSetupEvent: the game, and work to run once the event is delivered.
package net.minecraftforge.fml.event.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

public class FMLClientSetupEvent {
	private final Supplier<Minecraft> minecraft;
	private final List<Runnable> work = new CopyOnWriteArrayList<>();

	public FMLClientSetupEvent(Supplier<Minecraft> minecraft) {
		this.minecraft = minecraft;
	}

	public Supplier<Minecraft> getMinecraftSupplier() {
		return minecraft;
	}

	public void enqueueWork(Runnable runnable) {
		work.add(runnable);
	}

	public void runWork() {
		work.forEach(Runnable::run);
	}
}
