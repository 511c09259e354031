/*
 * Drives the sm management endpoints for devices, groups and users, their group and identity
 * bindings, and the pass checks that combine them, over HTTP against the running application.
 * Helpers add a row through the API and then find its id by filtering a paged list on the unique
 * value. Every test therefore works only on rows carrying this instance's tag. Results are read
 * from the code field, while pass checks compare the raw answer text. One test makes the link step
 * inside DeviceGroupService fail to check that the device insert is rolled back.
 */
package com.calvaza.ch.sm.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvaza.ch.JobsTestSupport;
import com.calvaza.ch.eg.websocket.EgWebsocketHandler;
import com.calvaza.ch.sm.mapper.DeviceGroupMapper;
import com.calvaza.ch.sm.service.DeviceGroupService;
import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The management jobs of sm over HTTP against the started application: devices, groups, users,
 * their bindings and the pass checks. The database is shared with other runs: every name is
 * unique and nothing is wiped.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "eg.websocket.port=0")
@Import(EgWebsocketHandler.class)
class ManagementJobsTest extends JobsTestSupport {

    /**
     * Its mapper field is swapped in devicesWithGroups.
     */
    @Autowired
    private DeviceGroupService deviceGroupService;

    /**
     * JUnit makes a new instance per test method by default, so each test gets its own tag. The
     * list filters match by containment: serialNumber=tag finds both SA and SB devices.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);

    /** A POST whose parameters are in the query string (getDeviceGroupById takes POST only). */
    private JsonNode postParams(String path) throws Exception {
        // The body is null, and all parameters travel in the URL.
        return mapper.readTree(rest.postForObject(path, null, String.class));
    }

    private int code(JsonNode reply) {
        return reply.get("code").asInt();
    }

    /** The rows of a paged list that hold field = value, looked for over the whole list. */
    private List<JsonNode> findInPages(String path, String field, long value) throws Exception {
        // The first page of one row only supplies total. A second page of that size then returns
        // every row at once. At least one row must exist, which the assertion checks.
        JsonNode first = get(path + "?page=1&limit=1");
        assertEquals(1, first.get("data").size());
        List<JsonNode> found = new ArrayList<>();
        get(path + "?page=1&limit=" + first.get("total").asLong()).get("data").forEach(row -> {
            if (row.get(field).asLong() == value) {
                found.add(row);
            }
        });
        return found;
    }

    /** The values of one field in a list of rows, sorted: the lists have no order of their own. */
    private List<String> texts(JsonNode rows, String field) {
        // findValuesAsText collects the field at any depth. The values are sorted so list equality
        // ignores the endpoint's order.
        return rows.findValuesAsText(field).stream().sorted().toList();
    }

    private JsonNode devices(String filter) throws Exception {
        // Ten is enough, since each filter value carries the tag and matches only this test's
        // rows.
        return get("/getDevicePageListByParams?page=1&limit=10&" + filter).get("data");
    }

    private long addDevice(String serial) throws Exception {
        assertEquals(200, code(post("/addDevice", "{\"name\":\"gate " + serial + "\",\"serialNumber\":\"" + serial
                + "\",\"manufacturer\":\"acme\",\"ipAddress\":\"10.0.0.7\",\"model\":\"m1\",\"status\":\"1\"}")));
        // The first match is taken, so the serial must be unique, which the tag ensures.
        return devices("serialNumber=" + serial).get(0).get("id").asLong();
    }

    private JsonNode groups(String filter) throws Exception {
        return get("/getGroupPageListByParams?page=1&limit=10&" + filter).get("data");
    }

    private long addGroup(String name) throws Exception {
        assertEquals(200, code(post("/addGroup", "{\"name\":\"" + name
                + "\",\"address\":\"north\",\"comment\":\"c\",\"gender\":\"any\",\"status\":\"1\",\"type\":\"1\"}")));
        return groups("name=" + name).get(0).get("id").asLong();
    }

    private JsonNode users(String filter) throws Exception {
        return get("/getUserPageListByParams?page=1&limit=10&" + filter).get("data");
    }

    private long addUser(String card) throws Exception {
        assertEquals(200, code(post("/addUser", "{\"name\":\"n" + card + "\",\"cardNumber\":\"" + card
                + "\",\"college\":\"arts" + card + "\",\"professor\":\"music\",\"className\":\"m1\",\"type\":\"1\"}")));
        return users("cardNumber=" + card).get(0).get("id").asLong();
    }

    private int bind(String path, long id, String key, long... ids) throws Exception {
        // Arrays.toString gives "[1, 3]", which is also a valid JSON array.
        return code(post(path, "{\"id\":" + id + ",\"" + key + "\":" + Arrays.toString(ids) + "}"));
    }

    @Test
    void devices() throws Exception {
        // Trace: two devices share the manufacturer and tag. Both are disabled to status 0, then
        // both are deleted by id and by serial.
        long id = addDevice("SA" + tag);
        addDevice("SB" + tag);
        assertEquals(2, devices("manufacturer=acme&serialNumber=" + tag).size());
        assertTrue(get("/getDeviceList").get("data").size() >= 2);
        JsonNode page = get("/getDevicePageList?page=1&limit=1");
        assertEquals(1, page.get("data").size());
        assertTrue(page.get("total").asLong() >= 2);

        // stamp_create is set to 1 so that a kept creation time can be told apart from a new one.
        jdbc.update("update device_entrance_guard set stamp_create = 1 where id = ?", id);
        assertEquals(200, code(post("/updateDevice", "{\"id\":\"" + id + "\",\"name\":\"main\",\"status\":\"1\"}")));
        assertEquals("main", devices("serialNumber=SA" + tag).get(0).get("name").asText());
        // an update keeps the creation time
        assertEquals(1L, jdbc.queryForObject("select stamp_create from device_entrance_guard where id = ?", Long.class, id));
        // an update without status is refused
        assertEquals(30053, code(post("/updateDevice", "{\"id\":\"" + id + "\",\"name\":\"other\"}")));

        assertEquals(200, code(get("/disableDeviceBySerial?serialNumber=SB" + tag)));
        assertEquals(200, code(get("/disableDeviceById?id=" + id)));
        assertEquals(2, devices("status=0&serialNumber=" + tag).size());

        // A delete without an id gives 30044.
        assertEquals(30044, code(get("/deleteDeviceById")));
        assertEquals(200, code(get("/deleteDeviceById?id=" + id)));
        assertEquals(200, code(get("/deleteDeviceBySerial?serialNumber=SB" + tag)));
        assertEquals(0, devices("serialNumber=" + tag).size());
    }

    @Test
    void devicesWithGroups() throws Exception {
        long first = addGroup("dg1" + tag);
        long second = addGroup("dg2" + tag);
        String add = "{\"serialNumber\":\"SG" + tag + "\",\"deviceName\":\"west\"";
        // a missing group id is a missing field, not a malformed one
        assertEquals(30100, code(post("/addDeviceWithGroupId", add + "}")));
        assertEquals(200, code(post("/addDeviceWithGroupId", add + ",\"groupId\":\"" + first + "\"}")));
        long id = devices("serialNumber=SG" + tag).get(0).get("id").asLong();
        JsonNode linked = postParams("/getDeviceGroupById?deviceId=" + id);
        assertEquals(List.of("dg1" + tag), texts(linked.get("data"), "groupName"));

        // Binding adds to the existing links, so both groups show. Unbinding the first leaves only
        // the second, compared as text through String.valueOf.
        assertEquals(200, bind("/bindDeviceWithGroupIds", id, "groups", second));
        List<JsonNode> rows = findInPages("/getDeviceGroupPageList", "idDevice", id);
        assertEquals(List.of("dg1" + tag, "dg2" + tag), texts(rows.get(0).get("groupIds"), "groupName"));
        assertEquals(200, bind("/unbindDeviceWithGroupIds", id, "groups", first));
        assertEquals(List.of(String.valueOf(second)), texts(postParams("/getDeviceGroupById?deviceId=" + id).get("data"), "idGroup"));

        // the device and its group go in one transaction: when the link fails, no device is left
        Object service = AopTestUtils.getTargetObject(deviceGroupService);
        Object links = ReflectionTestUtils.getField(service, "deviceGroupMapper");
        // The proxy throws on every mapper method, so the link step fails after the device insert.
        ReflectionTestUtils.setField(service, "deviceGroupMapper", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DeviceGroupMapper.class}, (proxy, method, args) -> {
                    throw new IllegalStateException("link refused");
                }));
        try {
            assertEquals(30103, code(post("/addDeviceWithGroupId", "{\"serialNumber\":\"SF" + tag
                    + "\",\"deviceName\":\"lost\",\"groupId\":\"" + first + "\"}")));
        } finally {
            // Restored in finally, so later tests in the shared context get the real mapper back.
            ReflectionTestUtils.setField(service, "deviceGroupMapper", links);
        }
        // No SF device is left, so the device insert was rolled back with the failed link.
        assertEquals(0, devices("serialNumber=SF" + tag).size());
    }

    @Test
    void deviceIdentities() throws Exception {
        long id = addDevice("SI" + tag);
        // A bind without a device id gives 30105.
        assertEquals(30105, code(post("/bindDeviceWithIdentityIds", "{\"identities\":[1]}")));
        assertEquals(200, bind("/bindDeviceWithIdentityIds", id, "identities", 1, 3));
        JsonNode rows = get("/getDeviceIdentityById?deviceId=" + id).get("data");
        assertEquals(List.of("1", "3"), texts(rows, "idIdentityType"));
        assertEquals(200, bind("/unbindDeviceWithIdentityIds", id, "identities", 1));
        List<JsonNode> page = findInPages("/getDeviceIdentityPageList", "idDevice", id);
        assertEquals(List.of("3"), texts(page.get(0).get("identityIds"), "idIdentityType"));
    }

    @Test
    void groups() throws Exception {
        long id = addGroup("ga" + tag);
        addGroup("gb" + tag);
        // status and type are numbers that an add needs
        assertEquals(30079, code(post("/addGroup", "{\"name\":\"gc" + tag + "\"}")));
        assertEquals(2, groups("type=1&name=" + tag).size());
        assertTrue(texts(get("/getGroupList").get("data"), "name").contains("ga" + tag));
        assertEquals(1, get("/getGroupPageList?page=1&limit=1").get("data").size());

        String update = "{\"id\":\"" + id + "\",\"name\":\"ga" + tag + "\",\"address\":\"east\",\"type\":\"2\"";
        // An update without status gives 30075. The next update adds status and also changes type
        // to 2, which the type=2 filter then finds.
        assertEquals(30075, code(post("/updateGroup", update + "}")));
        assertEquals(200, code(post("/updateGroup", update + ",\"status\":\"1\"}")));
        assertEquals("east", groups("type=2&name=ga" + tag).get(0).get("address").asText());

        long user = addUser("GU" + tag);
        bind("/bindUserWithGroupIds", user, "groups", id);
        assertEquals(List.of("GU" + tag), texts(get("/getUserByGroupId?idGroup=" + id).get("data"), "cardNumber"));
        // A lookup without idGroup gives 30072.
        assertEquals(30072, code(get("/getUserByGroupId")));

        assertEquals(200, code(get("/disableGroupById?id=" + id)));
        assertEquals(200, code(get("/disableGroupByName?name=gb" + tag)));
        assertEquals(2, groups("status=0&name=" + tag).size());
        assertEquals(200, code(get("/deleteGroupById?id=" + id)));
        assertEquals(200, code(get("/deleteGroupByName?name=gb" + tag)));
        assertEquals(0, groups("name=" + tag).size());
    }

    @Test
    void users() throws Exception {
        long id = addUser("UA" + tag);
        addUser("UB" + tag);
        // Both users match type 1 and state 1 before the update changes UA to type 2.
        assertEquals(2, users("type=1&state=1&cardNumber=" + tag).size());
        assertEquals(200, code(post("/updateUser", "{\"id\":\"" + id + "\",\"professor\":\"piano\",\"type\":\"2\"}")));
        // the key is a whole name or card number
        JsonNode found = get("/getUserPageList?page=1&limit=10&key=UA" + tag).get("data");
        assertEquals("piano", found.get(0).get("professor").asText());
        assertEquals(1, found.size());
        // college=tag matches both "arts" colleges by containment, and professor=piano narrows
        // them to one.
        assertEquals(1, get("/getUserPageList?page=1&limit=10&professor=piano&college=" + tag).get("total").asInt());

        // the "G" list holds only the users in a group
        assertEquals(0, get("/getUserGPageList?page=1&limit=10&key=UA" + tag).get("total").asInt());
        bind("/bindUserWithGroupIds", id, "groups", addGroup("ug" + tag));
        // After UA joins a group, the college filter finds one user, since UB is in no group.
        assertEquals(1, get("/getUserGPageList?page=1&limit=10&college=" + tag).get("total").asInt());

        // Going by the values found: name=1 lists colleges, name=3 lists professors, and name=5
        // gives 30406.
        assertTrue(texts(get("/getChooseList?name=1").get("data"), "name").contains("artsUB" + tag));
        assertTrue(texts(get("/getChooseList?name=3").get("data"), "name").contains("piano"));
        assertEquals(30406, code(get("/getChooseList?name=5")));

        // A delete without an id gives 30402. Afterwards one of the two users is left.
        assertEquals(30402, code(get("/deleteUserById")));
        assertEquals(200, code(get("/deleteUserById?id=" + id)));
        assertEquals(1, users("cardNumber=" + tag).size());
    }

    @Test
    void usersWithGroups() throws Exception {
        long id = addUser("UG" + tag);
        long first = addGroup("ug1" + tag);
        long second = addGroup("ug2" + tag);
        // A bind with no groups key gives 30105, the same code as a device bind without an id.
        assertEquals(30105, code(post("/bindUserWithGroupIds", "{\"id\":" + id + "}")));
        assertEquals(200, bind("/bindUserWithGroupIds", id, "groups", first, second));
        assertEquals(List.of("ug1" + tag, "ug2" + tag), texts(get("/getUserGroupById?userId=" + id).get("data"), "groupName"));
        assertEquals(200, bind("/unbindUserWithGroupIds", id, "groups", first));
        List<JsonNode> rows = findInPages("/getUserGroupPageList", "idUser", id);
        assertEquals("UG" + tag, rows.get(0).get("cardNumber").asText());
        assertEquals(List.of("ug2" + tag), texts(rows.get(0).get("groupIds"), "groupName"));
    }

    @Test
    void passChecks() throws Exception {
        long device = addDevice("SP" + tag);
        long other = addDevice("SQ" + tag);
        long group = addGroup("pg" + tag);
        long user = addUser("PA" + tag);
        long stranger = addUser("PB" + tag);
        jdbc.update("update `user` set id_num = ? where id = ?", "ID" + tag, user);
        bind("/bindUserWithGroupIds", user, "groups", group);
        bind("/bindDeviceWithGroupIds", device, "groups", group);

        // Answers are compared as exact strings, so field order and spacing are part of the check.
        String yes = "{\"result\":\"success\",\"error\":\"\"}";
        String no = "{\"error\":\"no user device pair.\"}";
        // Trace: user and device share the group, so they pass. The stranger is in no group, and
        // the other device is in no group, so both are refused.
        assertEquals(yes, rest.getForObject("/canUserPassDeviceByIDs?userId=" + user + "&deviceId=" + device, String.class));
        assertEquals(no, rest.getForObject("/canUserPassDeviceByIDs?userId=" + stranger + "&deviceId=" + device, String.class));
        assertEquals(no, rest.getForObject("/canUserPassDeviceByIDs?userId=" + user + "&deviceId=" + other, String.class));
        // The same pair is checked by id_num and serial, then by card and serial. A missing
        // deviceSerial gives "parameter is null.".
        assertEquals(yes, rest.getForObject("/canUserPassDeviceByIdAndSerial?idNum=ID" + tag + "&deviceSerial=SP" + tag, String.class));
        assertEquals(no, rest.getForObject("/canUserPassDeviceByIdAndSerial?idNum=ID" + tag + "&deviceSerial=SQ" + tag, String.class));
        assertEquals(yes, rest.getForObject("/canUserPassDeviceBySerialAndCardnum?cardNum=PA" + tag + "&deviceSerial=SP" + tag, String.class));
        assertEquals(no, rest.getForObject("/canUserPassDeviceBySerialAndCardnum?cardNum=PB" + tag + "&deviceSerial=SP" + tag, String.class));
        assertEquals("{\"error\":\"parameter is null.\"}", rest.getForObject("/canUserPassDeviceBySerialAndCardnum?cardNum=PA" + tag, String.class));
    }

    /**
     * Deleting a user, a device or the group each ends the pass. After the group goes, the user
     * and device still exist but share no group, so all three kinds of check refuse.
     */
    @Test
    void noPassOnceTheUserTheGroupOrTheDeviceIsGone() throws Exception {
        long device = addDevice("SR" + tag);
        long gone = addDevice("SS" + tag);
        long group = addGroup("rg" + tag);
        long user = addUser("RA" + tag);
        long left = addUser("RB" + tag);
        jdbc.update("update `user` set id_num = ? where id = ?", "IR" + tag, user);
        bind("/bindUserWithGroupIds", user, "groups", group);
        bind("/bindUserWithGroupIds", left, "groups", group);
        bind("/bindDeviceWithGroupIds", device, "groups", group);
        bind("/bindDeviceWithGroupIds", gone, "groups", group);

        String no = "{\"error\":\"no user device pair.\"}";
        assertEquals(200, code(get("/deleteUserById?id=" + left)));
        assertEquals(no, rest.getForObject("/canUserPassDeviceByIDs?userId=" + left + "&deviceId=" + device, String.class));
        assertEquals(200, code(get("/deleteDeviceById?id=" + gone)));
        assertEquals(no, rest.getForObject("/canUserPassDeviceByIDs?userId=" + user + "&deviceId=" + gone, String.class));
        assertEquals(200, code(get("/deleteGroupByName?name=rg" + tag)));
        assertEquals(no, rest.getForObject("/canUserPassDeviceByIDs?userId=" + user + "&deviceId=" + device, String.class));
        assertEquals(no, rest.getForObject("/canUserPassDeviceByIdAndSerial?idNum=IR" + tag + "&deviceSerial=SR" + tag, String.class));
        assertEquals(no, rest.getForObject("/canUserPassDeviceBySerialAndCardnum?cardNum=RA" + tag + "&deviceSerial=SR" + tag, String.class));
    }
}
