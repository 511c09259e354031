package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Stand-in, not part of any program: the visitor check of the car-stop system that the BaiSheng gate asks
 * (POST /carstop/infoquerypass.action?visitor_card_number=...). It answers "success" for a visitor card that holds a
 * pass and "error" for any other. Data: stubs/carstop.json ("passes": the visitor cards allowed in).
 */
public final class VisitorCheckStub extends HttpStub {

	private VisitorCheckStub(int port) throws IOException {
		super(port, "carstop.json");
		handle("/carstop/infoquerypass.action", (exchange, body) -> {
			String card = query(exchange).get("visitor_card_number");
			for (JsonNode pass : data.get("passes")) {
				if (pass.asText().equals(card)) {
					return "success";
				}
			}
			return "error";
		});
	}

	public static VisitorCheckStub start(int port) throws IOException {
		return (VisitorCheckStub) new VisitorCheckStub(port).begin();
	}
}
