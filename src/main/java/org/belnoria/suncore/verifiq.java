/*
 * Client-side Forge mod that admits the game only after a localhost launcher check, and that
 * answers a server challenge once the player logs in. During client setup, performVerifiqPidCheck
 * calls the launcher's HTTP endpoint on -Dverifiq.port and requires its pid and uuid to match this
 * process and -Dverifiq.uuid. On failure it sets the shared blocked flag, shows a native alert and
 * stops the client after a delay, while onGuiOpen keeps the blocked screen in place. After login,
 * a Netty handler watches for verifiq:auth payloads and replies with an HMAC-SHA256 signature over
 * the challenge, username, uuid and current minute. Static volatile fields carry the failure
 * reason and cached launcher identity between setup, GUI and network code.
 */
package org.belnoria.suncore;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.block.Block;
import net.minecraft.block.Blocks;
import net.minecraft.client.Minecraft;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.client.CCustomPayloadPacket;
import net.minecraft.network.play.server.SCustomPayloadPlayPacket;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;
import net.minecraftforge.fml.event.server.FMLServerStartingEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.belnoria.suncore.ui.VerifiqBlockedScreen;

@Mod("suncore")
public class verifiq {
	// Directly reference a log4j logger.
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Set to true only in doClientStuff when the check fails; onGuiOpen reads it to lock the UI,
	 * and nothing in this class resets it.
	 */
	private static volatile boolean VERIFIQ_BLOCKED = false;
	/**
	 * Reason from the latest failed check, or null after a pass; shown in the alert and passed to
	 * the blocked screen.
	 */
	private static volatile String LAST_VERIFIQ_FAILURE = null;
	/**
	 * Identity filled by fetchLauncherUserData; handleVerifiqAuth falls back to it when the
	 * session username or -Dverifiq.uuid is missing.
	 */
	private static volatile String CACHED_LAUNCHER_UUID = null;
	private static volatile String CACHED_LAUNCHER_USERNAME = null;

	public verifiq() {
		// Register the setup method for modloading
		FMLJavaModLoadingContext.get().getModEventBus().addListener(this::setup);
		// Register the enqueueIMC method for modloading
		FMLJavaModLoadingContext.get().getModEventBus().addListener(this::enqueueIMC);
		// Register the processIMC method for modloading
		FMLJavaModLoadingContext.get().getModEventBus().addListener(this::processIMC);
		// Register the doClientStuff method for modloading
		FMLJavaModLoadingContext.get().getModEventBus().addListener(this::doClientStuff);

		// Register ourselves for server and other game events we are interested in
		MinecraftForge.EVENT_BUS.register(this);
	}

	private void setup(final FMLCommonSetupEvent event) {
		// some preinit code
		LOGGER.info("HELLO FROM PREINIT");
		LOGGER.info("DIRT BLOCK >> {}", Blocks.field_150346_d.getRegistryName());
	}

	/**
	 * Runs the launcher check synchronously during client setup. The flag is set at once, so GUI
	 * interception starts immediately, while the alert and shutdown run in work enqueued for the
	 * main thread.
	 */
	private void doClientStuff(final FMLClientSetupEvent event) {
		// do something that can only be done on the client
		LOGGER.info("Got game settings {}", event.getMinecraftSupplier().get().field_71474_y);
		
		// MUST PASS: suncore launcher verification. If not verified, show alert and terminate.
		if (!performVerifiqPidCheck()) {
			VERIFIQ_BLOCKED = true;
			// Enqueue work on the client
			event.enqueueWork(() -> {
				String reason = (LAST_VERIFIQ_FAILURE != null) ? LAST_VERIFIQ_FAILURE : "Verification failed.";
				LOGGER.warn("Verifiq check failed; launching platform alert before exit: {}", reason);
				launchPlatformAlert(reason);
				// A separate thread waits 1.5 s so the native alert process can appear before the
				// client stops; if the stop call throws, the JVM exits with status 1.
				new Thread(() -> {
					try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
					LOGGER.fatal("Verifiq check failed; terminating client");
					try {
						Minecraft.func_71410_x().func_71400_g();
					} catch (Throwable t) {
						LOGGER.warn("Graceful stop failed: {}", t.toString());
						System.exit(1);
					}
				}, "Verifiq-Terminate").start();
			});
		}
	}

	private void enqueueIMC(final InterModEnqueueEvent event) {
		// some example code to dispatch IMC to another mod
		InterModComms.sendTo("suncore", "helloworld", () -> {
			LOGGER.info("Hello world from the MDK");
			return "Hello world";
		});
	}

	private void processIMC(final InterModProcessEvent event) {
		// some example code to receive and process InterModComms from other mods
		LOGGER.info("Got IMC {}", event.getIMCStream().
				map(m->m.getMessageSupplier().get()).
				collect(Collectors.toList()));
	}
	
	@SubscribeEvent
	public void onServerStarting(FMLServerStartingEvent event) {
		// do something when the server starts
		LOGGER.info("HELLO from server starting");
	}
	
	// You can use EventBusSubscriber to automatically subscribe events on the contained class (this is subscribing to the MOD
	// Event bus for receiving Registry Events)
	@Mod.EventBusSubscriber(bus=Mod.EventBusSubscriber.Bus.MOD)
	public static class RegistryEvents {
		@SubscribeEvent
		public static void onBlocksRegistry(final RegistryEvent.Register<Block> blockRegistryEvent) {
			// register a new block here
			LOGGER.info("HELLO from Register Block");
		}
	}

	@SubscribeEvent
	public void onGuiOpen(GuiOpenEvent event) {
		// Once blocked, any screen other than VerifiqBlockedScreen is swapped out; a null gui is
		// replaced too, so the blocked screen stays up.
		if (!VERIFIQ_BLOCKED) return;
		// Replace any opened GUI with our blocked screen
		if (!(event.getGui() instanceof VerifiqBlockedScreen)) {
			LOGGER.warn("Intercepting GUI {} -> VerifiqBlockedScreen", event.getGui() == null ? "null" : event.getGui().getClass().getName());
			event.setGui(new VerifiqBlockedScreen(LAST_VERIFIQ_FAILURE));
		}
	}

	// Install network interceptor on the client to respond to verifiq:auth from the server
	@SubscribeEvent
	public void onClientLoggedIn(ClientPlayerNetworkEvent.LoggedInEvent event) {
		try {
			NetworkManager nm = event.getNetworkManager();
			if (nm == null || nm.channel() == null || nm.channel().pipeline() == null) return;
			// Avoid double insertion if already installed
			if (nm.channel().pipeline().get("verifiq_auth_interceptor") != null) return;
			// Placed before packet_handler so it sees decoded packets first. It only reads the
			// payload and always forwards the message, so normal handling continues even if
			// parsing throws. If no handler of that name exists, addBefore throws and the outer
			// catch logs it.
			nm.channel().pipeline().addBefore("packet_handler", "verifiq_auth_interceptor", new ChannelInboundHandlerAdapter() {
				@Override
				public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
					try {
						if (msg instanceof SCustomPayloadPlayPacket) {
							SCustomPayloadPlayPacket p = (SCustomPayloadPlayPacket) msg;
							ResourceLocation channel = p.func_149169_c();
							if (channel != null && "verifiq:auth".equals(channel.toString())) {
								// Extract bytes from payload
								PacketBuffer payload = p.func_180735_b();
								byte[] bytes = new byte[payload.readableBytes()];
								// getBytes with an explicit index copies the bytes without moving
								// the reader index, so the packet's own handler still reads the
								// full payload.
								payload.getBytes(payload.readerIndex(), bytes);
								String body = new String(bytes, StandardCharsets.UTF_8);
								handleVerifiqAuth(body);
							}
						}
					} catch (Throwable t) {
						LOGGER.warn("verifiq auth interceptor error: {}", t.toString());
					}
					super.channelRead(ctx, msg);
				}
			});
			LOGGER.info("Installed verifiq auth interceptor on network pipeline");
		} catch (Throwable t) {
			LOGGER.warn("Failed to install verifiq auth interceptor: {}", t.toString());
		}
	}

	/**
	 * Username is taken from the session and then from the cache; uuid is taken from
	 * -Dverifiq.uuid and then from the cache. The launcher endpoint is queried only if either is
	 * still null, and a missing challenge or identity sends no reply at all.
	 */
	private void handleVerifiqAuth(String body) {
		try {
			String challenge = extractJsonString(body, "challenge");
			if (challenge == null || challenge.isEmpty()) {
				LOGGER.warn("verifiq:auth payload missing challenge");
				return;
			}
			String username = null;
			try { username = Minecraft.func_71410_x().func_110432_I().func_111285_a(); } catch (Throwable ignored) {}
			// Fallbacks: system property or cached from preflight
			if (username == null || username.isEmpty()) username = CACHED_LAUNCHER_USERNAME;
			String uuid = System.getProperty("verifiq.uuid");
			if (uuid == null || uuid.isEmpty()) uuid = CACHED_LAUNCHER_UUID;
			if (uuid == null || username == null) {
				// Fetch uuid+username from the launcher endpoint; skip the reply if that fails
				if (!fetchLauncherUserData()) {
					LOGGER.warn("Launcher endpoint absent or missing data; skipping verifiq:auth reply");
					return;
				}
				if (username == null) username = CACHED_LAUNCHER_USERNAME;
				if (uuid == null) uuid = CACHED_LAUNCHER_UUID;
			}
			if (uuid == null || username == null) {
				LOGGER.warn("verifiq:auth missing uuid/username after fetch; skipping reply");
				return;
			}
			// The signed data is challenge, username, uuid and minute index joined without
			// separators, keyed with the uuid's UTF-8 bytes. For example, now = 125 and now = 179
			// both give window 2, while 180 gives 3, so the server must derive the same minute.
			long now = Instant.now().getEpochSecond();
			long window = now / 60; // 60s window
			String data = challenge + username + uuid + window;
			String signature = hmacSha256Hex(uuid, data);

			// The signature is hex only and clientTime is a number, so only uuid and username pass
			// through escapeJson.
			String json = "{" +
				"\"uuid\":\"" + escapeJson(uuid) + "\"," +
				"\"username\":\"" + escapeJson(username) + "\"," +
				"\"signature\":\"" + signature + "\"," +
				"\"clientTime\":" + now +
				"}";
			PacketBuffer out = new PacketBuffer(Unpooled.buffer());
			out.func_180714_a(json); // simple string payload
			CCustomPayloadPacket reply = new CCustomPayloadPacket(new ResourceLocation("verifiq", "auth"), out);
			Minecraft.func_71410_x().func_147114_u().func_147297_a(reply);
			LOGGER.info("Sent verifiq:auth reply for user {}", username);
		} catch (Throwable t) {
			LOGGER.warn("Error handling verifiq:auth: {}", t.toString());
		}
	}

	/**
	 * Returns true only when every step passes. Each failure writes its reason to
	 * LAST_VERIFIQ_FAILURE before returning false, and a pass clears it. The steps run in order:
	 * port present and in range, uuid present, HTTP body read, pid and uuid present in the
	 * response, local pid known, pids equal, and uuids equal ignoring case and surrounding spaces.
	 */
	private boolean performVerifiqPidCheck() {
		HttpURLConnection connection = null;
		try {
			String portProp = System.getProperty("verifiq.port");
			String expectedUuid = System.getProperty("verifiq.uuid");
			if (portProp == null || portProp.trim().isEmpty()) {
				String reason = "Missing JVM arg -Dverifiq.port";
				LOGGER.warn("{}", reason);
				LAST_VERIFIQ_FAILURE = reason;
				return false;
			}
			int port;
			try {
				port = Integer.parseInt(portProp.trim());
				// Throwing here sends out-of-range values such as 0 or 70000 to the same
				// invalid-port reason as non-numeric text.
				if (port < 1 || port > 65535) throw new NumberFormatException("out of range");
			} catch (NumberFormatException nfe) {
				String reason = "Invalid verifiq.port: " + portProp;
				LOGGER.warn("{}", reason);
				LAST_VERIFIQ_FAILURE = reason;
				return false;
			}
			if (expectedUuid == null || expectedUuid.trim().isEmpty()) {
				String reason = "Missing JVM arg -Dverifiq.uuid";
				LOGGER.warn("{}", reason);
				LAST_VERIFIQ_FAILURE = reason;
				return false;
			}

			URL url = new URL("http://localhost:" + port + "/verifiq");
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// The two 1.5 s limits bound how long client setup blocks when the launcher is not
			// listening or stalls.
			connection.setConnectTimeout(1500);
			connection.setReadTimeout(1500);

			int status = connection.getResponseCode();
			// Statuses of 400 and up are read from the error stream, and that body must still pass
			// the same pid and uuid checks; a null stream fails the check.
			InputStream is = status >= 200 && status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (is == null) {
				String reason = "Verification request returned no body (status " + status + ")";
				LOGGER.warn("{}", reason);
				LAST_VERIFIQ_FAILURE = reason;
				return false;
			}

			String body = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))
					.lines()
					.collect(Collectors.joining("\n"));

			Long remotePid = extractJsonLong(body, "pid");
			String remoteUuid = extractJsonString(body, "uuid");
			long localPid = getCurrentProcessId();

			if (remotePid == null) {
				String reason = "Verifiq response did not include a valid pid";
				LOGGER.warn("{}", reason);
				LAST_VERIFIQ_FAILURE = reason;
				return false;
			}
			if (remoteUuid == null || remoteUuid.trim().isEmpty()) {
				String reason = "Verifiq response did not include a valid uuid";
				LOGGER.warn("{}", reason);
				LAST_VERIFIQ_FAILURE = reason;
				return false;
			}
			if (localPid == -1L) {
				String reason = "Unable to determine current process PID for verification";
				LOGGER.warn("{}", reason);
				LAST_VERIFIQ_FAILURE = reason;
				return false;
			}
			// remotePid is non-null here, so it unboxes and the comparison is numeric.
			if (localPid != remotePid) {
				String reason = "PID mismatch (current=" + localPid + ", remote=" + remotePid + ")";
				LOGGER.warn("Verifiq {}", reason);
				LAST_VERIFIQ_FAILURE = reason;
				return false;
			}
			if (!remoteUuid.trim().equalsIgnoreCase(expectedUuid.trim())) {
				String reason = "UUID mismatch (expected=" + expectedUuid + ", remote=" + remoteUuid + ")";
				LOGGER.warn("Verifiq {}", reason);
				LAST_VERIFIQ_FAILURE = reason;
				return false;
			}

			LOGGER.info("Verifiq PID+UUID check passed (pid={}, uuid={})", localPid, remoteUuid);
			LAST_VERIFIQ_FAILURE = null;
			return true;
		} catch (Exception ex) {
			String reason = "PID check error: " + ex.toString();
			LOGGER.warn("Verifiq {}", reason);
			LAST_VERIFIQ_FAILURE = reason;
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Shows the alert in a separate OS process, so it can stay visible after the client exits;
	 * start() does not wait for it. The message is also placed on the clipboard, and any failure
	 * is only logged.
	 */
	private static void launchPlatformAlert(String reason) {
		String os = System.getProperty("os.name", "").toLowerCase();
		String message = "Launcher Verification Failed\n" + (reason == null ? "Verification failed." : reason);
		// Also copy to clipboard
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(message), null);
		} catch (Throwable ignored) {}
		try {
			// For AppleScript, backslashes are doubled before quotes are escaped, so the
			// backslashes added for quotes are not doubled again; the alert closes itself after 10
			// seconds.
			if (os.contains("mac")) {
				// macOS critical alert via osascript
				new ProcessBuilder("/usr/bin/osascript", "-e",
						"display alert \"Verifiq - Access Denied\" message \"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\" as critical buttons {\"OK\"} giving up after 10").start();
			} else if (os.contains("win")) {
				// Windows PowerShell MessageBox; single-quoted literal so the message is not expanded
				String ps = "Add-Type -AssemblyName PresentationFramework;" +
						"[System.Windows.MessageBox]::Show('" + message.replaceAll("['\u2018\u2019\u201A\u201B]", "''") + "',\"Verifiq - Access Denied\",'OK','Error')";
				// In the single-quoted PowerShell literal, straight and typographic single quotes
				// are each doubled, because PowerShell treats each of them as a quote; for
				// example, it's becomes it''s.
				new ProcessBuilder("powershell.exe", "-NoProfile", "-WindowStyle", "Hidden", "-Command", ps).start();
			} else {
				// Linux/Unix: try zenity, then kdialog, then xmessage
				try {
					// The next program is tried only when start() throws, for example when the
					// program is not on the PATH. A dialog that starts and then fails does not
					// trigger the fallback.
					new ProcessBuilder("zenity", "--error", "--title=Verifiq - Access Denied", "--text=" + message).start();
				} catch (Throwable t) {
					try {
						new ProcessBuilder("kdialog", "--error", message, "--title", "Verifiq - Access Denied").start();
					} catch (Throwable t2) {
						try {
							new ProcessBuilder("xmessage", "-center", "Verifiq - Access Denied:\n" + message).start();
						} catch (Throwable ignored) {}
					}
				}
			}
		} catch (Throwable t) {
			LOGGER.warn("Failed to show platform alert: {}", t.toString());
		}
	}

	/**
	 * Reflection lets this load on runtimes without ProcessHandle. It returns -1 when neither
	 * source yields a pid, and performVerifiqPidCheck treats -1 as a failure.
	 */
	private static long getCurrentProcessId() {
		try {
			// Java 9+ ProcessHandle
			Class<?> phClass = Class.forName("java.lang.ProcessHandle");
			Object current = phClass.getMethod("current").invoke(null);
			Object pid = phClass.getMethod("pid").invoke(current);
			if (pid instanceof Long) return (Long) pid;
		} catch (Throwable ignored) {}

		try {
			// Fallback: parse from RuntimeMXBean name (format: <pid>@<host>)
			String name = ManagementFactory.getRuntimeMXBean().getName();
			int at = name.indexOf('@');
			// This rejects a name with no '@' or with an empty part before it; for example,
			// "1234@host" yields 1234.
			if (at <= 0) return -1L;
			return Long.parseLong(name.substring(0, at));
		} catch (Exception ignored) {
			return -1L;
		}
	}

	/**
	 * Regex lookup rather than a JSON parse. It returns the first match of the key anywhere in the
	 * text, and the value ends at the next double quote, so escape sequences come back as written.
	 * It returns null for null input, an absent key or a non-string value.
	 */
	private static String extractJsonString(String json, String key) {
		if (json == null) return null;
		Pattern pattern = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"");
		Matcher matcher = pattern.matcher(json);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * Matches only a run of unsigned digits, so a negative or quoted number gives null; digits
	 * beyond the long range make parseLong throw, which also gives null.
	 */
	private static Long extractJsonLong(String json, String key) {
		if (json == null) return null;
		Pattern pattern = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\d+)");
		Matcher matcher = pattern.matcher(json);
		if (matcher.find()) {
			try {
				return Long.parseLong(matcher.group(1));
			} catch (NumberFormatException ignored) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Queries the same endpoint as the pid check with shorter 1 s timeouts and stores only
	 * non-empty values. It returns true only when both cache fields are set, which can include a
	 * value kept from an earlier call. Any failure, including a port that won't parse, returns
	 * false.
	 */
	private static boolean fetchLauncherUserData() {
		try {
			String portProp = System.getProperty("verifiq.port");
			if (portProp == null || portProp.isEmpty()) return false;
			int port = Integer.parseInt(portProp);
			URL url = new URL("http://localhost:" + port + "/verifiq");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(1000);
			conn.setReadTimeout(1000);
			int status = conn.getResponseCode();
			// A status outside 200–399 returns false before any body is read.
			if (status < 200 || status >= 400) return false;
			String body = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))
				.lines().collect(Collectors.joining("\n"));
			conn.disconnect();
			String uuid = extractJsonString(body, "uuid");
			String username = extractJsonString(body, "username");
			if (uuid != null && !uuid.isEmpty()) CACHED_LAUNCHER_UUID = uuid;
			if (username != null && !username.isEmpty()) CACHED_LAUNCHER_USERNAME = username;
			return CACHED_LAUNCHER_UUID != null && CACHED_LAUNCHER_USERNAME != null;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Produces the lowercase hex of the 32-byte HmacSHA256 result, 64 characters; %02x prints a
	 * negative byte as its two unsigned hex digits. Any exception returns an empty string, which
	 * handleVerifiqAuth sends as the signature.
	 */
	private static String hmacSha256Hex(String key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			SecretKeySpec sk = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
			mac.init(sk);
			byte[] raw = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(raw.length * 2);
			for (byte b : raw) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Backslash is replaced before the quote, so the backslashes added for quotes are not doubled;
	 * control characters pass through unchanged, and null becomes an empty string.
	 */
	private static String escapeJson(String s) {
		if (s == null) return "";
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
