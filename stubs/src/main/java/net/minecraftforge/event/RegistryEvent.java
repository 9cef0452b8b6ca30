// Stand-in for Forge's RegistryEvent: the time to register things of one type.
package net.minecraftforge.event;

public class RegistryEvent {
	public static class Register<T> {
	}
}
