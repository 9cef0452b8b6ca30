// Stand-in for Forge's ClientPlayerNetworkEvent: the client's joining of a server.
package net.minecraftforge.client.event;

import net.minecraft.network.NetworkManager;

public class ClientPlayerNetworkEvent {
	public static class LoggedInEvent {
		private final NetworkManager networkManager;

		public LoggedInEvent(NetworkManager networkManager) {
			this.networkManager = networkManager;
		}

		public NetworkManager getNetworkManager() {
			return networkManager;
		}
	}
}
