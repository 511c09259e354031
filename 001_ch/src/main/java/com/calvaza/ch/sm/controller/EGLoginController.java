/*
 * Handles administrator sign-in, token-based profile lookup and administrator registration, each
 * endpoint returning its JSON reply as a string with a numeric code. loginAdmin checks a
 * per-username failure count kept in Redis_map, verifies the password against the single active
 * admin row, closes that admin's open sessions, inserts a fresh one and returns a JWT signed with
 * the stored password hash along with the new session id. getInfoAdmin accepts that token only if
 * it verifies against the same stored hash, so both methods must keep reading the same password
 * column. registerAdmin enforces the password policy, salts and hashes the password and inserts
 * the row with state 1, the state the other two methods filter on.
 */
package com.calvaza.ch.sm.controller;

import com.auth0.jwt.JWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvaza.ch.sm.mapper.UserAdminMapper;
import com.calvaza.ch.sm.mapper.UserSessionMapper;
import com.calvaza.ch.sm.po.UserAdmin;
import com.calvaza.ch.sm.po.UserAdminExample;
import com.calvaza.ch.sm.po.UserSession;
import com.calvaza.ch.sm.po.UserSessionExample;
import com.calvaza.ch.sm.po.custom.AdminInfo;
import com.calvaza.ch.sm.po.custom.LoginToken;
import com.calvaza.ch.sm.po.custom.ResultGetAdminInfo;
import com.calvaza.ch.sm.po.custom.ResultLogin;
import com.calvaza.ch.sm.po.util.Redis_map;
import com.calvaza.ch.sm.utilities.JwtUtil;
import com.calvaza.ch.sm.utilities.PwdDefind;
import com.calvaza.ch.sm.utilities.SimpleCryptUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EGLoginController {

    /**
     * Admin table access; all three endpoints query it by name.
     */
    @Resource
    private UserAdminMapper userAdminMapper;
    /**
     * Session rows; only loginAdmin writes them, first closing old sessions, then adding one.
     */
    @Resource
    private UserSessionMapper userSessionMapper;

    /**
     * 管理员登入接口
     *
     * @param request HTTP会话
     * @return 返回{@link String} json
     */
    @RequestMapping("/loginAdmin")
    @ResponseBody
    public String loginAdmin(HttpServletRequest request, @RequestBody String params) {
        System.out.println("loginAdmin");
        JSONObject jsonObject = new JSONObject();

        String username;//用户名
        String password;//用户密码

        String json = null;

        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode jsonNode = null;
        try {
            // Malformed JSON throws, and a null tree is turned into an exception, so both cases
            // end in the same 30000 reply.
            jsonNode = objectMapper.readTree(params);
            if (jsonNode == null) {
                throw new Exception("json node is null.");
            }
        } catch (Exception e) {
            return "{\"code\":30000," +
                    "\"result\":\"failed\", " +
                    "\"error\":\"params analysis failed.\"}";
        }
        username = jsonNode.get("username").asText();
        password = jsonNode.get("password").asText();
        if (username == null || username.equals("") ||
                password == null || password.equals("")) {
            return "{\"code\":30001," +
                    "\"result\":\"failed\", " +
                    "\"error\":\"params are null.\"}";
        }

        //检查登入失败次数
        Object errlogin = Redis_map.map.get(username + "l");
        System.out.println(errlogin);
        // The key username + "l" holds the failure count, written as a string by the catch block
        // below. Once it reaches 3, the request is refused before any database lookup, even with
        // the right password, until the key expires. Example: three wrong passwords store "1",
        // "2", "3", so the fourth attempt gets 30002.
        if (errlogin != null && Long.parseLong(String.valueOf(errlogin)) >= 3) {
            // Here code is put as the string "30002", while the literal replies carry their codes
            // as numbers.
            jsonObject.put("code", "30002");
            jsonObject.put("result", "failed");
            jsonObject.put("error", "密码输错超3次，请5分钟后再试");
            return jsonObject.toString();
        }

        System.out.println("EGLoginController: loginAdmin:");
        System.out.println("    > username = " + username);

        //进行连接数据库操作，获取管理员id, 校验密码;
        UserAdminExample userAdminExample = new UserAdminExample();
        // Only rows with state 1 count, so a disabled admin fails exactly like a wrong password.
        userAdminExample.createCriteria().andNameEqualTo(username).andStateEqualTo(1);
        List<UserAdmin> userAdmins = null;
        try {
            userAdmins = userAdminMapper.selectByExample(userAdminExample);
            // A missing name, more than one row with that name and a hash mismatch all go to the
            // same catch, so all three give the 30003 reply and raise the same failure count.
            if (userAdmins == null || userAdmins.size() != 1
                    || !SimpleCryptUtility.passwordMatches(password, userAdmins.get(0).getPassword())) {
                throw new Exception("wrong user number");
            }
        } catch (Exception e) {
            //登入计数加一
            long ret = Redis_map.map.increment(username);
            //失效时间设为5min
            Redis_map.map.expire(username, 300);
            // The running count from increment on key username is kept 300 seconds from the latest
            // failure. It is copied as a string to username + "l" with the same lifetime, which is
            // the key the check above reads. A successful login touches neither key, so the count
            // lapses only by expiry.
            Redis_map.map.setBySeconds(username + "l", 5 * 60, String.valueOf(ret));
            json = "{\"code\":30003," +
                    "\"result\":\"failed\", " +
                    "\"error\":\"用户名或密码不正确.\"}";
            return json;
        }

        //使现有的sessionId无效
        UserSessionExample userSessionExample = new UserSessionExample();
        // Every session of this admin still marked true is set to false before the new one is
        // inserted, so each login closes the sessions opened by earlier logins.
        userSessionExample.createCriteria().andIdUserEqualTo(userAdmins.get(0).getId()).andStateEqualTo(true);
        try {
            UserSession userSession = new UserSession();
            userSession.setState(false);
            // A selective update writes only the template's non-null fields, so only state changes
            // on the matched rows.
            userSessionMapper.updateByExampleSelective(userSession, userSessionExample);
        } catch (Exception e) {
            json = "{\"code\":30004," +
                    "\"result\":\"failed\", " +
                    "\"error\":\"数据库工作异常.\"}";
            return json;
        }

        /*会话主键设置*/
        //获取时间
        Long stamp_create = System.currentTimeMillis();
        //会话主键值
        String sessionid = SimpleCryptUtility.getUUID();
        try {
            UserSession userSession = new UserSession();
            userSession.setIdUser(userAdmins.get(0).getId());
            userSession.setSessionId(sessionid);
            userSession.setStampCreate(stamp_create);
            userSession.setState(true);
            // The insert count is checked because a zero result would hand back a sessionId with
            // no row behind it.
            int count = userSessionMapper.insertSelective(userSession);
            if (count == 0) {
                throw new Exception("insert session to database failed.");
            }
        } catch (Exception e) {
            json = "{\"code\":30005," +
                    "\"result\":\"failed\", " +
                    "\"error\":\"数据库工作异常.\"}";
            return json;
        }

        /*验证通过*/
        ResultLogin loginResult = new ResultLogin();
        // getInfoAdmin reads a username claim from this token to find which admin's hash to verify
        // it with.
        LoginToken token = new LoginToken();
        //----------调用JWT获取token
        //以所存的密码散列签名, getInfoAdmin 以它验签
        String access_token = JwtUtil.sign(username, userAdmins.get(0).getPassword());
        //----------调用JWT获取token END
        token.setToken(access_token);
        // On success the reply is the serialised ResultLogin: code 200, the token in data and the
        // session id alongside. This is not the code/result/error shape of the failure replies.
        loginResult.setCode(200);
        loginResult.setData(token);
        loginResult.setSessionId(sessionid);
        try {
            json = objectMapper.writeValueAsString(loginResult);
        } catch (Exception e) {
            return "{\"code\":30006," +
                    "\"result\":\"failed\", " +
                    "\"error\":\"write json failed.\"}";
        }
        return json;
    }

    /**
     * 管理员登入后获取信息接口
     *
     * @param request HTTP会话
     * @param token   登录令牌
     * @return 返回{@link String} json
     */
    @RequestMapping("/getInfoAdmin")
    @ResponseBody
    public String getInfoAdmin(HttpServletRequest request, String token) {
        System.out.println("EGLoginController: getInfoAdmin");

        if (token == null || token.equals("")) {
            return "{\"code\":30001," +
                    "\"result\":\"failed\", " +
                    "\"error\":\"params are null.\"}";
        }
        //只认登入时发出且未失效的token: 以该管理员所存的密码散列验签
        try {
            UserAdminExample userAdminExample = new UserAdminExample();
            // JWT.decode only parses the token and does not check its signature, so the username
            // claim serves just to pick the admin row whose hash then verifies it.
            userAdminExample.createCriteria().andNameEqualTo(JWT.decode(token).getClaim("username").asString()).andStateEqualTo(1);
            // Any exception from decoding, from the lookup, from get(0) on an empty list or from
            // JwtUtil.verify gives the 30007 reply.
            JwtUtil.verify(token, userAdminMapper.selectByExample(userAdminExample).get(0).getPassword());
        } catch (Exception e) {
            return "{\"code\":30007," +
                    "\"result\":\"failed\", " +
                    "\"error\":\"token is invalid.\"}";
        }

        ResultGetAdminInfo adminResult = new ResultGetAdminInfo();
        // The profile is built from fixed values and the single role admin, whichever admin the
        // token names.
        AdminInfo info = new AdminInfo();
        info.setAvatar("https://wpimg.wallstcn.com/f778738c-e4f8-4870-b634-56703b4acafe.gif");
        info.setName("Super Admin");
        info.setIntroduction("I am a super administrator");
        List<String> roles = new ArrayList<>();
        roles.add("admin");
        info.setRoles(roles);
        adminResult.setCode(200);
        adminResult.setData(info);
        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(adminResult);
        } catch (Exception e) {
            return "{\"code\":30006," +
                    "\"result\":\"failed\", " +
                    "\"error\":\"write json failed.\"}";
        }
        System.out.println("EGLoginController: getInfoAdmin:");
        System.out.println("    > json = " + json);
        return json;
    }

    @RequestMapping("/registerAdmin")
    @ResponseBody
    public String registerAdmin(@RequestBody Map<String, String> param) {
        JSONObject jsonObject = new JSONObject();

        String username;//用户名
        String nickname;//用户别名
        String password;//用户密码
        String email;//用户邮箱
        String passwordHash = null;//加盐散列后的密码

        String json = null;

        // Body keys are name, nickname, password and email; a missing key leaves that field null.
        username = param.get("name");
        nickname = param.get("nickname");
        password = param.get("password");
        email = param.get("email");

        // The policy check runs first, so a weak password is refused before hashing or any
        // database access. Its reply reuses 30022, the code for a taken username, and differs only
        // in the message.
        if (!PwdDefind.vertify(password)) {
            System.out.println("密码不符合策略");
            jsonObject.put("code", 30022);
            jsonObject.put("result", "failed");
            jsonObject.put("error", "密码至少包含：大小写英文字母、数字、特殊符号,密码长度大于8位,小于20位");
            return jsonObject.toString();
        }

        System.err.println("EGLoginController: registerAdmin: ");
        System.err.println("    > username = " + username);
        System.err.println("    > nickname = " + nickname);
        System.err.println("    >    email = " + email);

        /*加盐散列*/
        try {
            // The salted hash stored here is what loginAdmin later compares with passwordMatches
            // and what JWTs are signed with.
            passwordHash = SimpleCryptUtility.passwordHash(password);
        } catch (Exception e) {
            e.printStackTrace();
            json = "{\"code\":30021," +
                    "\"result\":\"failed\", " +
                    "\"error\":\"hash failed.\"}";
            return json;
        }

        //首先检查用户名是否存在，若存在，则放弃添加该用户，向客户端返回非200状态码
        UserAdminExample userAdminExample = new UserAdminExample();
        // This lookup ignores state, so a disabled admin still holds the name.
        userAdminExample.createCriteria().andNameEqualTo(username);
        List<UserAdmin> userAdmins = null;
        try {
            userAdmins = userAdminMapper.selectByExample(userAdminExample);
            // Any row with that name, or a failed query, lands in the catch and is reported as a
            // taken name.
            if (userAdmins != null && userAdmins.size() != 0) {
                throw new Exception("user exists.");
            }
        } catch (Exception e) {
            json = "{\"code\":30022," +
                    "\"result\":\"failed\", " +
                    "\"error\":\"用户名已被使用.\"}";
            System.err.println("EGLoginController: registerAdmin: ");
            System.err.println("    > username = " + username);
            System.err.println("    > nickname = " + nickname);
            System.err.println("    >    email = " + email);
            e.printStackTrace();
            return json;
        }

        //数据库操作
        Long id = null;
        try {
            UserAdmin userAdmin = new UserAdmin();
            userAdmin.setName(username);
            userAdmin.setNickname(nickname);
            userAdmin.setPassword(passwordHash);
            userAdmin.setEmail(email);
            // New admins start with state 1, the value loginAdmin and getInfoAdmin require.
            userAdmin.setState(1);
            userAdminMapper.insertSelective(userAdmin);
            id = userAdmin.getId();
        } catch (Exception e) {
            json = "{\"code\":30023," +
                    "\"result\":\"failed\", " +
                    "\"error\":\"数据库工作异常.\"}";
            return json;
        }

        json = "{\"code\":200," +
                "\"result\":\"failed\", " +
                "\"error\":\"添加用户成功.\"}";
        return json;
    }

}
