/*
 * Serves HTTP requests about a device's identity types: a paged listing, the types of one device,
 * and binding or unbinding a device to a list of identity type ids. Each handler calls the
 * injected DeviceIdentityTypeService and replies with a JSON text body. Read results are
 * serialized with Jackson under code 200, and failures return fixed strings coded 30105 or 302xx.
 */
package com.calvaza.ch.sm.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.po.custom.DeviceIdentityCustom;
import com.calvaza.ch.sm.po.custom.IdentityCustom;
import com.calvaza.ch.sm.service.DeviceIdentityTypeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EGDeviceIdentityController {

	@Autowired
	private DeviceIdentityTypeService deviceIdentityTypeService;

	/**
	 * 分页获取设备识别类型列表
	 */
	@RequestMapping("getDeviceIdentityPageList")
	@ResponseBody
	public String getDeviceIdentityPageList(Integer page, Integer limit ) {
		// Arguments go to the service as limit then page; getTotal counts all matching rows, while
		// getList holds only the requested page.
		PageInfo<DeviceIdentityCustom> pageInfo = deviceIdentityTypeService.getDeviceIdentityPageList( limit, page );

		if( pageInfo == null ) {
			return "{\"code\": 30206,\"message\":\"查询数据失败.\"}" ;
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
			System.err.println("EGDeviceIdentityController: getDeviceIdentityPageList: json failed." );
			return "{\"code\":30207,\"message\":\"转换数据格式失败.\"}";
		}
	}

	/**
	 *  获取指定设备的识别类型
	 */
	@RequestMapping("getDeviceIdentityById")
	@ResponseBody
	public String getDeviceIdentityById( Long  deviceId ) {
		// A null result becomes 30208; an empty list still answers 200 with total 0.
		List<IdentityCustom> identityInfos = deviceIdentityTypeService.getDeviceIdentityById(deviceId);
		if( identityInfos == null ) {
			return "{\"code\": 30208,\"message\":\"查询数据失败.\"}" ;
		}

		Map<String, Object> map = new HashMap<>();
		map.put("total", identityInfos.size() );
		map.put("data", identityInfos );
		map.put("code", 200 );

		ObjectMapper objectMapper = new ObjectMapper();
		String json = null ;
		try {
			json = objectMapper.writeValueAsString(map);
			return json;
		} catch ( Exception e ) {
			System.err.println("EGDeviceIdentityController: getDeviceIdentityById: json failed." );
			return "{\"code\":30209,\"message\":\"转换数据格式失败.\"}";
		}
	}

	/*
	 * 添加设备通过多个设备类别
	 */
	@RequestMapping("bindDeviceWithIdentityIds")
	@ResponseBody
	public String bindDeviceWithIdentityIds ( @RequestBody Map<String, Object> param) {

		Long              deviceId = null ;
		List<Integer>     identityIds = null;

		try {
			deviceId  = Long.valueOf( param.get("id").toString() );
			// The cast is unchecked and elements are neither converted nor inspected here, so the
			// list reaches the service as decoded, and an absent identities key passes null on.
			identityIds = (List<Integer>)param.get("identities");
		} catch ( Exception e ) {
			return "{\"code\": 30105,\"message\":\"参数错误.\"}";
		}

		// Any result of the service is ignored; the reply is 200 whenever parsing succeeded and
		// the call did not throw.
		deviceIdentityTypeService.addDeviceIdentityList( deviceId, identityIds );

		return "{\"code\": 200 }";
	}

		/*
		 * 解除设备关联的多个类别
		 */
		@RequestMapping("unbindDeviceWithIdentityIds")
		@ResponseBody
		public String unbindDeviceWithIdentityIds ( @RequestBody Map<String, Object> param ) {

			Long           deviceId = null ;
			List<Integer>     identityIds = null;

			try {
				deviceId  = Long.valueOf( param.get("id").toString() );
				identityIds = (List<Integer>)param.get("identities");
			} catch ( Exception e ) {
				return "{\"code\": 30105,\"message\":\"参数错误.\"}";
			}

			// Like binding, a missing or non-numeric id gives 30105; otherwise the listed links go
			// to deletion and the reply is 200 once the call returns.
			deviceIdentityTypeService.deleteDeviceIdentityList( deviceId, identityIds );

			return "{\"code\": 200 }";
		}
	}
