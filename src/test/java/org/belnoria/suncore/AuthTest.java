/*
 * Plays the server end of the verifiq:auth channel through Client and checks what the mod sends
 * back. The first test starts the whole mod with verifiq.uuid set and rebuilds the expected
 * signature: HMAC-SHA256 keyed by the UUID, over the challenge, username, UUID and clientTime
 * divided by 60. The second runs after it and joins a new connection with no username. It expects
 * no reply to a body without a challenge, and none when the launcher port refuses connections. It
 * expects a reachable launcher to supply the UUID and username.
 */
package org.belnoria.suncore;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.netty.channel.embedded.EmbeddedChannel;

import java.net.ServerSocket;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Client;
import standin.Launcher;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AuthTest {
	static final String UUID = "123e4567-e89b-12d3-a456-426614174000";
	static final String CHALLENGE = "{\"challenge\":\"abc123\"}";

	@Test
	@Order(1)
	void answersEachChallengeWithAReplySignedByTheUuid() throws Exception {
		System.setProperty("verifiq.uuid", UUID);
		EmbeddedChannel server = Client.start(new Minecraft("Alex"));
		List<String> replies = Client.send(server, CHALLENGE);
		assertEquals(1, replies.size());
		String reply = replies.get(0);
		assertTrue(reply.startsWith("verifiq:auth {\"uuid\":\"" + UUID + "\",\"username\":\"Alex\",\"signature\":\""), reply);
		// Takes the digits after clientTime at the end of the reply; with 120000 the signed text
		// would end in 2000.
		long clientTime = Long.parseLong(reply.replaceAll(".*\"clientTime\":(\\d+)}$", "$1"));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(UUID.getBytes(UTF_8), "HmacSHA256"));
		String signature = HexFormat.of().formatHex(mac.doFinal(("abc123Alex" + UUID + clientTime / 60).getBytes(UTF_8)));
		assertTrue(reply.contains("\"signature\":\"" + signature + "\""), reply);
	}

	@Test
	@Order(2)
	void repliesOnlyToAChallengeAndTakesWhatIsMissingFromTheLauncher() throws Exception {
		EmbeddedChannel server = Client.join(new Minecraft(null));
		assertEquals(List.of(), Client.send(server, "{\"nonce\":\"x\"}"));
		System.clearProperty("verifiq.uuid");
		// Binding port 0 and then closing the socket leaves a port number that nothing listens on.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("verifiq.port", "" + closed.getLocalPort());
		}
		assertEquals(List.of(), Client.send(server, CHALLENGE));
		HttpServer launcher = Launcher.serve(() -> "{\"pid\":1,\"uuid\":\"" + UUID + "\",\"username\":\"Bob\"}");
		System.setProperty("verifiq.port", "" + launcher.getAddress().getPort());
		List<String> replies = Client.send(server, CHALLENGE);
		launcher.stop(0);
		assertTrue(replies.get(0).startsWith("verifiq:auth {\"uuid\":\"" + UUID + "\",\"username\":\"Bob\""), replies.toString());
	}
}
