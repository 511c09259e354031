/*
 * Exposes four JSON endpoints over UserGroupService: a paged listing of user-group rows, the
 * groups of one user, and binding or unbinding a user to a list of group ids. Replies are JSON
 * strings with a numeric code, 200 on success and a 30xxx code on each failure path.
 */
package com.calvaza.ch.sm.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.po.custom.GroupCustom;
import com.calvaza.ch.sm.po.custom.UserGroupCustom;
import com.calvaza.ch.sm.service.UserGroupService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EGUserGroupController {

	@Autowired
	private UserGroupService userGroupService;
	
	@RequestMapping("getUserGroupPageList")
	@ResponseBody
	public String getUserGroupPageList(Integer page, Integer limit)
	{
		
		PageInfo<UserGroupCustom> pageInfo = userGroupService.getUserGroupPageList(limit, page);
		
		if(pageInfo == null) { return "{\"code\": 30306,\"message\":\"查询数据失败.\"}"; }
		
		Map<String, Object> map = new HashMap<String, Object>();
		// total is PageInfo's count across all pages, while data holds only this page's rows. The
		// client can derive the page count from it, e.g. total 45 with limit 10 gives 5 pages.
		map.put("total", pageInfo.getTotal());
		map.put("data", pageInfo.getList());
		map.put("code", 200);
		
		ObjectMapper objectMapper = new ObjectMapper();
		String json = null;
		try {
			json = objectMapper.writeValueAsString(map);
		} catch (Exception e) {
			System.err.println("EGUserGroupController: getUserGroupPageList: json failed.");
			return "{\"code\":30307,\"message\":\"转换数据格式失败.\"}";
		}
		
		return json;
	}
	
	@RequestMapping("getUserGroupById")
	@ResponseBody
	public String getUserGroupById(Long userId)
	{
		
		List<GroupCustom> groupInfos = userGroupService.getUserGroupById(userId);
		
		if(groupInfos == null) { return "{\"code\": 30308,\"message\":\"查询数据失败.\"}"; }
		
		Map<String, Object> map = new HashMap<String, Object>();
		// Here total is just the size of the returned list, not a paged count, e.g. 3 groups gives
		// total 3.
		map.put("total", groupInfos.size());
		map.put("data", groupInfos);
		map.put("code", 200);
		
		ObjectMapper objectMapper = new ObjectMapper();
		String json = null;
		try {
			json = objectMapper.writeValueAsString(map);
		} catch (Exception e) {
			System.err.println("EGUserGroupController: getUserGroupById: json failed.");
			return "{\"code\":30309,\"message\":\"转换数据格式失败.\"}";
		}
		
		return json;
	}
	
	@RequestMapping("bindUserWithGroupIds")
	@ResponseBody
	public String bindUserWithGroupIds(@RequestBody Map<String, Object> param)
	{
		Long userId = null;
		List<Long> groupIds = new ArrayList<Long>();
		try {
			// id is turned into a string and then parsed, so 42 and "42" both give 42L. Each
			// element of groups must be an Integer and is widened to Long.
			userId = Long.valueOf(param.get("id").toString());
			List<Integer> _gids = (List<Integer>)param.get("groups");
			for (Integer gid : _gids) {
				groupIds.add(gid.longValue());
			}
		} catch (Exception e) {
			// A missing id or groups, a non-numeric id, or a non-Integer element all end here,
			// before the service is called.
			return "{\"code\": 30105,\"message\":\"参数错误.\"}";
		}
		
		// This call sits outside the try, so service exceptions propagate. An empty groups list
		// still reaches the service and yields code 200.
		userGroupService.addUserGroupList(userId, groupIds);
		
		return "{\"code\": 200 }";
	}
	
	/**
	 * Uses the same body shape and the same 30105 rule as bindUserWithGroupIds, but ends in
	 * deleteUserGroupList.
	 */
	@RequestMapping("unbindUserWithGroupIds")
	@ResponseBody
	public String unbindUserWithGroupIds(@RequestBody Map<String, Object> param)
	{
		Long userId = null;
		List<Long> groupIds = new ArrayList<Long>();
		try {
			userId = Long.valueOf(param.get("id").toString());
			List<Integer> _gids = (List<Integer>)param.get("groups");
			for (Integer gid : _gids) {
				groupIds.add(gid.longValue());
			}
		} catch (Exception e) {
			return "{\"code\": 30105,\"message\":\"参数错误.\"}";
		}
		
		userGroupService.deleteUserGroupList(userId, groupIds);
		
		return "{\"code\": 200 }";
	}
	
}
