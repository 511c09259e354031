/*
 * Handles HTTP requests that link devices to groups: creating a device inside a group, binding or
 * unbinding a device to several groups, and reading group assignments paged or for one device.
 * Each handler parses its input, calls the injected DeviceGroupService and answers with a JSON
 * text body. Reads go out under code 200 via Jackson, while errors are fixed strings with codes
 * 30100 to 30109. On creation, failure detail comes back inside the exception message as JSON,
 * which the handler decodes to pick the error code.
 */
package com.calvaza.ch.sm.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.po.custom.DeviceGroupCustom;
import com.calvaza.ch.sm.po.custom.GroupCustom;
import com.calvaza.ch.sm.service.DeviceGroupService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EGDeviceGroupController {

	@Autowired
	private DeviceGroupService deviceGroupService;
	
	/*
	 * 添加设备通过组标识
	 */
	@RequestMapping("addDeviceWithGroupId")
	@ResponseBody
	public String addDeviceWithGroupId(@RequestBody Map<String, String> param ) {
		// 封存参数
		String  serialNumber = param.get("serialNumber");
		String  deviceName = param.get("deviceName");
		String  groupIdString = param.get("groupId");
		Long    groupId = null;

		// Empty strings count as missing, so all three fields must be present and non-empty or
		// 30100 is returned.
		if( serialNumber == null || serialNumber.equals("")
				|| deviceName == null || deviceName.equals("")
				|| groupIdString == null || groupIdString.equals("") ) {
			return "{\"code\": 30100,\"message\":\"参数不能为空.\"}";
		}

		try {
			// A non-numeric groupId such as "abc" throws NumberFormatException, which is answered
			// with 30101.
			groupId = Long.valueOf(groupIdString);
		} catch ( Exception e ) {
			return "{\"code\": 30101,\"message\":\"组标识应该是整数.\"}" ;
		}

		// 测试！
		System.out.println("EGDeviceGroupController: addDeviceWithGroupId: ");
		System.out.println("    > serialNumber = " + serialNumber);
		System.out.println("    >   deviceName = " + deviceName );
		System.out.println("    >      groupId = " + groupId);

		//------------------------------------------------------------------
		boolean
				ret = false ;
		String  info = null ;
		try {
			ret = deviceGroupService.addDeviceWithGroup(
					serialNumber, // 设备序列号
					deviceName, // 设备（名称）辨识名
					groupId);  // 组标识
		} catch ( Exception e ) {
			// Only the message is kept; ret stays false so control reaches the failure branch.
			info = e.getMessage();
		}

		if( ret )
			return "{\"code\": 200}";
		else {
			// 异常信息是 JSON 串，其中 ret 字段表示失败原因
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode     jsonNode = null ;
			int          reason = 0 ;
			// reason stays 0 when nothing was thrown, when the message is not JSON, or when it
			// lacks a ret field, since each of these skips the assignment; 0 maps to 30104.
			if( info != null ) {
				try {
					jsonNode = objectMapper.readTree( info );
					reason = jsonNode.get("ret").asInt();
				} catch ( Exception e ) {}
			}

			// A message of {"ret":-1} gives code 30102, and {"ret":-2} gives 30103.
			if( reason == -1 )
				return "{\"code\": 30102,\"message\":\"设备信息入库失败.\"}" ;
			else
				if( reason == -2 )
					return "{\"code\": 30103,\"message\":\"设备与组关联失败.\"}" ;
				else
					return "{\"code\": 30104,\"message\":\"其他错误.\"}" ;
		}
	}


	/*
	 * 添加设备通过组标识
	 */
	@RequestMapping("bindDeviceWithGroupIds")
	@ResponseBody
	public String bindDeviceWithGroupIds ( @RequestBody Map<String, Object> param) {
		System.out.println("EGDeviceGroupController: bindDeviceWithGroupIds: ");

		Long           deviceId = null ;
		List<Long>     groupIds = new ArrayList<>();

		try {
			// toString lets id arrive as a JSON number or a string; a missing id throws inside the
			// try and yields 30105.
			deviceId  = Long.valueOf( param.get("id").toString() );
			// The unchecked cast relies on Jackson decoding small JSON integers as Integer, so
			// {"id":7,"groups":[1,3]} gives groupIds [1,3]; a missing list or a non-Integer
			// element fails inside the try with 30105.
			List<Integer>   _gids = (List<Integer>)param.get("groups");
			for( Integer  gid : _gids ) {
				groupIds.add( gid.longValue() );
			}
		} catch ( Exception e ) {
			return "{\"code\": 30105,\"message\":\"参数错误.\"}";
		}

		// The service result is not read, so once parsing succeeds the reply is 200 unless the
		// call throws.
		deviceGroupService.addDeviceGroupList( deviceId, groupIds );

		return "{\"code\": 200 }";
	}

	/*
	 * 解除设备关联的多个组
	 */
	@RequestMapping("unbindDeviceWithGroupIds")
	@ResponseBody
	public String unbindDeviceWithGroupIds ( @RequestBody Map<String, Object> param ) {

		Long           deviceId = null ;
		List<Long>     groupIds = new ArrayList<>();

		try {
			deviceId  = Long.valueOf( param.get("id").toString() );
			List<Integer>   _gids = (List<Integer>)param.get("groups");
			for( Integer  gid : _gids ) {
				groupIds.add( gid.longValue() );
			}
		} catch ( Exception e ) {
			return "{\"code\": 30105,\"message\":\"参数错误.\"}";
		}

		// Parsing mirrors bindDeviceWithGroupIds; the same device id and Long group list go to
		// deletion, with 200 unless the call throws.
		deviceGroupService.deleteDeviceGroupList( deviceId, groupIds );

		return "{\"code\": 200 }";
	}


    /**
     * 获取设备组列表, 以设备为单位计算.
     * 需要分页
     * @param  page  页号（页内开始）
     * @param  limit  每页的行数
     */
    @RequestMapping("getDeviceGroupPageList")
    @ResponseBody
    public String getDeviceGroupPageList( Integer  page, Integer limit ) {

        // The service call takes limit first and page second; a null PageInfo is reported as
        // 30106.
        PageInfo<DeviceGroupCustom> pageInfo = deviceGroupService.getDeviceGroupPageList( limit, page);

        if( pageInfo == null ) {
            return "{\"code\": 30106,\"message\":\"查询数据失败.\"}" ;
        }

        Map<String, Object>     map = new HashMap<>();
        map.put("total", pageInfo.getTotal() );
        map.put("data", pageInfo.getList() );
        map.put("code", 200 );
        ObjectMapper objectMapper = new ObjectMapper();

        String json = null ;
        try {
            json = objectMapper.writeValueAsString(map);
            return json;
        } catch ( Exception e ) {
            System.err.println("EGDeviceGroupController: getDeviceGroupPageList: json failed." );
            return "{\"code\":30107,\"message\":\"转换数据格式失败.\"}";
        }
    }

	/**
	 *  获取指定设备的组名
	 */
	@PostMapping("getDeviceGroupById")
	@ResponseBody
	public String getDeviceGroupById( Long  deviceId ) {
		// deviceId is bound from the request parameter; a null list is reported as 30108, while an
		// empty one answers 200 with total 0.
		List<GroupCustom> groupInfo = deviceGroupService.getDeviceGroupById(deviceId);
		if( groupInfo == null ){
			return "{\"code\": 30108,\"message\":\"查询数据失败.\"}" ;
		}

		Map<String, Object>     map = new HashMap<>();
		map.put("total", groupInfo.size() );
		map.put("data", groupInfo );
		map.put("code", 200 );
		ObjectMapper objectMapper = new ObjectMapper();

		String json = null ;
		try {
			json = objectMapper.writeValueAsString(map);
			return json;
		} catch ( Exception e ) {
			System.err.println("EGDeviceGroupController: getDeviceGroupById: json failed." );
			return "{\"code\":30109,\"message\":\"转换数据格式失败.\"}";
		}
	}
}
