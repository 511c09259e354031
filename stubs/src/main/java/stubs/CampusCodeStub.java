package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in, not part of any program: the Weixiao campus-code API (POST /apps/school-api/campus-code, a form) that
 * decodes the QR code of a campus card. It checks the MD5 signature made with the secret of the request's app_key
 * and answers the user of a known auth_code, or an error code and message. Data: stubs/weixiao.json
 * ("campus_apps": app key to secret, "users").
 */
public final class CampusCodeStub extends HttpStub {

	private CampusCodeStub(int port) throws IOException {
		super(port, "weixiao.json");
		handle("/apps/school-api/campus-code", (exchange, body) -> decode(form(body)));
	}

	public static CampusCodeStub start(int port) throws IOException {
		return (CampusCodeStub) new CampusCodeStub(port).begin();
	}

	private Object decode(Map<String, String> form) throws NoSuchAlgorithmException {
		JsonNode secret = data.get("campus_apps").get(form.getOrDefault("app_key", ""));
		if (secret == null) {
			return error(40001, "app_key 无效");
		}
		if (!sign(form, secret.asText()).equals(form.get("signature"))) {
			return error(40002, "签名错误");
		}
		for (JsonNode user : data.get("users")) {
			if (user.get("auth_code").asText().equals(form.get("auth_code"))) {
				ObjectNode reply = JSON.createObjectNode().put("code", 0).put("message", "ok");
				reply.putObject("user").put("card_number", user.get("card_number").asText())
						.put("identity_type", user.get("identity_type").asText()).put("name", user.get("name").asText());
				return reply;
			}
		}
		return error(40003, "二维码无效或已过期");
	}

	private static ObjectNode error(int code, String message) {
		return JSON.createObjectNode().put("code", code).put("message", message);
	}

	/** Keys in ASCII order, empty values and the signature left out, k=v joined by &, then &key=secret; MD5, upper-case hex. */
	static String sign(Map<String, String> form, String secret) throws NoSuchAlgorithmException {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<>(form).entrySet()) {
			if (!entry.getKey().equals("signature") && !entry.getValue().trim().isEmpty()) {
				text.append(entry.getKey()).append('=').append(entry.getValue().trim()).append('&');
			}
		}
		text.append("key=").append(secret);
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
