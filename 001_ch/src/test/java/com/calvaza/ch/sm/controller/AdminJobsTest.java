/*
 * Exercises admin registration, login, token lookup, lockout and account management over HTTP
 * against the started application. Outcomes are read from the code field of each JSON answer, not
 * the HTTP status. Each test makes its own uniquely named accounts. adminAccounts captures console
 * output to check that a changed password is never printed.
 */
package com.calvaza.ch.sm.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.calvaza.ch.JobsTestSupport;
import com.calvaza.ch.eg.websocket.EgWebsocketHandler;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Import;

/**
 * The two admin jobs over HTTP against the started application (MariaDB and Redis on this
 * machine). Other runs may share the database: every name is unique and nothing is wiped.
 * EgWebsocketHandler is imported by hand: it holds an org.junit.Test method, so the scan of a
 * test run leaves it out as a test class.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "eg.websocket.port=0")
@Import(EgWebsocketHandler.class)
@ExtendWith(OutputCaptureExtension.class)
class AdminJobsTest extends JobsTestSupport {

    /**
     * Registration accepts this password, while "weakpass" and "short" are refused, so every
     * successful step depends on it.
     */
    private static final String PASSWORD = "Gate#2024x";

    /**
     * Trace: the first registration gives 200. The same account again gives 30022, and a new name
     * with a weak password also gives 30022. Login gives a JWT whose username claim is the name,
     * plus a sessionId. getInfoAdmin gives 30001 for an empty token and 30007 for one never
     * issued. Three wrong passwords give 30003 each, and after them even the right password gives
     * 30002.
     */
    @Test
    void registerLoginAndLockOut() throws Exception {
        String name = unique("reg");
        String account = "{\"name\":\"" + name + "\",\"nickname\":\"n\",\"password\":\"" + PASSWORD + "\",\"email\":\"a@b.c\"}";
        assertEquals(200, post("/registerAdmin", account).get("code").asInt());
        assertEquals(30022, post("/registerAdmin", account).get("code").asInt());
        assertEquals(30022, post("/registerAdmin", account.replace(name, unique("reg")).replace(PASSWORD, "weakpass")).get("code").asInt());

        JsonNode login = post("/loginAdmin", "{\"username\":\"" + name + "\",\"password\":\"" + PASSWORD + "\"}");
        assertEquals(200, login.get("code").asInt());
        assertEquals(name, JWT.decode(login.get("data").get("token").asText()).getClaim("username").asString());
        assertFalse(login.get("sessionId").asText().isEmpty());

        JsonNode info = get("/getInfoAdmin?token=" + login.get("data").get("token").asText());
        assertEquals(200, info.get("code").asInt());
        assertEquals("admin", info.get("data").get("roles").get(0).asText());
        assertEquals(30001, get("/getInfoAdmin?token=").get("code").asInt());
        assertEquals(30007, get("/getInfoAdmin?token=not-issued").get("code").asInt());

        String wrong = "{\"username\":\"" + name + "\",\"password\":\"Wrong#2024x\"}";
        for (int i = 0; i < 3; i++) {
            assertEquals(30003, post("/loginAdmin", wrong).get("code").asInt());
        }
        // an account stored before passwords were salted still logs in
        String old = unique("old");
        // The password column holds a plain MD5 of the password, and login must still accept it.
        jdbc.update("INSERT INTO user_admin (name, password, state) VALUES (?, MD5(?), 1)", old, PASSWORD);
        // This login sits between the wrong tries and the locked check, so the lockout is shown to
        // apply per account.
        assertEquals(200, post("/loginAdmin", "{\"username\":\"" + old + "\",\"password\":\"" + PASSWORD + "\"}").get("code").asInt());

        // three wrong passwords lock the account for five minutes, even with the right one
        JsonNode locked = post("/loginAdmin", "{\"username\":\"" + name + "\",\"password\":\"" + PASSWORD + "\"}");
        // Read as text here, so the code is compared as "30002".
        assertEquals("30002", locked.get("code").asText());
    }

    /**
     * Trace: a duplicate name gives 30033 and a short password 30042. A page of limit 1 holds one
     * row, while total counts all accounts. Disabling sets state 0 and deleting makes the search
     * total 0.
     */
    @Test
    void adminAccounts(CapturedOutput output) throws Exception {
        String a = unique("acc");
        String b = unique("acc");
        JsonNode added = post("/addUserAdmin", "{\"name\":\"" + a + "\",\"nickname\":\"first\",\"password\":\"" + PASSWORD + "\"}");
        assertEquals(200, added.get("code").asInt());
        // The id from the add answer drives the update, disable and delete calls by id.
        long id = added.get("id").asLong();
        assertEquals(30033, post("/addUserAdmin", "{\"name\":\"" + a + "\",\"nickname\":\"x\",\"password\":\"" + PASSWORD + "\"}").get("code").asInt());
        assertEquals(30042, post("/addUserAdmin", "{\"name\":\"" + b + "\",\"nickname\":\"x\",\"password\":\"short\"}").get("code").asInt());
        assertEquals(200, post("/addUserAdmin", "{\"name\":\"" + b + "\",\"nickname\":\"second\",\"password\":\"" + PASSWORD + "\"}").get("code").asInt());
        // the same password is stored salted, so differently
        assertNotEquals(jdbc.queryForObject("SELECT password FROM user_admin WHERE name = ?", String.class, a),
                jdbc.queryForObject("SELECT password FROM user_admin WHERE name = ?", String.class, b));

        assertTrue(get("/getUserAdminList").get("data").findValuesAsText("name").contains(a));
        JsonNode page = get("/getUserAdminPageList?page=1&limit=1");
        assertEquals(1, page.get("data").size());
        assertTrue(page.get("total").asLong() >= 2);

        assertEquals(200, post("/updateUserAdmin", "{\"id\":" + id + ",\"nickname\":\"renamed\"}").get("code").asInt());
        JsonNode found = get("/searchUserAdminByName?name=" + a);
        assertEquals(1, found.get("total").asInt());
        assertEquals("renamed", found.get("data").get(0).get("nickname").asText());
        assertEquals(1, found.get("data").get(0).get("state").asInt());
        // a new password logs in and is printed nowhere
        assertEquals(200, post("/updateUserAdmin", "{\"id\":" + id + ",\"password\":\"Newer#2024x\"}").get("code").asInt());
        assertEquals(200, post("/loginAdmin", "{\"username\":\"" + a + "\",\"password\":\"Newer#2024x\"}").get("code").asInt());
        // getAll holds both standard output and error captured during this test.
        assertFalse(output.getAll().contains("Newer#2024x"));

        assertEquals(200, get("/disableUserAdminById?id=" + id).get("code").asInt());
        assertEquals(0, get("/searchUserAdminByName?name=" + a).get("data").get(0).get("state").asInt());
        assertEquals(200, get("/disableUserAdminByName?name=" + b).get("code").asInt());
        assertEquals(0, get("/searchUserAdminByName?name=" + b).get("data").get(0).get("state").asInt());

        // Here the id is sent as a JSON string, while updateUserAdmin gets it as a number.
        assertEquals(200, post("/deleteUserAdminById", "{\"id\":\"" + id + "\"}").get("code").asInt());
        assertEquals(0, get("/searchUserAdminByName?name=" + a).get("total").asInt());
        assertEquals(200, get("/deleteUserAdminByName?name=" + b).get("code").asInt());
        assertEquals(0, get("/searchUserAdminByName?name=" + b).get("total").asInt());
    }
}
