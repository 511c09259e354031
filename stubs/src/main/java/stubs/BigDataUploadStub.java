package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in, not part of any program: the big-data receiver of the school-gate records
 * (/bigdata-api/api/intoAndOut/peopleIntoAndOutRecordUpload). A POST of a JSON record with deviceId, userInfoId,
 * userName, userType, flag and recordTime is kept and acknowledged; anything else gets code 400. A GET answers every
 * record kept so far, so a run can see them.
 */
public final class BigDataUploadStub extends HttpStub {

	private final List<JsonNode> received = new CopyOnWriteArrayList<>();

	private BigDataUploadStub(int port) throws IOException {
		super(port, null);
		handle("/bigdata-api/api/intoAndOut/peopleIntoAndOutRecordUpload", (exchange, body) -> {
			if (exchange.getRequestMethod().equals("GET")) {
				return received;
			}
			JsonNode record = JSON.readTree(body);
			for (String key : new String[] {"deviceId", "userInfoId", "userName", "userType", "flag", "recordTime"}) {
				if (record == null || !record.hasNonNull(key)) {
					return JSON.createObjectNode().put("code", 400).put("msg", "missing " + key);
				}
			}
			received.add(record);
			return JSON.createObjectNode().put("code", 200).put("msg", "success");
		});
	}

	public static BigDataUploadStub start(int port) throws IOException {
		return (BigDataUploadStub) new BigDataUploadStub(port).begin();
	}

	/** The records received so far, oldest first. */
	public List<JsonNode> received() {
		return received;
	}
}
