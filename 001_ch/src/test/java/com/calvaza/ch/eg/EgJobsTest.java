/*
 * Drives the gate, Weixiao decode, serial-number, device WebSocket and scheduled-job endpoints of
 * the running application end to end, and checks both the answers and the rows they leave behind.
 * A static block starts four stub HTTP servers and reserves a free port before Spring starts.
 * DynamicPropertySource then feeds their addresses into the context. Each test builds its own
 * uniquely named gate, app or card through the inherited unique and insert helpers, so assertions
 * filter by that value rather than counting whole tables. withField swaps a bean field for one
 * call and restores it.
 */
package com.calvaza.ch.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvaza.ch.JobsTestSupport;
import com.calvaza.ch.eg.api.device.controller.DeviceBaiShengController;
import com.calvaza.ch.eg.component.SimpleTask;
import com.calvaza.ch.eg.qrcode.service.WeiXiaoQrCodeService;
import com.calvaza.ch.eg.qrcode.service.WxQrCodeDecodeService;
import com.calvaza.ch.eg.websocket.EgWebsocketHandler;
import com.calvaza.ch.sm.service.WeixiaoSerialNumberService;
import com.fasterxml.jackson.databind.JsonNode;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.BigDataUploadStub;
import stubs.CampusCodeStub;
import stubs.LapiDeviceStub;
import stubs.VisitorCheckStub;
import stubs.WecardOpenStub;

/**
 * The gate, Weixiao, device WebSocket and scheduled jobs against the started application, MariaDB and the
 * stand-ins of stubs/ started here on free ports (their users: stubs/weixiao.json and stubs/carstop.json). Other
 * runs share the database: every device, app and card made here is unique and nothing is wiped. The schedules are
 * set far apart; the tests call the scheduled jobs themselves.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"eg.schedule.school-gate-upload=0 0 3 1 1 *", "eg.schedule.weixiao-visitor=0 0 4 1 1 *"})
@Import(EgWebsocketHandler.class)
class EgJobsTest extends JobsTestSupport {

    // Static because DynamicPropertySource is read before the context exists and needs the ports.
    // They live for the whole class and are closed in stopStandIns.
    private static final CampusCodeStub CAMPUS;
    private static final WecardOpenStub OPEN;
    private static final VisitorCheckStub VISITOR_CHECK;
    private static final BigDataUploadStub BIG_DATA;
    private static final int WEBSOCKET_PORT;

    static {
        // Port 0 lets the operating system choose a free port. This socket is held only to learn a
        // number, and try-with-resources releases it so the application's WebSocket server can
        // bind it later. Each stub also starts on port 0 and reports its own port through port().
        // A static initializer cannot throw a checked exception, so an IOException is rethrown
        // unchecked and class loading fails.
        try (ServerSocket free = new ServerSocket(0)) {
            CAMPUS = CampusCodeStub.start(0);
            OPEN = WecardOpenStub.start(0);
            VISITOR_CHECK = VisitorCheckStub.start(0);
            BIG_DATA = BigDataUploadStub.start(0);
            // Read while the socket is still open, so no other server in this block can take the
            // same port.
            WEBSOCKET_PORT = free.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Shared with scheduledUpload, which points tb_config at the same path, so both routes land in
    // BIG_DATA.received().
    private static final String UPLOAD_PATH = "/bigdata-api/api/intoAndOut/peopleIntoAndOutRecordUpload";

    @DynamicPropertySource
    static void outsideHosts(DynamicPropertyRegistry registry) {
        // Each URL keeps the path the application calls and changes only host and port. The
        // lambdas read the static ports, which the static block has already set because class
        // initialisation comes first.
        registry.add("weixiao.campus-code.url", () -> "http://127.0.0.1:" + CAMPUS.port() + "/apps/school-api/campus-code");
        registry.add("weixiao.open.url", () -> "http://127.0.0.1:" + OPEN.port());
        registry.add("eg.visitor-check.url", () -> "http://127.0.0.1:" + VISITOR_CHECK.port() + "/carstop/infoquerypass.action");
        registry.add("bigdata.upload.url", () -> "http://127.0.0.1:" + BIG_DATA.port() + UPLOAD_PATH);
        // The application's WebSocket server binds this port, and deviceWebSocket connects to it
        // directly.
        registry.add("eg.websocket.port", () -> WEBSOCKET_PORT);
    }

    // Static because @AfterAll runs once per class without an instance. The stubs are therefore
    // shared by every test here.
    @AfterAll
    static void stopStandIns() {
        CAMPUS.close();
        OPEN.close();
        VISITOR_CHECK.close();
        BIG_DATA.close();
    }

    // The cron expressions in the test properties fire only at 03:00 and 04:00 on 1 January, so
    // the tests call these job methods themselves.
    @Autowired
    private SimpleTask simpleTask;
    // Gives the registered scheduled tasks, so schedules() can check which method each cron
    // expression runs.
    @Autowired
    private ScheduledTaskHolder scheduled;
    // Both token services are checked for renewal and for an answer that carries no token.
    @Autowired
    private WxQrCodeDecodeService wxQrCodeDecodeService;
    @Autowired
    private WeixiaoSerialNumberService weixiaoSerialNumberService;
    // Target of withField, to point its visitor check at a path that answers 404.
    @Autowired
    private DeviceBaiShengController deviceBaiShengController;
    @Autowired
    private WeiXiaoQrCodeService weiXiaoQrCodeService;
    // Also wrapped in an EmbeddedChannel to check that requests are released.
    @Autowired
    private EgWebsocketHandler egWebsocketHandler;

    // Posts a form body and returns only the HTTP status, which is how these two endpoints report
    // pass or refusal. The endpoint number is appended to the path, so endpoint 1 calls
    // /qx5000/openDoorByQrCode1.
    private int qx5000(int endpoint, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return rest.postForEntity("/qx5000/openDoorByQrCode" + endpoint, new HttpEntity<>(body, headers), String.class)
                .getStatusCodeValue();
    }

    /** A new gate that lets card 20230001 (the stand-in's student) pass through a group, and the given identity types. */
    private String gate(int... identityTypes) {
        // The serial also names the group, so a failing run leaves rows that can be traced to one
        // gate.
        String serial = unique("GATE");
        long device = insert("INSERT INTO device_entrance_guard (serial_number, name, status) VALUES (?, ?, 1)", serial, serial);
        long group = insert("INSERT INTO `group` (name, status) VALUES (?, 1)", serial);
        // Every call inserts another user with card 20230001, so the user table gains one such row
        // per gate made.
        long user = insert("INSERT INTO `user` (card_number, name, state) VALUES ('20230001', '张三', 1)");
        jdbc.update("INSERT INTO user_group (id_user, id_group, status) VALUES (?, ?, 1)", user, group);
        jdbc.update("INSERT INTO device_group (id_device, id_group, status) VALUES (?, ?, 1)", device, group);
        // With no arguments the loop does nothing, and the gate admits only through group
        // membership.
        for (int type : identityTypes) {
            jdbc.update("INSERT INTO device_identity_type (id_device, id_identity_type, status) VALUES (?, ?, 1)", device, type);
        }
        return serial;
    }

    /** state:card_number of the gate's traffic records, oldest first */
    private List<String> records(String serial) {
        // IFNULL matters because MariaDB's CONCAT yields NULL if any argument is NULL. A record
        // without a card therefore reads "0:" instead of dropping out. ORDER BY id gives insertion
        // order.
        return jdbc.queryForList("SELECT CONCAT(state, ':', IFNULL(card_number, '')) FROM traffic_record WHERE serial_number = ? ORDER BY id",
                String.class, serial);
    }

    // Four calls make four records. The student passes through the group ("1:20230001"). The
    // teacher is refused ("0:T1001") and the unknown code is refused without a card ("0:"). After
    // identity type 2 is added to the gate, the teacher passes ("1:T1001").
    @Test
    void qx5000Gate() {
        String serial = gate();
        // endpoint 1 drops the body's last character, endpoint 2 keeps it
        assertEquals(200, qx5000(1, "id=" + serial + "&qr=AUTHSTUDENT01#"));
        assertEquals(404, qx5000(2, "id=" + serial + "&qr=AUTHTEACHER01"));
        assertEquals(404, qx5000(2, "id=" + serial + "&qr=UNKNOWNCODE"));
        // gate() returns only the serial, so the device id is looked up inside the INSERT.
        jdbc.update("INSERT INTO device_identity_type (id_device, id_identity_type, status) "
                + "SELECT id, 2, 1 FROM device_entrance_guard WHERE serial_number = ?", serial);
        assertEquals(200, qx5000(1, "id=" + serial + "&qr=AUTHTEACHER01#"));
        assertEquals(List.of("1:20230001", "0:T1001", "0:", "1:T1001"), records(serial));
        // The record carries the name of the user row made in gate(), not anything sent in the
        // request.
        assertEquals("张三", jdbc.queryForObject("SELECT user_name FROM traffic_record WHERE serial_number = ? AND state = 1 "
                + "AND card_number = '20230001'", String.class, serial));
    }

    // This endpoint answers with a status field in a JSON body. Trace: the student is 200 through
    // the group. Visitor V0001 is 200 and V0002 is 504. The teacher is 504 because the gate has no
    // identity type for that code. The empty code is 500 and writes no record, which is why only
    // four records follow.
    @Test
    void baiShengGate() throws Exception {
        String serial = gate(6, 0);
        String request = "{\"qrCode\":\"%s\",\"deviceId\":\"" + serial + "\"}";
        assertEquals(200, post("/api/v1/jw/openDoorByQrCode", String.format(request, "AUTHSTUDENT01")).get("status").asInt());
        // visitors (identity types 6 and 0) are asked at the visitor check: V0001 holds a pass, V0002 does not
        assertEquals(200, post("/api/v1/jw/openDoorByQrCode", String.format(request, "AUTHVISITOR01")).get("status").asInt());
        assertEquals(504, post("/api/v1/jw/openDoorByQrCode", String.format(request, "AUTHVISITOR02")).get("status").asInt());
        assertEquals(504, post("/api/v1/jw/openDoorByQrCode", String.format(request, "AUTHTEACHER01")).get("status").asInt());
        assertEquals(500, post("/api/v1/jw/openDoorByQrCode", "{\"qrCode\":\"\",\"deviceId\":\"" + serial + "\"}").get("status").asInt());
        assertEquals(List.of("1:20230001", "1:V0001", "0:V0002", "0:T1001"), records(serial));

        // Even card 20230001, which is in the gate's group, is refused here with errorCode 1.
        JsonNode card = post("/api/v1/jw/openDoorByCard", "{\"cardNo\":\"20230001\",\"deviceId\":\"" + serial + "\"}");
        assertEquals(500, card.get("status").asInt());
        assertEquals(1, card.get("errorCode").asInt());

        String token = unique("face");
        JsonNode upload = post("/record/upload/online", "{\"token\":\"" + token + "\",\"dev_sno\":\"" + serial
                + "\",\"person_name\":\"张三\",\"capture_img\":\"aGk=\",\"capture_score\":0.93,\"capture_status\":1,"
                + "\"capture_time\":1700000000000,\"card_type\":1,\"cmp_type\":2,\"hasMask\":true,\"person_temperature\":36.5,"
                + "\"sex\":1,\"platformPort\":8080,\"platformUrl\":\"http://127.0.0.1\",\"person_id\":\"p1\",\"person_type\":\"1\"}");
        assertEquals("true", upload.get("success").asText());
        // Map equality needs the driver to return hasmask as true and the temperature as 36.5. The
        // column types therefore decide whether this holds. hasmask is the column's lower-case
        // name.
        assertEquals(Map.of("dev_sno", serial, "hasmask", true, "person_temperature", 36.5),
                jdbc.queryForMap("SELECT dev_sno, hasmask, person_temperature FROM baisheng_image_upload WHERE token = ?", token));
        // the numbers may be left out
        String bare = unique("face");
        // Only token and dev_sno are sent. The upload still succeeds and stores exactly one row.
        assertEquals("true", post("/record/upload/online", "{\"token\":\"" + bare + "\",\"dev_sno\":\"" + serial + "\"}").get("success").asText());
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM baisheng_image_upload WHERE token = ?", Integer.class, bare));
    }

    /** Sets a field of a bean for one call, then gives it back its value. @return what the call returns */
    private <T> T withField(Object bean, String field, Object value, Callable<T> call) throws Exception {
        // All tests of the class share one context. Restoring in finally keeps a failing call or
        // assertion from leaving the bean changed for later tests.
        Object old = ReflectionTestUtils.getField(bean, field);
        ReflectionTestUtils.setField(bean, field, value);
        try {
            return call.call();
        } finally {
            ReflectionTestUtils.setField(bean, field, old);
        }
    }

    // Both calls go through withField, so the beans point back at the stubs before the next test.
    @Test
    void baiShengGateWithoutAnswers() throws Exception {
        String serial = gate(6, 0);
        String request = "{\"qrCode\":\"%s\",\"deviceId\":\"" + serial + "\"}";
        // a visitor check that does not answer (404) lets no visitor in
        assertEquals(504, withField(deviceBaiShengController, "visitorCheckUrl", "http://127.0.0.1:" + VISITOR_CHECK.port() + "/down",
                () -> post("/api/v1/jw/openDoorByQrCode", String.format(request, "AUTHVISITOR01"))).get("status").asInt());
        // a campus code answer without a code (here the token error of the open API) reads as no identity type
        assertEquals(502, withField(weiXiaoQrCodeService, "campusCodeUrl", "http://127.0.0.1:" + OPEN.port() + "/cgi-bin/oauth2/token",
                () -> post("/api/v1/jw/openDoorByQrCode", String.format(request, "AUTHSTUDENT01"))).get("status").asInt());
        // The refused visitor keeps its card in the record. The student with no identity type is
        // stored with no card.
        assertEquals(List.of("0:V0001", "0:"), records(serial));
    }

    // Only inner app ids in inner_app_id are served. A known code gives cardNumber, an unknown
    // code gives an error text, and an unregistered id gives an empty body, which getForObject
    // returns as null.
    @Test
    void weiXiaoQRCodeDecode() throws Exception {
        String app = unique("inner");
        jdbc.update("INSERT INTO inner_app_id (app_id, status) VALUES (?, 1)", app);
        assertEquals("20230001", mapper.readTree(rest.getForObject("/weiXiaoQRCodeDecode?authCode=AUTHSTUDENT01&innerId=" + app,
                String.class)).get("cardNumber").asText());
        assertEquals("二维码无效或已过期", mapper.readTree(rest.getForObject("/weiXiaoQRCodeDecode?authCode=UNKNOWNCODE&innerId=" + app,
                String.class)).get("error").asText());
        assertNull(rest.getForObject("/weiXiaoQRCodeDecode?authCode=AUTHSTUDENT01&innerId=x" + app, String.class));
        // The log has a status-1 row for the success and a status-6 row for the unregistered id.
        // It has no row under this app id for UNKNOWNCODE, since only two rows come back for the
        // pair.
        assertEquals(List.of("1:" + app, "6:x" + app), jdbc.queryForList("SELECT CONCAT(status, ':', inner_app_id) FROM wxqrcode_decode "
                + "WHERE inner_app_id IN (?, ?) ORDER BY id", String.class, app, "x" + app));
    }

    @Test
    void weixiaoSerialNumber() throws Exception {
        String appKey = unique("sn");
        // "k" plus 15 characters makes a 16-character key, stored with the app key under module
        // 'sn'.
        String encryptKey = "k" + UUID.randomUUID().toString().substring(0, 15);
        jdbc.update("INSERT INTO appkey (appid, module_name, encrypt_key) VALUES (?, 'sn', ?)", appKey, encryptKey);
        JsonNode answer = post("/getSerialNumberBK", "{\"qrCode\":\"AUTHSTUDENT01\",\"appKey\":\"" + appKey + "\"}");
        assertEquals(0, answer.get("errorCode").asInt());
        // The encrypted data goes into a form body, so it is URL-encoded to keep any reserved
        // characters intact.
        String data = URLEncoder.encode(answer.get("data").asText(), StandardCharsets.UTF_8);
        JsonNode user = mapper.readTree(post("/testDecrypt", "dataEncrypted=" + data + "&decryptKey=" + encryptKey,
                MediaType.APPLICATION_FORM_URLENCODED));
        // /testDecrypt turns the data back into the user JSON with the same key, which proves the
        // answer was encrypted with the key stored for this app.
        assertEquals("110101200001010011", user.get("serial_number").asText());
        assertEquals("张三", user.get("name").asText());
        // An unknown app key gives errorCode -2. The log then holds a status-0 row with no sfzh,
        // which IFNULL turns into "".
        assertEquals(-2, post("/getSerialNumberBK", "{\"qrCode\":\"AUTHSTUDENT01\",\"appKey\":\"x" + appKey + "\"}").get("errorCode").asInt());
        assertEquals(List.of("1:" + appKey + ":110101200001010011", "0:x" + appKey + ":"), jdbc.queryForList(
                "SELECT CONCAT(status, ':', appid, ':', IFNULL(sfzh, '')) FROM sn_request_record WHERE appid IN (?, ?) ORDER BY id",
                String.class, appKey, "x" + appKey));
        // With an app key /test2 answers plain text. Without one it answers JSON with errorCode
        // -2, so it is read through get() there.
        assertEquals("110101200002020055", rest.getForObject("/test2?appKey=" + appKey, String.class));
        assertEquals(-2, get("/test2").get("errorCode").asInt());
    }

    @Test
    void deviceWebSocket() throws Exception {
        // The stub registers with the secret and its own unique device id, and each call waits for
        // the server's reply.
        try (LapiDeviceStub device = LapiDeviceStub.start(WEBSOCKET_PORT, "YOUR_SECRET", unique("DEV"))) {
            JsonNode keepalive = device.keepalive();
            assertEquals(0, keepalive.get("ResponseCode").asInt());
            // Cseq 1 shows the answer belongs to the first keepalive of this connection.
            assertEquals(1, keepalive.get("Cseq").asInt());
            assertEquals(60, keepalive.get("Data").get("Timeout").asInt());
            // a Ping and any other text are answered at once, not with the next Keepalive answer
            assertEquals("beat", device.ping("beat"));
            assertEquals("{\"RequestURL\":\"/other\"}", device.send("{\"RequestURL\":\"/other\"}"));
            assertTrue(device.unregister().contains("/LAPI/V1.0/System/UpServer/Unregister"));
        }
        // the first register answers the Nonce alone, with its length
        try (Socket first = new Socket("127.0.0.1", WEBSOCKET_PORT)) {
            // The timeout bounds the wait. The Connection: close header makes the server close
            // afterwards, so readAllBytes can return.
            first.setSoTimeout(5000);
            first.getOutputStream().write(("GET /LAPI/V1.0/System/UpServer/Register HTTP/1.1\r\nUpgrade: websocket\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            String reply = new String(first.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The body starts after the blank line that ends the headers.
            String body = reply.substring(reply.indexOf("\r\n\r\n") + 4);
            // Re-serialising equal to the raw text means the body is compact JSON with nothing
            // around it.
            assertEquals(body, mapper.readTree(body).toString());
            // body.length() counts characters, so this matches the byte count only while the body
            // is ASCII.
            assertTrue(reply.toLowerCase().contains("content-length: " + body.length()), reply);
        }
        // each request is released once answered
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/LAPI/V1.0/System/UpServer/Register");
        // EmbeddedChannel runs the handler without a network. A reference count of 0 afterwards
        // means the handler released the request itself.
        new EmbeddedChannel(egWebsocketHandler).writeInbound(request);
        assertEquals(0, request.refCnt());
        // A wrong secret makes start throw. close() only runs if a connection was somehow made.
        assertThrows(IOException.class, () -> LapiDeviceStub.start(WEBSOCKET_PORT, "WRONG_SECRET", unique("DEV")).close());
    }

    @Test
    void aTokenWithLessThanTenSecondsLeftIsRenewed() {
        // Each token row is replaced by one created 7195 seconds ago with a 7200-second lifetime,
        // leaving 5 seconds. That is under the ten seconds of the test name, so both services must
        // fetch a new token.
        for (String app : List.of("jm", "sn")) {
            jdbc.update("DELETE FROM weixiao_token WHERE app_name = ?", app);
            jdbc.update("INSERT INTO weixiao_token (token_type, access_token, stamp_create, expires_in, state, app_name) "
                    + "VALUES ('Bearer', 'ALMOST_EXPIRED', ?, 7200, 1, ?)", System.currentTimeMillis() - 7195000, app);
        }
        assertNotEquals("ALMOST_EXPIRED", wxQrCodeDecodeService.getAppAccessToken());
        assertNotEquals("ALMOST_EXPIRED", weixiaoSerialNumberService.getAppAccessToken());
    }

    @Test
    void aTokenAnswerWithoutTheTokenGivesNone() throws Exception {
        // With no stored token both services must ask the open API. Their base URL is pointed at
        // the campus code stub for one call.
        jdbc.update("DELETE FROM weixiao_token WHERE app_name IN ('jm', 'sn')");
        // the campus code stand-in answers the token request with its error body, {"code":40001,"message":...}
        String errors = "http://127.0.0.1:" + CAMPUS.port() + "/apps/school-api/campus-code";
        // An answer without a token gives an empty string, not null.
        assertEquals("", withField(wxQrCodeDecodeService, "openUrl", errors, wxQrCodeDecodeService::getAppAccessToken));
        assertEquals("", withField(weixiaoSerialNumberService, "openUrl", errors, weixiaoSerialNumberService::getAppAccessToken));
    }

    // Keeps only cron tasks and maps each expression to the method it runs. The merge function
    // keeps the first of two tasks sharing an expression, where toMap would otherwise throw. The
    // cast holds for tasks made from @Scheduled methods.
    private Map<String, String> schedules() {
        return scheduled.getScheduledTasks().stream().map(ScheduledTask::getTask).filter(CronTask.class::isInstance)
                .map(CronTask.class::cast).collect(Collectors.toMap(CronTask::getExpression,
                        task -> ((ScheduledMethodRunnable) task.getRunnable()).getMethod().getName(), (a, b) -> a));
    }

    @Test
    void scheduledUpload() {
        // The expression comes from the test properties, so this also shows the schedule is read
        // from eg.schedule.school-gate-upload.
        assertEquals("schoolGateRecordUpload", schedules().get("0 0 3 1 1 *"));
        String card = unique("UP");
        long now = System.currentTimeMillis();
        // Status 0 marks rows not yet uploaded. The flags -1 and 1 arrive at the stub as "1" and
        // "2", so stored flags are mapped on upload.
        jdbc.update("INSERT INTO school_gate_traffic_upload (serial_number, card_number, user_name, user_identity_type, flag, "
                + "record_stamp, status) VALUES ('GATE1', ?, '张三', '1', -1, ?, 0), ('GATE1', ?, '张三', '1', 1, ?, 0)", card, now, card, now);
        // the address comes from tb_config, else from the setting; a row left by a try points at the stand-in meanwhile
        List<String> config = jdbc.queryForList("SELECT big_data_url FROM tb_config", String.class);
        // The UPDATE has no WHERE and rewrites every row. If the table is empty nothing changes,
        // and the job uses bigdata.upload.url set above.
        jdbc.update("UPDATE tb_config SET big_data_url = ?", "http://127.0.0.1:" + BIG_DATA.port() + UPLOAD_PATH);
        try {
            // /test runs the upload and answers "123".
            assertEquals("123", rest.getForObject("/test", String.class));
        } finally {
            // The first row's value is written back to every row. Nothing is written when the
            // table was empty.
            if (!config.isEmpty()) {
                jdbc.update("UPDATE tb_config SET big_data_url = ?", config.get(0));
            }
        }
        // received() holds every upload the stub took, so it is filtered by the unique card.
        assertEquals(List.of("1", "2"), BIG_DATA.received().stream().filter(r -> r.get("userInfoId").asText().equals(card))
                .map(r -> r.get("flag").asText()).collect(Collectors.toList()));
        // Both rows must now be status 1 with an upload time at or after the insert.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM school_gate_traffic_upload WHERE card_number = ? AND status = 1 "
                + "AND upload_stamp >= ?", Integer.class, card, now));
    }

    @Test
    void scheduledVisitorSync() {
        assertEquals("weiXiaoVisitor", schedules().get("0 0 4 1 1 *"));
        // Visitor times are in seconds. The three get created_time now-3, now-2 and now-1, so
        // their order is fixed.
        long now = System.currentTimeMillis() / 1000;
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            cards.add(unique("VIS"));
            OPEN.visitors().addObject().put("visitor_name", "访客" + i).put("visitor_card_number", cards.get(i))
                    .put("created_time", now - 3 + i).put("member_name", "李老师").put("status", 0);
        }
        // three visitors, two a page; the second run finds none newer than those stored
        simpleTask.weiXiaoVisitor();
        simpleTask.weiXiaoVisitor();
        // Exactly one row per card after two runs shows the second run added no duplicates.
        for (String card : cards) {
            assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM weixiao_vistor WHERE visitor_card_number = ?", Integer.class, card));
        }
    }
}
