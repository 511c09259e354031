package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in, not part of any program: the WeChat campus open API. POST /cgi-bin/oauth2/token checks app key, secret
 * and school code and issues a token that expires (signed with the app's secret, so it stays valid across restarts
 * until it expires); the other calls check that token (?access_token=): /cgi-bin/user/get-user-by-card-numbers
 * answers the users of the card numbers, /app-visit/open/get-appt-list the visitors created in the asked time range
 * (seconds), newest first, page by page, /cgi-bin/user/get-identity-type the identity types. Data: stubs/weixiao.json
 * ("open_apps", "users", "visitors", "identity_types", "page_size").
 */
public final class WecardOpenStub extends HttpStub {

	static final long EXPIRES_IN = 7200;

	private WecardOpenStub(int port) throws IOException {
		super(port, "weixiao.json");
		handle("/cgi-bin/oauth2/token", (exchange, body) -> token(form(body)));
		handle("/cgi-bin/user/get-user-by-card-numbers", (exchange, body) -> {
			if (!valid(query(exchange).get("access_token"))) {
				return JSON.createObjectNode().put("errcode", 40014).put("errmsg", "invalid access_token");
			}
			ObjectNode reply = JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok");
			ArrayNode list = reply.putArray("userlist");
			for (JsonNode card : JSON.readTree(body).path("card_numbers")) {
				for (JsonNode user : data.get("users")) {
					if (user.get("card_number").asText().equals(card.asText())) {
						list.add(((ObjectNode) user.deepCopy()).without("auth_code"));
					}
				}
			}
			return reply;
		});
		handle("/app-visit/open/get-appt-list", (exchange, body) -> {
			if (!valid(query(exchange).get("access_token"))) {
				return JSON.createObjectNode().put("code", 40014).put("message", "invalid access_token");
			}
			return visitors(form(body));
		});
		handle("/cgi-bin/user/get-identity-type", (exchange, body) -> valid(query(exchange).get("access_token"))
				? JSON.createObjectNode().put("errcode", 0).put("errmsg", "ok").set("list", data.get("identity_types"))
				: JSON.createObjectNode().put("errcode", 40014).put("errmsg", "invalid access_token"));
	}

	public static WecardOpenStub start(int port) throws IOException {
		return (WecardOpenStub) new WecardOpenStub(port).begin();
	}

	/** The visitors that the visitor list draws on; a test may add its own. */
	public ArrayNode visitors() {
		return (ArrayNode) data.get("visitors");
	}

	private Object token(Map<String, String> form) throws Exception {
		JsonNode app = data.get("open_apps").get(form.getOrDefault("app_key", ""));
		if (app == null || !app.get("secret").asText().equals(form.get("app_secret"))
				|| !app.get("ocode").asText().equals(form.get("ocode")) || !"client_credentials".equals(form.get("grant_type"))) {
			return JSON.createObjectNode().put("errcode", 40001).put("errmsg", "invalid app_key, app_secret, ocode or grant_type");
		}
		String claim = base64(form.get("app_key") + ":" + (System.currentTimeMillis() / 1000 + EXPIRES_IN));
		return JSON.createObjectNode().put("token_type", "Bearer").put("access_token", claim + "." + hmac(app, claim))
				.put("ocode", app.get("ocode").asText()).put("expires_in", EXPIRES_IN);
	}

	private boolean valid(String token) throws Exception {
		int dot = token == null ? -1 : token.indexOf('.');
		if (dot < 0) {
			return false;
		}
		String claim = token.substring(0, dot);
		String[] keyAndExpiry = new String(Base64.getUrlDecoder().decode(claim), StandardCharsets.UTF_8).split(":");
		JsonNode app = data.get("open_apps").get(keyAndExpiry[0]);
		return app != null && hmac(app, claim).equals(token.substring(dot + 1))
				&& Long.parseLong(keyAndExpiry[1]) > System.currentTimeMillis() / 1000;
	}

	private Object visitors(Map<String, String> form) {
		long min = Long.parseLong(form.getOrDefault("created_at_min", "0"));
		long max = Long.parseLong(form.getOrDefault("created_at_max", String.valueOf(Long.MAX_VALUE)));
		List<JsonNode> found = new ArrayList<>();
		for (JsonNode visitor : visitors()) {
			long created = visitor.get("created_time").asLong();
			if (created >= min && created <= max) {
				found.add(visitor);
			}
		}
		found.sort((a, b) -> Long.compare(b.get("created_time").asLong(), a.get("created_time").asLong()));
		int size = data.get("page_size").asInt();
		int from = Math.min(found.size(), (Integer.parseInt(form.getOrDefault("page", "1")) - 1) * size);
		ObjectNode reply = JSON.createObjectNode().put("code", 0).put("message", "ok").put("total", found.size());
		reply.putArray("list").addAll(found.subList(from, Math.min(found.size(), from + size)));
		return reply;
	}

	private static String base64(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String hmac(JsonNode app, String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(app.get("secret").asText().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
