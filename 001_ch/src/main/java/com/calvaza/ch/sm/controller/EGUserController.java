/*
 * Exposes create, update, delete and list endpoints for users, each turning request data into
 * UserService calls and wrapping the outcome in a JSON string. Writes take a JSON body as a string
 * map and report success or a fixed error code from the service's boolean result. Reads build a
 * map of total, data and code 200 from a PageInfo or list and serialise it with a fresh
 * ObjectMapper. Error cases return literal JSON strings with 304xx codes.
 */
package com.calvaza.ch.sm.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.po.User;
import com.calvaza.ch.sm.po.util.Lei;
import com.calvaza.ch.sm.service.UserService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EGUserController {

    @Autowired
    private UserService userService;

    @RequestMapping(value = "/addUser")
    @ResponseBody
    public String addUser(@RequestBody Map<String, String> param) {
        System.out.println("EGUserController: addUser:");
        System.out.println("    > params = " + param.toString());

        String name = null;
        String cardNumber = null;
        String college = null;
        String professor = null;
        String className = null;
        Integer type = null;
        //默认有效
        Integer state = 1;
        // Fields are read in order inside one try, so a failure stops the rest. Here only type can
        // throw: a missing or non-numeric type leaves it null while the text fields keep their
        // values. For example, {"name":"A"} reaches the service with type null.
        try {
            name = param.get("name");
            cardNumber = param.get("cardNumber");
            college = param.get("college");
            professor = param.get("professor");
            className = param.get("className");
            type = Integer.valueOf(param.get("type"));
        } catch (Exception e) {
        }
        // state is always 1 here, so new users are created valid whatever the body says.
        boolean ret =userService.addUser(cardNumber,name,college,professor,className,type,state);
        if(!ret){
            return "{\"code\":30401, \"error\":\"添加新设备失败.\"}";
        }
        return "{\"code\":200}";
    }


    @RequestMapping(value = "/deleteUserById", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String deleteUserById(Long id) {
        if (id == null) {
            return "{\"code\": 30402,\"error\":\"id为空\"}";
        }

        // A false return covers both an unknown id and a failed delete; the two cases share 30403.
        boolean ret = userService.deleteUserById(id);
        if (!ret) {
            return "{\"code\": 30403,\"error\":\"id不存在或删除指定用户失败\"}";
        }
        String json = "{\"code\":200}";
        return json;
    }

    @RequestMapping(value = "/updateUser")
    @ResponseBody
    public String updateUser(@RequestBody Map<String, String> param) {
        System.out.println("EGUserController: updateUser:");
        System.out.println("    > params = " + param.toString());
        Long id = null;
        String name = null;
        String cardNumber = null;
        String college = null;
        String professor = null;
        String className = null;
        Integer type = null;
        //默认有效
        Integer state = 1;
        // id is parsed first, so a missing or non-numeric id throws at once and every field, not
        // just id, stays null when the service is called. A bad type only leaves type null.
        try {
            id = Long.valueOf(param.get("id"));
            name = param.get("name");
            cardNumber = param.get("cardNumber");
            college = param.get("college");
            professor = param.get("professor");
            className = param.get("className");
            type = Integer.valueOf(param.get("type"));
        } catch (Exception e) {
        }
        // state 1 is passed on every update, whatever the body says.
        boolean ret =userService.updateUser(id,cardNumber,name,college,professor,className,type,state);
        if(!ret){
            return "{\"code\":30405, \"error\":\"更新用户失败.\"}";
        }
        return "{\"code\":200}";
    }

    @RequestMapping(value = "/getUserPageList",produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getUserPageList(Integer page,Integer limit,String key,String college,String nj,String professor,String className){
        // The service takes limit before page in this call, unlike getUserPageListByParams, which
        // passes page first.
        PageInfo<User> pageInfo = userService.getUserPageList(limit,page,key,college,nj,professor,className);
        //空指针判断
        if (pageInfo == null) {
            // A null PageInfo is reported as 30406 with an empty users array, a different shape
            // from the total/data success reply.
            return "{\"code\":30406,\"users\":[]}";
        }
        Map<String,Object> map = new HashMap<>();
        // total is the full match count from PageInfo, while data holds only the rows of the
        // requested page.
        map.put("total",pageInfo.getTotal());
        map.put("data",pageInfo.getList());
        map.put("code",200);
        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(map);
        } catch (Exception e) {
            System.err.println("EGUserController: getUserPageList: ");
            System.err.println("    > json failed.");
            return "{\"code\":30407,\"users\":[]}";
        }
        return json;
    }

    @RequestMapping(value = "/getUserGPageList",produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getUserGPageList(Integer page,Integer limit,String key,String college,String nj,String professor,String className){
        // Same flow as getUserPageList but fed by getUserGPageList; the replies and codes are
        // identical, so clients cannot tell the two endpoints apart by response.
        PageInfo<User> pageInfo = userService.getUserGPageList(limit,page,key,college,nj,professor,className);
        //空指针判断
        if (pageInfo == null) {
            return "{\"code\":30406,\"users\":[]}";
        }
        Map<String,Object> map = new HashMap<>();
        map.put("total",pageInfo.getTotal());
        map.put("data",pageInfo.getList());
        map.put("code",200);
        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(map);
        } catch (Exception e) {
            System.err.println("EGUserController: getUserPageList: ");
            System.err.println("    > json failed.");
            return "{\"code\":30407,\"users\":[]}";
        }
        return json;
    }



    @RequestMapping(value = "/getChooseList",produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getChooseList(String name){
        List<Lei> list = null;

        // name picks which of four service queries runs and is also passed to it. Any value other
        // than "1" to "4" leaves list null and produces 30406.
        if(name.equals("1")){
            list = userService.selectLeiByExample1(name);
        }
        else if(name.equals("2")){
            list = userService.selectLeiByExample2(name);
        }
        else if(name.equals("3")){
            list = userService.selectLeiByExample3(name);
        }
        else if(name.equals("4")){
            list = userService.selectLeiByExample4(name);
        }
        //空指针判断
        if (list == null) {
            return "{\"code\":30406,\"users\":[]}";
        }
        Map<String,Object> map = new HashMap<>();
        // Here total is just the size of the returned list, as no paging is applied.
        map.put("total",list.size());
        map.put("data",list);
        map.put("code",200);
        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(map);
        } catch (Exception e) {
            System.err.println("EGUserController: getUserPageList: ");
            System.err.println("    > json failed.");
            return "{\"code\":30407,\"users\":[]}";
        }
        return json;
    }
    /**
     * 根据条件获取用户列表
     * @param page 获取用户要显示的页数
     * @param limit 获取用户每页要显示的条数
     * @param name 筛选条件
     * @param cardNumber 筛选条件
     * @param professor 筛选条件
     * @param className 筛选条件
     * @param state 筛选条件
     * @return json
     */

    @RequestMapping(value = "/getUserPageListByParams",produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getUserPageListByParams(Integer page,Integer limit,String name,String cardNumber,String college,String professor,String className,Integer type,Integer state){
        // page is passed before limit, and the filters go through unchanged, including nulls for
        // parameters the request omits.
        PageInfo<User> pageInfo = userService.getUserPageListByParams(page,limit,name,cardNumber,college,professor,className,type,state);

        Map<String,Object> map = new HashMap<>();
        map.put("total",pageInfo.getTotal());
        map.put("data",pageInfo.getList());
        map.put("code",200);
        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(map);
        } catch (Exception e) {
            System.err.println("EGUserController: getUserPageListByParams:");
            System.err.println("    > error: json failed.");
            // Serialisation failure gives 30408 with a message key, instead of the users array
            // used by the other list endpoints.
            return "{\"code\":30408,\"message\":\"转换json串失败.\"}";
        }
        return json;
    }
}
