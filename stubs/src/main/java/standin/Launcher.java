// Stand-in for the game's launcher: starts the stand-in client and vouches for its process on GET /verifiq.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public class Launcher {
	public static void main(String[] args) throws Exception {
		String uuid = args[0], username = args[1];
		CompletableFuture<Process> game = new CompletableFuture<>();
		HttpServer server = serve(() -> "{\"pid\":" + game.join().pid() + ",\"uuid\":\"" + uuid + "\",\"username\":\"" + username + "\"}");
		int port = server.getAddress().getPort();
		System.out.println("Launcher serving /verifiq on localhost:" + port);
		game.complete(new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "-Dverifiq.port=" + port, "-Dverifiq.uuid=" + uuid,
				Client.class.getName(), username).inheritIO().start());
		int code = game.join().waitFor();
		server.stop(0);
		System.exit(code);
	}

	// Serves GET /verifiq on localhost, on a free port, with the body given
	public static HttpServer serve(Supplier<String> body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/verifiq", exchange -> {
			byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}
}
