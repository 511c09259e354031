package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in, not part of any program: the licence server that 002_xtranslator's License dialog asks for a Pro
 * token when the user presses Activate ({@code GET /api/keys/{application}/{e-mail}}, base URL from the
 * setting {@code license.api.base.url}). It always refuses: every request gets 404, which the program reads
 * as "not activated". It never hands out a token.
 */
public final class LicenseServerStub extends HttpStub {

	/** Port used when every stand-in is started by {@link Stubs#main}. */
	public static final int PORT = 18100;

	private LicenseServerStub(int port) throws IOException {
		super(port, null);
		server.createContext("/", LicenseServerStub::refuse);
	}

	/** Starts listening on 127.0.0.1 at the port (0 = a free one). */
	public static LicenseServerStub start(int port) throws IOException {
		return (LicenseServerStub) new LicenseServerStub(port).begin();
	}

	/** The base URL to put in {@code license.api.base.url}. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		byte[] body = "{\"error\":\"license not activated\"}".getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
