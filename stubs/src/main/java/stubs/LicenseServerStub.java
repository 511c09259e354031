package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in, not part of any program: the licence server that 002_xtranslator's License dialog asks for a Pro
 * token when the user presses Activate ({@code GET /api/keys/{application}/{e-mail}}, base URL from the
 * setting {@code license.api.base.url}). It always refuses: every request gets 404, which the program reads
 * as "not activated". It never hands out a token.
 */
public final class LicenseServerStub implements AutoCloseable {

	/** Port used when every stand-in is started by {@link Stubs#main}. */
	public static final int PORT = 18100;

	private final HttpServer server;

	/** Starts listening on 127.0.0.1 at the port (0 = a free one). */
	public LicenseServerStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", LicenseServerStub::refuse);
		server.start();
	}

	/** The base URL to put in {@code license.api.base.url}. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		byte[] body = "{\"error\":\"license not activated\"}".getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
