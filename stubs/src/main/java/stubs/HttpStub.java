package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in, not part of any program: the base of the HTTP stand-ins. A JDK HttpServer on 127.0.0.1 (port 0 takes a
 * free one) with the stand-in's own data file from stubs/src/main/resources/stubs/.
 */
abstract class HttpStub implements AutoCloseable {

	static final ObjectMapper JSON = new ObjectMapper();

	interface Handler {
		/** @return the reply: a String as it is, anything else as JSON */
		Object answer(HttpExchange exchange, String body) throws Exception;
	}

	final HttpServer server;
	final JsonNode data;

	HttpStub(int port, String dataFile) throws IOException {
		if (dataFile == null) {
			data = JSON.createObjectNode();
		} else {
			try (InputStream in = HttpStub.class.getResourceAsStream("/stubs/" + dataFile)) {
				data = JSON.readTree(in);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
	}

	void handle(String path, Handler handler) {
		server.createContext(path, exchange -> {
			int status = 200;
			byte[] reply;
			try {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Object answer = handler.answer(exchange, body);
				reply = (answer instanceof String ? (String) answer : JSON.writeValueAsString(answer)).getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				status = 500;
				reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
	}

	/** Decodes a form body or a query string. */
	static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	static Map<String, String> query(HttpExchange exchange) {
		return form(exchange.getRequestURI().getRawQuery());
	}

	HttpStub begin() {
		server.start();
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
