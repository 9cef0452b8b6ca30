/*
 * Drives the mod through Client against a Launcher that answers /verifiq with whatever body holds.
 * The first test expects a clean start whose log lines come in a set order. The second tries each
 * bad mix of port, UUID and launcher body. For every mix, it expects any screen opened next to be
 * replaced by VerifiqBlockedScreen showing the reason, and expects the game to stop. The third
 * uses the blocked state left behind to test the screen's keys, copy button and drawing.
 */
package org.belnoria.suncore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.util.text.StringTextComponent;

import org.belnoria.suncore.ui.VerifiqBlockedScreen;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.function.Executable;

import standin.Client;
import standin.Launcher;

// A failed check blocks for good, so the passing start comes first
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VerifiqTest {
	static final String UUID = "123e4567-e89b-12d3-a456-426614174000";
	static final long PID = ProcessHandle.current().pid();
	/**
	 * Volatile because the launcher's HTTP threads read it while the tests change it between
	 * requests.
	 */
	static volatile String body;
	static HttpServer launcher;

	@BeforeAll
	static void serve() throws Exception {
		launcher = Launcher.serve(() -> body);
	}

	@AfterAll
	static void stop() {
		launcher.stop(0);
	}

	/**
	 * Captures what run prints; System.out is restored in finally, so a run that throws still
	 * leaves output where it was.
	 */
	static String printed(Executable run) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			run.execute();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	static void set(String key, String value) {
		if (value == null) System.clearProperty(key);
		else System.setProperty(key, value);
	}

	@Test
	@Order(1)
	void loadsTheModAndPassesTheCheckOfTheLauncherThatStartedIt() throws Throwable {
		body = "{\"pid\":" + PID + ",\"uuid\":\"" + UUID + "\"}";
		set("verifiq.port", "" + launcher.getAddress().getPort());
		set("verifiq.uuid", UUID);
		String log = printed(() -> Client.start(new Minecraft("Alex")));
		int at = 0;
		for (String line : new String[] {"HELLO from Register Block", "HELLO FROM PREINIT", "DIRT BLOCK >> minecraft:dirt",
				"Got game settings {lang=en_us}", "Verifiq PID+UUID check passed", "Hello world from the MDK",
				"Got IMC [Hello world]", "Showing Screen: Main Menu", "HELLO from server starting"}) {
			// Each search starts at the last match, so the lines must appear in this order, not
			// merely be present.
			at = log.indexOf(line, at);
			assertTrue(at >= 0, line);
		}
	}

	@Test
	@Order(2)
	void aFailedCheckShowsItsReasonOnEveryScreenAndStopsTheGame() throws Throwable {
		String port = "" + launcher.getAddress().getPort(), closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = "" + socket.getLocalPort();
		}
		// Each row is port, uuid, launcher body and the reason expected on screen; a null clears
		// the property, and 70000 lies above the highest port, 65535.
		String[][] cases = {
			{null, UUID, "", "Missing JVM arg -Dverifiq.port"},
			{"70000", UUID, "", "Invalid verifiq.port: 70000"},
			{port, null, "", "Missing JVM arg -Dverifiq.uuid"},
			{port, UUID, "{\"uuid\":\"" + UUID + "\"}", "Verifiq response did not include a valid pid"},
			{port, UUID, "{\"pid\":" + PID + "}", "Verifiq response did not include a valid uuid"},
			{port, UUID, "{\"pid\":1,\"uuid\":\"" + UUID + "\"}", "PID mismatch (current=" + PID + ", remote=1)"},
			{port, UUID, "{\"pid\":" + PID + ",\"uuid\":\"other\"}", "UUID mismatch (expected=" + UUID + ", remote=other)"},
			{closed, UUID, "", "PID check error: java.net.ConnectException"},
		};
		for (String[] c : cases) {
			set("verifiq.port", c[0]);
			set("verifiq.uuid", c[1]);
			body = c[2];
			// Posts client setup again so the check meets this row's settings before the screen
			// opens.
			Client.clientSetup();
			String shown = printed(() -> Client.show(new Screen(new StringTextComponent("Main Menu"))));
			assertTrue(shown.contains("Showing VerifiqBlockedScreen") && shown.contains(c[3]), shown);
		}
		// The latch of the last Minecraft built is released by func_71400_g; the wait gives up
		// after five seconds.
		assertTrue(Minecraft.func_71410_x().stopped.await(5, TimeUnit.SECONDS));
	}

	@Test
	@Order(3)
	void theBlockedScreenSwallowsEscapeAndCopiesItsReason() throws Throwable {
		Screen blocked = Client.show(new Screen(new StringTextComponent("Options")));
		// 256 and 65 are the GLFW codes for Escape and A: Escape must be consumed, A must not.
		assertTrue(blocked.func_231046_a_(256, 0, 0));
		assertFalse(blocked.func_231046_a_(65, 0, 0));
		assertEquals("Copy Reason", blocked.buttons.get(1).label.getString());
		blocked.buttons.get(1).press();
		// The copied reason is the last row's refused connection, since the failed state carries
		// into this test.
		assertTrue(Minecraft.func_71410_x().field_195559_v.text.startsWith("PID check error: java.net.ConnectException"));
		// Even with a null reason the screen must print the Verification failed. line through the
		// stub's centred-text method.
		assertTrue(printed(() -> Client.show(new VerifiqBlockedScreen(null))).contains("\nVerification failed. centred"));
	}
}
