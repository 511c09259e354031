/*
 * Serves HTTP endpoints for administrator accounts: lookup by name, paged and full listing, delete
 * and disable by id or name, creation and update. Each handler checks its input and hands the data
 * work to the injected UserAdminService. It then writes a JSON text body by hand or with a fresh
 * Jackson ObjectMapper. Successful reads carry code 200 plus data, and total where a count is
 * known. Failures return fixed strings with codes from 30020 up. On create, and on update when a
 * password is given, the password must pass PwdDefind.vertify and is replaced by
 * SimpleCryptUtility.passwordHash before the service sees it.
 */
package com.calvaza.ch.sm.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.po.UserAdmin;
import com.calvaza.ch.sm.service.UserAdminService;
import com.calvaza.ch.sm.utilities.PwdDefind;
import com.calvaza.ch.sm.utilities.SimpleCryptUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EGAccountManagementController {

    @Autowired
    private UserAdminService userAdminService;

    @RequestMapping(value = "/searchUserAdminByName", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String searchUserAdminByName(String name ) {

        // A null or empty name returns code 30020 without querying the service.
        if( name == null || name.isEmpty() )
            return "{\"code\": 30020,\"message\":\"参数为空\"}" ;

        List<UserAdmin> users = userAdminService.selectUserAdminByName( name );

        Map<String, Object> map = new HashMap<>();
        // total is the size of the returned list, so two matches give total 2 with both rows under
        // data; key order follows HashMap, not insertion.
        map.put("total", users.size());
        map.put("data", users);
        map.put("code", 200);
        ObjectMapper objectMapper = new ObjectMapper();

        String json = null ;
        // A serialization failure is caught and answered with code 30021 rather than reaching the
        // framework.
        try {
            json = objectMapper.writeValueAsString(map);
            return json;
        } catch ( Exception e ) {
            System.err.println("EGAccountManagementController: getUserAdminPageList: json failed." );
            return "{\"code\":30021,\"message\":\"转换数据为json串失败.\"}";
        }
    }

    /**
     * 分页查询
     *
     * @param   page    页号
     * @param   limit   每页行数
     */
    @RequestMapping(value = "/getUserAdminPageList", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getUserAdminPageList( Integer  page, Integer limit ) {

        // The service takes the row limit first and the page number second; either may be null
        // when the request omits it, and the service decides what that means.
        PageInfo<UserAdmin> pageInfo = userAdminService.getUserAdminPageList( limit, page ) ;

        // A null PageInfo counts as a failed query and is answered with code 30020 and an empty
        // userAdmins array.
        if( pageInfo == null ) {
            return "{\"code\": 30020,\"userAdmins\":[]}" ;
        }

        Map<String, Object>     map = new HashMap<>();
        // getTotal counts rows across all pages while getList holds only the current page; 45
        // admins with limit 10 on page 2 give total 45 and ten data entries.
        map.put("total", pageInfo.getTotal() );
        map.put("data", pageInfo.getList() );
        map.put("code", 200 );
        ObjectMapper objectMapper = new ObjectMapper();

        String json = null ;
        try {
            json = objectMapper.writeValueAsString(map);
            return json;
        } catch ( Exception e ) {
            System.err.println("EGAccountManagementController: getUserAdminPageList: json failed." );
            return "{\"code\":30021,\"userAdmins\":[]}";
        }
    }

    @RequestMapping(value = "/getUserAdminList", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getUserAdminList( ) {
        // Returns every admin unpaged, so the success body has data and code but no total; a null
        // list maps to 30022.
        List<UserAdmin>
            userAdmins = userAdminService.getUserAdminList() ;

        if( userAdmins == null ) {
            return "{\"code\": 30022,\"userAdmins\":[]}" ;
        }

        Map<String, Object>     map = new HashMap<>();
        map.put("data", userAdmins );
        map.put("code", 200 );
        ObjectMapper objectMapper = new ObjectMapper();

        String json = null ;
        try {
            json = objectMapper.writeValueAsString(map);
            return json;
        } catch ( Exception e ) {
            System.err.println("EGAccountManagementController: getUserAdminPageList: json failed." );
            return "{\"code\": 30023,\"userAdmins\":[]}";
        }
    }

    /**
     * The id comes from a JSON body such as {"id":"17"}, while the other delete and disable
     * endpoints take request parameters.
     */
    @RequestMapping(value = "/deleteUserAdminById", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String  deleteUserAdminById(@RequestBody Map<String, String> param ) {

        System.out.println("EGAccountManagementController: deleteUserAdminById");
        String  idString = param.get("id");
        // An absent id key leaves id null so the check below returns 30024; a present value is
        // parsed with Long.valueOf.
        Long  id  =  idString == null ? null : Long.valueOf(idString);
        System.out.println("    > id = " + id);

        if( id == null  ) {
            return "{\"code\":30024,\"error\":\"id为空\"}" ;
        }

        boolean
                ret = userAdminService.deleteUserById( id );

        // false from the service covers both an unknown id and a failed delete, which are reported
        // together as 30025.
        if( !ret ) {
            return "{\"code\":30025,\"error\":\"id不存在或删除id失败\"}" ;
        }

        String  json = "{\"code\":200}";
        return json;
    }


    @RequestMapping(value = "/deleteUserAdminByName", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String  deleteUserAdminByName(String   name ) {

        // Only null is rejected here; an empty name is passed on to the service.
        if( name == null  ) {
            return "{\"code\":30025,\"error\":\"name为空\"}" ;
        }

        boolean
            ret = userAdminService.deleteUserByName( name );

        if( !ret ) {
            return "{\"code\":30026,\"error\":\"name不存在或删除失败\"}" ;
        }
        String  json =  "{\"code\":200}";
        return json;
    }

    @RequestMapping(value = "/disableUserAdminByName", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String  disableUserAdminByName(String   name ) {

        if( name == null  ) {
            return "{\"code\":30027,\"error\":\"name为空\"}" ;
        }

        // Disabling goes through disableUserByName, and a false result is reported as 30028.
        boolean
                ret = userAdminService.disableUserByName( name );

        if( !ret ) {
            return "{\"code\":30028,\"error\":\"name不存在或删除失败\"}" ;
        }
        String  json =  "{\"code\":200}";
        return json;
    }
    @RequestMapping(value = "/disableUserAdminById", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String  disableUserById(String  id ) {

        if( id == null  ) {
            return "{\"code\":30029,\"error\":\"id为空\"}" ;
        }

        boolean
                ret = userAdminService.disableUserById( Long.valueOf(id) );

        if( !ret ) {
            return "{\"code\":30030,\"error\":\"id不存在或删除失败\"}" ;
        }
        String  json =  "{\"code\":200}";
        return json;
    }

    /**
     * 添加 user_admin
     */
    @RequestMapping("/addUserAdmin")
    @ResponseBody
    public String   addUserAdmin( @RequestBody Map<String, String> param ) {

        JSONObject jsonObject = new JSONObject();
        String       passwordHash = null;
        String json = null;

        if( param == null ) {
            return "{\"code\": 30031,\"error\":\"参数为空\"}" ;
        }

        // Absent keys give null; name and nickname are not checked here and reach the service as
        // given.
        String      name     = param.get("name");
        String      nickname = param.get("nickname");
        String      password = param.get("password");

        // A password rejected by PwdDefind.vertify ends the request with 30042 and a policy
        // message built with net.sf.json's JSONObject.
        if(!PwdDefind.vertify(password)){
            System.out.println("密码不符合策略");
            jsonObject.put("code",30042);
            jsonObject.put("result", "failed");
            jsonObject.put("error","密码至少包含：大小写英文字母、数字、特殊符号,密码长度大于8位,小于20位");
            return  jsonObject.toString();
        }

        // Hashing happens before the service call, so addUserAdmin receives passwordHash and not
        // the submitted text; a hashing exception returns 30032.
        try {
            passwordHash = SimpleCryptUtility.passwordHash( password );
        } catch (  Exception e ) {
            e.printStackTrace();
            json = "{\"code\":30032,\"result\":\"failed\", \"error\":\"生成密码散列失败.\"}";
            return json;
        }

        Long    id   = null;

        // The returned id doubles as a status: -1 means the name exists, -2 a database error, and
        // any other value is the new id.
        id = userAdminService.addUserAdmin( name, nickname, passwordHash );

        // A return of 42 passes both checks and yields {"code":200, "id": 42}.
        if ( id == -1L ) {
            return "{\"code\":30033, \"error\":\"用户名已存在.\"}";
        } else if( id == -2 ) {
            return "{\"code\":30034, \"error\":\"数据库工作异常.\"}";
        }
        return  "{\"code\":200, \"id\": "+id+"}" ;
    }


    /**
     * 修改 user  user_admin
     */
    @RequestMapping(value = "/updateUserAdmin", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String  updateUserAdmin( @RequestBody String param )
    {
        JSONObject jsonObject = new JSONObject();
        String json =  "";
        System.out.println("EGAccountManagementController: updateUserAdmin");
        if( param == null ) {
            return "{\"code\":30040,\"error\":\"参数为空\"}" ;
        }

        UserAdmin           user = null ;
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            // The whole body is bound onto a UserAdmin by Jackson; any mapping error, such as
            // malformed JSON, returns 30041.
            user = objectMapper.readValue(param, UserAdmin.class);
        } catch ( Exception e ) {
            System.err.println("EGAccountManagementController: updateUserAdmin: ");
            return "{\"code\":30041,\"error\":\"转换参数失败\"}" ;
        }

        // 如果提交需要修改密码
        String password = user.getPassword();
        // Only a non-empty password is validated and rehashed; otherwise the user goes to the
        // service with its password field as submitted, null or empty.
        if( password != null && !password.isEmpty() ) {

            if(!PwdDefind.vertify(password)){
                System.out.println("密码不符合策略");
                jsonObject.put("code",30042);
                jsonObject.put("result", "failed");
                jsonObject.put("error","密码至少包含：大小写英文字母、数字、特殊符号,密码长度大于8位,小于20位");
                return  jsonObject.toString();
            }

            String passwordHash = null;
            try {
                passwordHash = SimpleCryptUtility.passwordHash( password );
                // The plain password on the object is overwritten with its hash, so
                // updateUserAdmin receives only the hash.
                user.setPassword(passwordHash);
            } catch (  Exception e ) {
                e.printStackTrace();
                return  "{\"code\":30042, \"error\":\"密码散列失败.\"}";
            }
        }

        boolean
            ret = userAdminService.updateUserAdmin( user );
        if( !ret ) {
            return "{\"code\":30043,\"error\":\"更新用户失败\"}" ;
        }
        json =  "{\"code\":200}";
        return json;
    }

}
