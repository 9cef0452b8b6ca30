// Stand-in for the game's Minecraft: the running game, its settings, session, clipboard and connection.
package net.minecraft.client;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.minecraft.network.NetworkManager;

import org.apache.logging.log4j.LogManager;

public class Minecraft {
	private static volatile Minecraft instance;
	public final Map<String, String> field_71474_y = Collections.singletonMap("lang", "en_us");
	public final Clipboard field_195559_v = new Clipboard();
	public final CountDownLatch stopped = new CountDownLatch(1);
	public volatile NetworkManager connection;
	private final Session session;

	public Minecraft(String username) {
		session = new Session(username);
		instance = this;
	}

	public static Minecraft func_71410_x() {
		return instance;
	}

	public Session func_110432_I() {
		return session;
	}

	public NetworkManager func_147114_u() {
		return connection;
	}

	public void func_71400_g() {
		LogManager.getLogger().info("Stopping!");
		// The game's shutdown ends its main loop; this stub only logs and releases the stopped
		// latch.
		stopped.countDown();
	}

	public static class Session {
		private final String username;

		Session(String username) {
			this.username = username;
		}

		public String func_111285_a() {
			return username;
		}
	}

	public static class Clipboard {
		public volatile String text;

		public void func_197960_a(String text) {
			this.text = text;
		}
	}
}
