package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in, not part of any program: a gate device on the WebSocket "LAPI" up-link, no device rebuilt. It registers
 * twice (the first answer, 401, carries a Nonce; the second request signs Vendor/DeviceType/DeviceCode/Algorithm/Nonce
 * with Base64 HMAC-SHA256 of the shared secret), checks the server's Resign of its Cnonce and the WebSocket accept
 * key, then sends Keepalive and Unregister text frames. It takes the server's replies as the server writes them: a
 * first 101 with a JSON body before the handshake's 101. A server that gives no session (a wrong signature gets no
 * answer) fails the register.
 */
public final class LapiDeviceStub implements AutoCloseable {

	static final String REGISTER = "/LAPI/V1.0/System/UpServer/Register";
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private int cseq;

	private LapiDeviceStub(Socket socket) throws IOException {
		this.socket = socket;
		this.in = new DataInputStream(socket.getInputStream());
		this.out = socket.getOutputStream();
	}

	/**
	 * Registers at the device WebSocket server on 127.0.0.1:port.
	 * @throws IOException when the server gives no session
	 */
	public static LapiDeviceStub start(int port, String secret, String deviceCode) throws IOException {
		String nonce;
		try (Socket first = new Socket("127.0.0.1", port)) {
			first.setSoTimeout(5000);
			first.getOutputStream().write(("GET " + REGISTER + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\n"
					+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			String reply = new String(first.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (!reply.startsWith("HTTP/1.1 401")) {
				throw new IOException("first register not answered with 401: " + reply);
			}
			nonce = JSON.readTree(reply.substring(reply.indexOf('{'), reply.indexOf('}') + 1)).get("Nonce").asText();
		}
		String cnonce = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(12));
		String sign = hmac(secret, "STUB/1/" + deviceCode + "/HMAC_SHA256/" + nonce);
		String key = Base64.getEncoder().encodeToString(bytes(16));
		LapiDeviceStub device = new LapiDeviceStub(new Socket("127.0.0.1", port));
		try {
			device.socket.setSoTimeout(3000);
			device.out.write(("GET " + REGISTER + "?Vendor=STUB&DeviceType=1&DeviceCode=" + deviceCode
					+ "&Algorithm=HMAC_SHA256&Nonce=" + nonce + "&Cnonce=" + cnonce + "&Sign=" + URLEncoder.encode(sign, StandardCharsets.UTF_8)
					+ " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key
					+ "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			// the server's 101 with {"Cnonce","Resign"}, then the 101 of the handshake; read up to the end of the latter
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			String text = "";
			while (!(text.toLowerCase().contains("sec-websocket-accept") && text.endsWith("\r\n\r\n"))) {
				reply.write(device.in.readByte());
				text = reply.toString(StandardCharsets.UTF_8);
			}
			JsonNode resign = JSON.readTree(text.substring(text.indexOf('{'), text.indexOf('}') + 1));
			String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
					.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
			if (!cnonce.equals(resign.get("Cnonce").asText()) || !hmac(secret, cnonce).equals(resign.get("Resign").asText())
					|| !text.toLowerCase().contains("sec-websocket-accept: " + accept.toLowerCase())) {
				throw new IOException("server reply not signed with the shared secret: " + text);
			}
			device.socket.setSoTimeout(10000);
			return device;
		} catch (IOException e) {
			device.socket.close();
			throw e;
		} catch (Exception e) {
			device.socket.close();
			throw new IOException(e);
		}
	}

	/** @return the server's answer to a Keepalive */
	public JsonNode keepalive() throws IOException {
		return JSON.readTree(send("{\"RequestURL\":\"/LAPI/V1.0/System/UpServer/Keepalive\",\"Cseq\":" + ++cseq
				+ ",\"Data\":{\"Timestamp\":" + System.currentTimeMillis() / 1000 + "}}"));
	}

	/** @return the server's answer to an Unregister */
	public String unregister() throws IOException {
		return send("{\"RequestURL\":\"/LAPI/V1.0/System/UpServer/Unregister\",\"Cseq\":" + ++cseq + "}");
	}

	/** @return the payload of the server's Pong to a Ping that carries this text */
	public String ping(String text) throws IOException {
		frame(0x9, text.getBytes(StandardCharsets.UTF_8));
		return reply(0xA);
	}

	/** Sends a text frame. @return the text of the server's answer */
	public String send(String text) throws IOException {
		frame(0x1, text.getBytes(StandardCharsets.UTF_8));
		return reply(0x1);
	}

	/** Reads one unmasked frame from the server, which must have the given opcode. */
	private String reply(int expected) throws IOException {
		int opcode = in.readUnsignedByte() & 0x0F;
		long length = in.readUnsignedByte() & 0x7F;
		length = length == 126 ? in.readUnsignedShort() : length == 127 ? in.readLong() : length;
		byte[] payload = new byte[(int) length];
		in.readFully(payload);
		if (opcode != expected) {
			throw new IOException("no frame of opcode " + expected + " but " + opcode);
		}
		return new String(payload, StandardCharsets.UTF_8);
	}

	/** Writes one masked frame, as a client must. */
	private void frame(int opcode, byte[] payload) throws IOException {
		byte[] mask = new byte[4];
		RANDOM.nextBytes(mask);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x80 | opcode);
		if (payload.length < 126) {
			frame.write(0x80 | payload.length);
		} else {
			frame.write(0x80 | 126);
			frame.write(payload.length >> 8);
			frame.write(payload.length);
		}
		frame.write(mask);
		for (int i = 0; i < payload.length; i++) {
			frame.write(payload[i] ^ mask[i % 4]);
		}
		out.write(frame.toByteArray());
		out.flush();
	}

	/** Sends a Close frame (1000) and closes the connection. */
	@Override
	public void close() throws IOException {
		try {
			frame(0x8, new byte[] {0x03, (byte) 0xE8});
		} finally {
			socket.close();
		}
	}

	private static byte[] bytes(int count) {
		byte[] value = new byte[count];
		RANDOM.nextBytes(value);
		return value;
	}

	private static String hmac(String secret, String text) throws IOException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
