/*
 * Exposes HTTP endpoints for groups and their members: paged, filtered and full listing, deletion
 * and disabling by id or name, member lookup by group id, and adding and updating from a JSON
 * body. Handlers validate their inputs and call GroupService, or UserGroupService for the member
 * lookup, then build the JSON response string themselves. Successful calls return code 200, and
 * listing calls also include data and, where it is known, total. Failures return fixed JSON
 * strings whose codes fall between 30060 and 30079.
 */
package com.calvaza.ch.sm.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.po.Group;
import com.calvaza.ch.sm.po.User;
import com.calvaza.ch.sm.service.GroupService;
import com.calvaza.ch.sm.service.UserGroupService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EGGroupManagementController {

    /**
     * Used by every handler except getUserByGroupId.
     */
    @Autowired
    private GroupService groupService;

    /**
     * Used only by getUserByGroupId, to resolve the members of a group.
     */
    @Autowired
    private UserGroupService userGroupService;

    /**
     * 获取组列表分页
     * @param page
     * @param limit
     * @return
     */
    @RequestMapping(value = "/getGroupPageList", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getGroupPageList(Integer page, Integer limit) {
        // page and limit may be null when they are omitted from the request; they are passed as
        // limit first, then page.
        PageInfo<Group> pageInfo = groupService.getGroupPageList(limit, page);
        // A null from the service returns 30060 with an empty groups array, without attempting
        // serialization.
        if (pageInfo == null) {
            return "{\"code\":30060,\"groups\":[]}";
        }

        Map<String, Object> map = new HashMap<>();
        map.put("total", pageInfo.getTotal());
        map.put("data", pageInfo.getList());
        map.put("code", 200);

        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(map);
            return json;
        } catch (Exception e) {
            System.err.println("EGGroupManagementController: getGroupPageList: ");
            System.err.println("    > json failed.");
            return "{\"code\":30061,\"groups\":[]}";
        }
    }

    /**
     * 根据组参数分页
     * @param page
     * @param limit
     * @param name
     * @param address
     * @param comment
     * @param gender
     * @param type
     * @param status
     * @return
     */
    @RequestMapping(value = "/getGroupPageListByParams", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getGroupPageListByParams(Integer page, Integer limit, String name, String address, String comment, String gender, Integer type, Integer status) {
        // Filters are forwarded exactly as bound, with page before limit here; handling of null
        // filters is left to the service.
        PageInfo<Group> pageInfo = groupService.getGroupPageListByParams(page, limit, name, address, comment, gender, type, status);

        // Because HashMap has no defined key order, clients must read total, data and code by
        // name, not by position.
        Map<String, Object> map = new HashMap<>();
        map.put("total", pageInfo.getTotal());
        map.put("data", pageInfo.getList());
        map.put("code", 200);

        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(map);
            return json;
        } catch (Exception e) {
            System.err.println("EGGroupController: getGroupPageListByParams:");
            System.err.println("    > error: json failed.");
            return "{\"code\":30077,\"message\":\"转换json串失败.\"}";
        }
    }
    /**
     * 获取组列表
     * @return
     */
    @RequestMapping(value = "/getGroupList", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getGroupList() {

        // Unlike the paged calls, this response has no total; the client counts the data array.
        List<Group> groups = groupService.getGroupList();
        if (groups == null) {
            return "{\"code\":30062,\"groups\":[]}";
        }

        Map<String, Object> map = new HashMap<>();
        map.put("data", groups);
        map.put("code", 200);

        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(map);
            return json;
        } catch (Exception e) {
            System.err.println("EGGroupManagementController: getGroupList: ");
            System.err.println("    > json failed.");
            return "{\"code\": 30063,\"groups\":[]}";
        }
    }

    /**
     * 根据组id删除组
     * @param id: 组id
     * @return
     */
    @RequestMapping(value = "/deleteGroupById", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String deleteGroupById(Long id) {
        // An absent id binds as null and is rejected with 30064 before the service is called.
        if (id == null) {
            return "{\"code\": 30064,\"error\":\"id为空\"}";
        }

        // Any false result becomes 30065, whose text covers both a missing id and a failed delete.
        boolean ret = groupService.deleteGroupById(id);
        if (ret == false) {
            return "{\"code\": 30065,\"error\":\"id不存在或删除id失败\"}";
        }
        String json = "{\"code\":200}";
        return json;
    }

    /**
     * 根据组名称删除组
     * @param name：组名称
     * @return
     */
    @RequestMapping(value = "/deleteGroupByName", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String deleteGroupByName(String name) {
        // Only null is rejected; an empty name still reaches the service.
        if (name == null) {
            return "{\"code\": 30066,\"error\":\"名称为空\"}";
        }

        boolean ret = groupService.deleteGroupByName(name);
        if (ret == false) {
            return "{\"code\": 30067,\"error\":\"组名不存在或删除失败\"}";
        }
        String json = "{\"code\":200}";
        return json;
    }

    /**
     * 根据组名称，禁用组
     * @param name：组名称
     * @return
     */
    @RequestMapping(value = "/disableGroupByName", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String disableGroupByName(String name) {
        if (name == null) {
            return "{\"code\": 30068,\"error\":\"组名为空\"}";
        }

        // A false result returns 30069, covering both an unknown name and a failed disable.
        boolean ret = groupService.disableGroupByName(name);
        if (ret == false) {
            return "{\"code\": 30069,\"error\":\"组名不存在或禁用失败\"}";
        }
        String json = "{\"code\":200}";
        return json;
    }

    /**
     * 根据组id，禁用组
     * @param id
     * @return
     */
    @RequestMapping(value = "/disableGroupById", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String disableGroupById(Long id) {
        if (id == null) {
            return "{\"code\": 30070,\"error\":\"组名为空\"}";
        }

        // Same flow as disabling by name, keyed by numeric id; false returns 30071.
        boolean ret = groupService.disableGroupById(id);
        if (ret == false) {
            return "{\"code\": 30071,\"error\":\"组名不存在或禁用失败\"}";
        }
        String json = "{\"code\":200}";
        return json;
    }

    /**
     * 根据组id，获取组内用户列表
     * @param idGroup:组id
     * @return
     */
    @RequestMapping(value = "/getUserByGroupId", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getUserByGroupId(Long idGroup) {

        // A missing idGroup is reported with its own code, 30072, kept separate from a failed
        // lookup.
        if (idGroup == null) {
            return "{\"code\":30072,\"error\":\"组标识为空.\"}";
        }

        List<User> users = null;
        // An exception from the service is caught and leaves users null, so a thrown error and a
        // null return both end as 30078.
        try {
            users = userGroupService.getUserByGroupId(idGroup);
        } catch (Exception e) {

        }
        if (users == null) {
            return "{\"code\":30078,\"error\":\"查询组内用户失败.\"}";
        }

        Map<String, Object> map = new HashMap<>();
        // total is simply the size of the returned list, since this lookup is not paged; an empty
        // group gives total 0 with code 200.
        map.put("total", users.size());
        map.put("data", users);
        map.put("code", 200);

        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(map);
            return json;
        } catch (Exception e) {
            System.err.println("EGGroupManagementController: getUserByGroupId: ");
            System.err.println("    > json failed.");
            return "{\"code\":30073,\"error\":\"数据转换为json串失败\"}";
        }
    }

    /**
     * Reads the group fields from a JSON object body; name, address, comment and gender may be
     * absent and then reach the service as null.
     */
    @RequestMapping("/addGroup")
    @ResponseBody
    public String addGroup(@RequestBody Map<String, String> param) {
        System.out.println("EGGroupManagementController: addGroup:");
        System.out.println("    > params = " + param.toString());

        String name = null;
        String address = null;
        String comment = null;
        String gender = null;
        Integer status = null;
        Integer type = null;

        // Any parse failure returns an error before the service is called, so status and type
        // must both be numeric strings.
        try {
            name = param.get("name");
            address = param.get("address");
            comment = param.get("comment");
            gender = param.get("gender");
            status = Integer.valueOf(param.get("status"));
            type = Integer.valueOf(param.get("type"));
        } catch (Exception e) {
            return "{\"code\":30079, \"error\":\"参数错误.\"}";
        }

        // The service takes type third, between address and comment, rather than in body order.
        boolean ret = groupService.addGroup(name, address, type, comment, gender, status);
        if (ret == false) {
            return "{\"code\":30074, \"error\":\"添加新设备失败.\"}";
        }
        return "{\"code\":200}";
    }

    /**
     * Works like addGroup but also requires a numeric id. For example, a body with id "7", status
     * "1" and type "x" fails on type and returns 30075 without calling the service.
     */
    @RequestMapping("/updateGroup")
    @ResponseBody
    public String updateGroup(@RequestBody Map<String, String> param) {
        System.out.println("EGGroupManagementController: updateGroup:");
        System.out.println("    > params = " + param.toString());

        Long id = null;
        String name = null;
        String address = null;
        String comment = null;
        String gender = null;
        Integer status = null;
        Integer type = null;

        try {
            id = Long.valueOf(param.get("id"));
            name = param.get("name");
            address = param.get("address");
            comment = param.get("comment");
            gender = param.get("gender");
            status = Integer.valueOf(param.get("status"));
            type = Integer.valueOf(param.get("type"));
        } catch (Exception e) {
            return "{\"code\":30075, \"error\":\"参数错误.\"}";
        }

        // The id is passed first and the rest follow addGroup's argument order; a false result
        // returns 30076.
        boolean ret = groupService.updateGroup(id, name, address, type, comment, gender, status);
        if (ret == false) {
            return "{\"code\":30076, \"error\":\"更新设备失败.\"}";
        }
        return "{\"code\":200}";
    }
}
