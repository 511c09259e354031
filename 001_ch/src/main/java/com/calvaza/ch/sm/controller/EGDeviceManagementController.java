/*
 * Exposes HTTP endpoints for entrance-guard device records: paged, filtered and full listing,
 * deletion and disabling by id or serial number, and adding and updating from a JSON body. Each
 * handler checks its request parameters, delegates to the injected DeviceService, and builds the
 * JSON response string itself. Success responses always carry code 200, and failure paths return
 * fixed JSON strings with codes in the 300xx range. List results are assembled as a map holding
 * code, data and, for paged calls, total, then serialized with a new Jackson ObjectMapper on each
 * request.
 */
package com.calvaza.ch.sm.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.po.DeviceEntranceGuard;
import com.calvaza.ch.sm.service.DeviceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EGDeviceManagementController {

    /**
     * Injected by Spring; every handler calls through it, so none of them work until wiring has
     * completed.
     */
    @Autowired
    private DeviceService deviceService;

    /**
     * 分页获取设备列表
     * @param page
     * @param limit
     * @return
     */
    @RequestMapping(value = "/getDevicePageList", produces = "plain/text; charset=UTF-8")
    public @ResponseBody String getDevicePageList(Integer page, Integer limit) {
        // Spring binds page and limit from request parameters and leaves either null when it is
        // omitted; they are passed on unchanged, limit first and page second.
        PageInfo<DeviceEntranceGuard> pageInfo = deviceService.getDevicePageList(limit, page);
        // A null from the service is reported as 30040 with an empty devices array, before any
        // serialization is attempted.
        if (pageInfo == null) {
            return "{\"code\":30040,\"devices\":[]}";
        }

        // HashMap has no defined key order, so total, data and code can appear in any order in the
        // JSON; clients must read them by name.
        Map<String, Object> map = new HashMap<>();
        map.put("total", pageInfo.getTotal());
        map.put("data", pageInfo.getList());
        map.put("code", 200);

        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            // If Jackson cannot serialize the list contents, the exception is caught below and
            // turned into code 30041 instead of surfacing as a server error.
            json = objectMapper.writeValueAsString(map);
            return json;
        } catch (Exception e) {
            System.err.println("EGDeviceManagementController: getDevicePageList: ");
            System.err.println("    > json failed.");
            return "{\"code\":30041,\"devices\":[]}";
        }
    }

    /**
     * 获取设备列表
     * @return
     */
    @RequestMapping(value = "/getDeviceList", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getDeviceList() {

        // The full list carries no total field, because nothing is paged; the client can count the
        // data array.
        List<DeviceEntranceGuard> devices = deviceService.getDeviceList();
        if (devices == null) {
            return "{\"code\":30042,\"devices\":[]}";
        }

        Map<String, Object> map = new HashMap<>();
        map.put("data", devices);
        map.put("code", 200);

        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(map);
            return json;
        } catch (Exception e) {
            System.err.println("EGDeviceManagementController: getDeviceList: ");
            System.err.println("    > json failed.");
            return "{\"code\": 30043,\"devices\":[]}";
        }
    }

    /**
     * 根据设备id删除设备
     * @param id: 设备id
     * @return
     */
    @RequestMapping(value = "/deleteDeviceById", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String deleteDeviceById(Long id) {
        // Spring leaves id null when the parameter is absent, which is answered with 30044 before
        // the service is reached.
        if (id == null) {
            return "{\"code\": 30044,\"error\":\"id\u03aa\ufffd\ufffd\"}";
        }

        // Any false result maps to 30045; the response does not say whether the record was missing
        // or the delete failed.
        boolean ret = deviceService.deleteDeviceById(id);
        if (ret == false) {
            return "{\"code\": 30045,\"error\":\"id\ufffd\ufffd\ufffd\ufffd\ufffd\u06bb\ufffd\u027e\ufffd\ufffdid\u02a7\ufffd\ufffd\"}";
        }
        String json = "{\"code\":200}";
        return json;
    }

    /**
     * 根据设备序列号删除设备
     * @param serialNumber：设备序列号
     * @return
     */
    @RequestMapping(value = "/deleteDeviceBySerial", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String deleteDeviceBySerial(String serialNumber) {
        // Only null is rejected here; any other string, including an empty one, goes to the
        // service unchanged.
        if (serialNumber == null) {
            return "{\"code\": 30046,\"error\":\"\ufffd\u8c78\ufffd\ufffd\ufffd\u043a\ufffd\u03aa\ufffd\ufffd\"}";
        }

        boolean ret = deviceService.deleteDeviceBySerial(serialNumber);
        if (ret == false) {
            return "{\"code\": 30047,\"error\":\"\ufffd\u8c78\ufffd\ufffd\ufffd\u043a\u0172\ufffd\ufffd\ufffd\ufffd\u06bb\ufffd\u027e\ufffd\ufffd\u02a7\ufffd\ufffd\"}";
        }
        String json = "{\"code\":200}";
        return json;
    }

    /**
     * 根据设备序列号，禁用设备
     * @param serialNumber：设备序列号
     * @return
     */
    @RequestMapping(value = "/disableDeviceBySerial", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String disableDeviceBySerial(String serialNumber) {
        if (serialNumber == null) {
            return "{\"code\": 30048,\"error\":\"\ufffd\u8c78\ufffd\ufffd\ufffd\u043a\ufffd\u03aa\ufffd\ufffd\"}";
        }

        boolean ret = deviceService.disableDeviceBySerial(serialNumber);
        // A false result gives 30049, while success returns a bare code 200 with no data.
        if (ret == false) {
            return "{\"code\": 30049,\"error\":\"\ufffd\u8c78\ufffd\ufffd\ufffd\u043a\u0172\ufffd\ufffd\ufffd\ufffd\u06bb\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd\"}";
        }
        String json = "{\"code\":200}";
        return json;
    }

    /**
     * 根据设备id，禁用设备
     * @param id
     * @return
     */
    @RequestMapping(value = "/disableDeviceById", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String disableDeviceById(Long id) {
        if (id == null) {
            return "{\"code\": 30050,\"error\":\"\ufffd\u8c78\ufffd\ufffd\ufffd\u043a\ufffd\u03aa\ufffd\ufffd\"}";
        }

        // Same pattern as disabling by serial number, keyed by the numeric id instead; false maps
        // to 30051.
        boolean ret = deviceService.disableDeviceById(id);
        if (ret == false) {
            return "{\"code\": 30051,\"error\":\"\ufffd\u8c78\ufffd\ufffd\ufffd\u043a\u0172\ufffd\ufffd\ufffd\ufffd\u06bb\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd\"}";
        }
        String json = "{\"code\":200}";
        return json;
    }

    /**
     * Reads the device fields from a JSON object body, where every value arrives as a string, so
     * status has to be parsed here. stateOpen and stateDevice are never read from the body and are
     * always passed as 1.
     */
    @RequestMapping("/addDevice")
    @ResponseBody
    public String addDevice(@RequestBody Map<String, String> param) {
        System.out.println("EGDeviceManagementController: addDevice:");
        System.out.println("    > params = " + param.toString());

        String name = null;
        String serialNumber = null;
        String manufacturer = null;
        String ipAddress = null;
        String model = null;
        Integer status = null;
        Integer stateOpen = 1;
        Integer stateDevice = 1;

        try {
            name = param.get("name");
            serialNumber = param.get("serialNumber");
            manufacturer = param.get("manufacturer");
            ipAddress = param.get("ipAddress");
            model = param.get("model");
            // The string fields are all read before status. If status is missing or not numeric,
            // Integer.valueOf throws, the exception is ignored, and the service is still called
            // with status null and the strings already read.
            status = Integer.valueOf(param.get("status"));
        } catch (Exception e) {

        }

        // The service takes serialNumber before name; any false result returns 30053.
        boolean ret = deviceService.addDevice(serialNumber, name, stateOpen, stateDevice, manufacturer, model, status, ipAddress);
        if (ret == false) {
            return "{\"code\":30053, \"error\":\"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u8c78\u02a7\ufffd\ufffd.\"}";
        }
        return "{\"code\":200}";
    }

    /**
     * Takes the same body shape as addDevice plus an id. Here a parse failure returns before the
     * service is called: for example, {"id":"abc"} makes Long.valueOf throw and yields 30053.
     */
    @RequestMapping("/updateDevice")
    @ResponseBody
    public String updateDevice(@RequestBody Map<String, String> param) {
        System.out.println("EGDeviceManagementController: updateDevice:");
        System.out.println("    > params = " + param.toString());

        Long id = null;
        String name = null;
        String serialNumber = null;
        String manufacturer = null;
        String ipAddress = null;
        String model = null;
        Integer status = null;
        Integer stateOpen = 1;
        Integer stateDevice = 1;

        try {
            id = Long.valueOf(param.get("id"));
            name = param.get("name");
            serialNumber = param.get("serialNumber");
            manufacturer = param.get("manufacturer");
            ipAddress = param.get("ipAddress");
            model = param.get("model");
            status = Integer.valueOf(param.get("status"));
        } catch (Exception e) {
            return "{\"code\":30053, \"error\":\"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd.\"}";
        }

        // As in addDevice, stateOpen and stateDevice are fixed at 1, so an update always writes 1
        // to both regardless of the body.
        boolean ret = deviceService.updateDevice(id, serialNumber, name, stateOpen, stateDevice, manufacturer, model, status, ipAddress);
        if (ret == false) {
            return "{\"code\":30054, \"error\":\"\ufffd\ufffd\ufffd\ufffd\ufffd\u8c78\u02a7\ufffd\ufffd.\"}";
        }
        return "{\"code\":200}";
    }

    /**
     * 根据参数分页查询设备
     * @param page
     * @param limit
     * @param name
     * @param serialNumber
     * @param manufacturer
     * @param ipAddress
     * @param model
     * @param status
     * @param stateOpen
     * @param stateDevice
     * @return
     */
    @RequestMapping(value = "/getDevicePageListByParams", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getDevicePageListByParams(Integer page, Integer limit, String name, String serialNumber, String manufacturer, String ipAddress, String model, Integer status, Integer stateOpen, Integer stateDevice) {
        // Every filter is optional and is forwarded exactly as bound, with page before limit; how
        // null filters narrow the query is decided by the service.
        PageInfo<DeviceEntranceGuard> pageInfo = deviceService.getDevicePageListByParams(page, limit, name, serialNumber, manufacturer, ipAddress, model, status, stateOpen, stateDevice);
        Map<String, Object> map = new HashMap<>();
        map.put("total", pageInfo.getTotal());
        map.put("data", pageInfo.getList());
        map.put("code", 200);

        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            // Serialization failure maps to 30055, the only response in this class that reports
            // its error under a "message" key.
            json = objectMapper.writeValueAsString(map);
            return json;
        } catch (Exception e) {
            System.err.println("EGDeviceManagementController: getDevicePageListByParams:");
            System.err.println("    > error: json failed.");
            return "{\"code\":30055,\"message\":\"\u05ea\ufffd\ufffdjson\ufffd\ufffd\u02a7\ufffd\ufffd.\"}";
        }
    }

}
