/*
 * Seeds gate and school-bus records through records(), then calls the running application's HTTP
 * endpoints through the get and rest helpers from JobsTestSupport and checks totals, row fields
 * and row order. Excel replies are read back with column(), and expected time cells are built with
 * time(), so the checks are on worksheet contents rather than raw bytes. The tests that need rows
 * insert their own, so no test depends on another's data or on run order. The image test compares
 * replies with files in the module's source tree, and the route test checks only status, content
 * type and page title.
 */
package com.calvaza.ch.sm.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvaza.ch.JobsTestSupport;
import com.calvaza.ch.eg.websocket.EgWebsocketHandler;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Traffic records, school-bus records, their Excel exports, the images and the pages, over HTTP
 * against the started application. Rows are inserted with plain JDBC under a unique suffix, and
 * every assertion is on that suffix: other runs may share the database and nothing is wiped.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "eg.websocket.port=0")
@Import(EgWebsocketHandler.class)
class RecordJobsTest extends JobsTestSupport {

    /**
     * Base timestamp in epoch milliseconds; records() places its four records at T0 plus 0,
     * 100000, 200000 and 300000 ms, so a window such as T0 to T0 + 1000 holds exactly the first.
     */
    private static final long T0 = 1700000000000L;

    /**
     * JUnit Jupiter creates one instance per test method by default, so each test gets its own
     * eight-character suffix and a filter on it sees only that test's rows.
     */
    private final String s = UUID.randomUUID().toString().substring(0, 8);

    /** A gate and a school bus (its name starts with 校车), one group, one identity type and three records. */
    private long[] records() {
        // The returned ids become id_device of the records; the gate's name starts with 东门 so the
        // deviceName filters on 东门 match it.
        long gate = insert("INSERT INTO device_entrance_guard(serial_number, name, status) VALUES (?, ?, 1)", "SN" + s, "东门" + s);
        long bus = insert("INSERT INTO device_entrance_guard(serial_number, name, status) VALUES (?, ?, 1)", "BUS" + s, "校车" + s);
        long group = insert("INSERT INTO `group`(name, status) VALUES (?, 1)", "计科" + s);
        // Ranges from 100000 to about 1000100000, below Integer.MAX_VALUE, so runs sharing the
        // database are unlikely to pick the same id; records hold it as a string.
        int identity = 100000 + (int) (Math.random() * 1000000000);
        jdbc.update("INSERT INTO identity_type(id, name) VALUES (?, ?)", identity, "学生" + s);
        // Only card C gets a user row; D and E have records with no matching user.
        jdbc.update("INSERT INTO `user`(card_number, name, nj, state) VALUES (?, ?, ?, 1)", "C" + s, "张三" + s, "nj" + s);
        String record = "INSERT INTO traffic_record(id_device, id_group, card_number, user_name, identity_type, stamp_record, state, message, profession, classname)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // In time order: gate C state 1, gate D state 0, bus C state 1, bus E state 0, so the gate
        // has two records and C holds the only state 1 bus record.
        jdbc.update(record, gate, group, "C" + s, "张三" + s, "" + identity, T0, 1, "通过", "软件" + s, "一班" + s);
        jdbc.update(record, gate, group, "D" + s, "李四" + s, "" + identity, T0 + 100000, 0, "拒绝", "网络" + s, "二班" + s);
        jdbc.update(record, bus, group, "C" + s, "张三" + s, "" + identity, T0 + 200000, 1, "乘车", "软件" + s, "一班" + s);
        jdbc.update(record, bus, group, "E" + s, "王五" + s, "" + identity, T0 + 300000, 0, "乘车", "软件" + s, "一班" + s);
        return new long[] {gate, bus};
    }

    /**
     * Reads the first sheet and returns one column from every row, header included, so a header
     * and two records give three cells.
     */
    private static List<String> column(byte[] xls, int col) throws Exception {
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(xls)).getSheet(0);
        List<String> cells = new ArrayList<>();
        for (int row = 0; row < sheet.getRows(); row++) {
            cells.add(sheet.getCell(col, row).getContents());
        }
        return cells;
    }

    /**
     * Formats in the JVM's default time zone; SpringBootTest runs the application in this same
     * JVM.
     */
    private static String time(long stamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(stamp));
    }

    @Test
    void trafficRecordsCountPageAndFilteredPage() throws Exception {
        long gate = records()[0];
        // The gate holds C and D, so its count is 2; the bus records are not counted.
        assertEquals(2, get("/getTrafficRecordCountById?deviceId=" + gate).get("total").asLong());
        // Without deviceId the reply carries code 30600 instead of a total.
        assertEquals(30600, get("/getTrafficRecordCountById").get("code").asInt());

        JsonNode page = get("/getTrafficRecordViewPageList?page=1&limit=1");
        assertEquals(1, page.get("data").size());
        // At least 4 rather than exactly 4, because other runs may share the table.
        assertTrue(page.get("total").asLong() >= 4);

        JsonNode all = get("/getTrafficRecordViewPageListByParams?page=1&limit=10&cardNumber=C" + s + "&deviceName=东门&groupName=" + s
                + "&identityName=学生" + s + "&time1=" + T0 + "&time2=" + (T0 + 1000) + "&userName=张三&profession=软件&nj=nj" + s + "&className=一班");
        // Of C's two records only the gate one at T0 lies in T0 to T0 + 1000 at 东门, so the total
        // is 1.
        assertEquals(1, all.get("total").asInt());
        JsonNode row = all.get("data").get(0);
        assertEquals("东门" + s, row.get("deviceName").asText());
        assertEquals("计科" + s, row.get("groupName").asText());
        assertEquals("学生" + s, row.get("identityName").asText());
        assertEquals(T0, row.get("time").asLong());
        // key is a whole card number or user name; time1 alone is a lower bound
        JsonNode byKey = get("/getTrafficRecordViewPageListByParams?page=1&limit=10&key=李四" + s);
        assertEquals("D" + s, byKey.get("data").get(0).get("cardNumber").asText());
        assertEquals(1, byKey.get("total").asInt());
        // With only time1 = T0 + 1, the T0 record drops and the three later ones of this group
        // remain.
        assertEquals(3, get("/getTrafficRecordViewPageListByParams?page=1&limit=10&groupName=" + s + "&time1=" + (T0 + 1)).get("total").asInt());
    }

    @Test
    void trafficRecordsExportToExcelAndDownload() throws Exception {
        records();
        // a second holder of card C repeats none of its records
        jdbc.update("INSERT INTO `user`(card_number, name, nj, state) VALUES (?, ?, ?, 1)", "C" + s, "张三二" + s, "nj" + s);
        // C still counts 2 records, gate and bus, although two users now hold the card.
        assertEquals(2, get("/getTrafficRecordViewPageListByParams?page=1&limit=10&cardNumber=C" + s).get("total").asInt());
        // The bare suffix matches C and D in part; the 东门 device filter drops the bus records,
        // leaving D and C.
        JsonNode reply = get("/getTrafficRecordListByParamsToExcel?cardNumber=" + s + "&deviceName=东门" + s);
        assertEquals(200, reply.get("code").asInt());
        assertTrue(reply.get("downurl").asText().startsWith("/download/通行信息Report"));
        // an export with another filter overwrites none of it
        assertEquals(200, get("/getTrafficRecordListByParamsToExcel?cardNumber=C" + s).get("code").asInt());
        // The first export is downloaded only after the second was made, so this shows the second
        // did not replace it.
        byte[] xls = rest.getForObject(reply.get("downurl").asText(), byte[].class);
        // newest first
        assertEquals(List.of("卡号", "D" + s, "C" + s), column(xls, 0));
        // Column 7 is the pass time; D at T0 + 100000 comes before C at T0.
        assertEquals(List.of("通行时间", time(T0 + 100000), time(T0)), column(xls, 7));
    }

    @Test
    void schoolBusRecordsListFilteredListAndPage() throws Exception {
        records();
        // the plain list keeps every state, the filtered ones only state 1
        JsonNode all = get("/getSchoolCarRecords");
        assertTrue(all.get("data").findValuesAsText("cardNumber").containsAll(List.of("C" + s, "E" + s)));
        // D passed the gate, not the bus, so it is absent; E appears although its state is 0.
        assertFalse(all.get("data").findValuesAsText("cardNumber").contains("D" + s));

        JsonNode filtered = get("/getSchoolCarRecordsByParams?cardNumber=" + s + "&time1=" + T0);
        // Of C and E on the bus only C has state 1, so the total is 1.
        assertEquals(1, filtered.get("total").asInt());
        JsonNode row = filtered.get("data").get(0);
        assertEquals("张三" + s, row.get("userName").asText());
        assertEquals("软件" + s, row.get("profession").asText());
        assertEquals("一班" + s, row.get("classname").asText());
        assertEquals(T0 + 200000, row.get("timestamp").asLong());
        // C's bus record is at T0 + 200000, outside T0 to T0 + 1000, so nothing remains.
        assertEquals(0, get("/getSchoolCarRecordsByParams?cardNumber=" + s + "&time1=" + T0 + "&time2=" + (T0 + 1000)).get("total").asInt());

        JsonNode page = get("/getSchoolCarRecordsPageListByParams?page=1&limit=1&cardNumber=" + s);
        // With limit 1 the total still counts every match, here one.
        assertEquals(1, page.get("total").asInt());
        assertEquals("C" + s, page.get("data").get(0).get("cardNumber").asText());
    }

    @Test
    void schoolBusRecordsDownloadAllAndFiltered() throws Exception {
        records();
        ResponseEntity<byte[]> all = rest.getForEntity("/getSchoolCarRecordsExcel", byte[].class);
        assertTrue(all.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION).endsWith(".xls"));
        // Column 1 holds card numbers; the unfiltered export keeps E with state 0.
        assertTrue(column(all.getBody(), 1).containsAll(List.of("卡号", "C" + s, "E" + s)));

        byte[] filtered = rest.getForObject("/getSchoolCarRecordsExcelByParams?cardNumber=" + s, byte[].class);
        // Only the header and C's row remain, so state 0 E is left out; column 0 here is the name.
        assertEquals(List.of("姓名", "张三" + s), column(filtered, 0));
        assertEquals(List.of("乘车时间", time(T0 + 200000)), column(filtered, 4));
    }

    @Test
    void imagesAsBase64() throws Exception {
        Base64.Encoder b64 = Base64.getEncoder();
        // Paths are relative to the working directory, which must be the module root for these
        // files to be found.
        String map = b64.encodeToString(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/images/map.png")));
        String weichat = b64.encodeToString(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/images/weichat.jpg")));
        assertEquals(map, get("/getSchoolMap").get("map").asText());
        assertEquals(weichat, get("/getWeichat").get("weichat").asText());
        JsonNode both = get("/getSchoolMapAndWeichat");
        assertEquals(map, both.get("map").asText());
        assertEquals(weichat, both.get("weichat").asText());
        // the build points sm.utility.image-path at this file
        byte[] image = Files.readAllBytes(Paths.get("src/test/resources/21110106102108.jpg"));
        // Compares the decoded bytes with the file instead of comparing base64 text.
        assertArrayEquals(image, Base64.getDecoder().decode(get("/utilityImageTobase64").get("base64").asText()));
    }

    @Test
    void routePagesRender() {
        // Each pair is the request path and the expected page title; the last two pairs have a
        // title that differs from the path.
        String[][] routes = {{"idReaderCamera", "idReaderCamera"}, {"faceVerify_old", "faceVerify_old"}, {"camera2image", "camera2image"},
                {"getImages", "getImage"}, {"verifyImageWithIDNumber", "verifyImageWithIDNumber"}, {"uploadImageWithCardNumber", "verifyImageWithCardNumber"}};
        for (String[] route : routes) {
            ResponseEntity<String> page = rest.getForEntity("/" + route[0], String.class);
            // The route is passed as the message so a failure names it.
            assertEquals(200, page.getStatusCodeValue(), route[0]);
            assertTrue(page.getHeaders().getContentType().isCompatibleWith(MediaType.TEXT_HTML), route[0]);
            assertTrue(page.getBody().contains("<title>" + route[1] + "</title>"), route[0]);
        }
    }
}
