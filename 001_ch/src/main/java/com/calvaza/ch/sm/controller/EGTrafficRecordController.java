/*
 * Returns the number of traffic records for one device as JSON, with code 200 and the count under
 * total. A fixed error string is returned instead when the device id is missing or serialisation
 * fails.
 */
package com.calvaza.ch.sm.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvaza.ch.sm.service.TrafficRecordService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EGTrafficRecordController {
    
    @Autowired
    private TrafficRecordService trafficRecordService;

    @RequestMapping(value = "/getTrafficRecordCountById",produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getTrafficRecordCountById(Long deviceId) {
        // Without deviceId the service is never called and 30600 is returned.
        if (deviceId == null) {
            return "{\"code\": 30600,\"message\":\"设备标识为空.\"}";
        }
        // The count comes straight from TrafficRecordService; data is always an empty string, so
        // clients read only total.
        Long count = trafficRecordService.getTrafficRecordCountById(deviceId);
        Map<String,Object> map = new HashMap<>();
        map.put("total",count);
        map.put("data","");
        map.put("code",200);
        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(map);
        } catch (Exception e) {
            System.err.println("EGTrafficRecordController: getTrafficRecordCountById:");
            System.err.println("    > error: json failed.");
            return "{\"code\":30601,\"message\":\"转换json串失败.\"}";
        }
        return json;
    }


}
