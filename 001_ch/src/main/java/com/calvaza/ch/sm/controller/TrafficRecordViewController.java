/*
 * Answers traffic record view queries from TrafficRecordViewService as JSON text, and exports
 * filtered records to an .xls file. The two paging endpoints put total, data and code 200 into a
 * map, serialize it with Jackson and return error code 30020 for a null page or 30021 when
 * serialization fails. The export endpoint writes the workbook through toExcel into the app's
 * /download/ directory and replies with a JSON object holding a download URL rather than the file
 * bytes.
 */
package com.calvaza.ch.sm.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.po.TrafficRecordView;
import com.calvaza.ch.sm.service.TrafficRecordViewService;
import com.calvaza.ch.sm.utilities.SimpleCryptUtility;
import com.calvaza.ch.sm.utilities.Excel.toExcel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class TrafficRecordViewController {

    @Autowired
    private TrafficRecordViewService trafficRecordViewService;

    //获取一页通行记录视图的数据
    @RequestMapping(value = "/getTrafficRecordViewPageList", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getTrafficRecordViewPageList(Integer page, Integer limit) {

        //调用服务方法,得到PageInfo
        PageInfo<TrafficRecordView> pageInfo  = trafficRecordViewService.getTrafficRecordViewPageList2(limit, page);
        if(pageInfo == null){
            return  "{\"code\": 30020,\"message\":\"查询数据失败.\"}";
        }

        Map<String, Object> map = new HashMap<String, Object>();

        // Total counts all matching rows, while data holds only the current page's rows.
        map.put("total", pageInfo.getTotal());
        map.put("data", pageInfo.getList());
        map.put("code", 200);

        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(map);
        } catch (Exception e) {
            System.err.println("TrafficRecordViewController: getTrafficRecordViewPageList:");
            System.err.println("    > error: json failed.");
            return "{\"code\":30021,\"message\":\"转换json串失败.\"}";
        }
        return json;
    }

    //获取一页通行记录视图(带查询参数)
    @RequestMapping(value = "/getTrafficRecordViewPageListByParams", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getTrafficRecordViewPageListByParams(Integer page, Integer limit,String cardNumber,String deviceName, String groupName, String identityName,String message, Long time1,
                                                       Long time2, String userName, String profession, String nj,String className,String key) {

        //调用服务方法,得到PageInfo
        PageInfo<TrafficRecordView> pageInfo  = trafficRecordViewService.getTrafficRecordViewPageListByParams(limit, page, cardNumber, deviceName, groupName, identityName, time1, time2, userName,profession, nj,className,key);
        if(pageInfo == null){
            return  "{\"code\": 30020,\"message\":\"查询数据失败.\"}";
        }

        Map<String, Object> map = new HashMap<String, Object>();

        map.put("total", pageInfo.getTotal());
        map.put("data", pageInfo.getList());
        map.put("code", 200);

        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(map);
        } catch (Exception e) {
            System.err.println("TrafficRecordViewController: getTrafficRecordViewPageListByParams:");
            System.err.println("    > error: json failed.");
            return "{\"code\":30021,\"message\":\"转换json串失败.\"}";
        }
        return json;
    }

    //根据查询条件返回所有的通行记录

    @RequestMapping(value = "/getTrafficRecordListByParamsToExcel", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getTrafficRecordListByParamsToExcel(HttpServletRequest request, String cardNumber,String deviceName, String groupName, String identityName,String  message,Long time1,
                                                      Long time2, String userName, String profession){
        JSONObject resultJson=new JSONObject();
        //根据查询条件
        List<TrafficRecordView> list = trafficRecordViewService.getTrafficRecordListByParams(cardNumber, deviceName, groupName, identityName, time1, time2, userName, profession);
        String path= request.getSession().getServletContext().getRealPath("/download/");
        try {
            String sheetname = "sheet1";
            // The titles are positional, and toExcel.TrafficRecord receives them with the list in
            // this order.
            Vector columnName = new Vector();
            columnName.add("卡号");
            columnName.add("用户名");
            columnName.add("身份类别");
            columnName.add("设备名称");
            columnName.add("所在部门");
            columnName.add("专业");
            columnName.add("信息");
            columnName.add("通行时间");
            // 每次导出写自己的文件, 同时导出的用户互不覆盖
            String fileName = "通行信息Report_" + SimpleCryptUtility.getUUID() + ".xls";
            new toExcel().TrafficRecord(list,path+fileName,sheetname,columnName);
            // The context path prefixes the link so it resolves inside this app; for example, a
            // context of /ch gives /ch/download/ followed by the file name.
            String url = request.getSession().getServletContext().getContextPath();


            resultJson.put("downurl",url+"/download/"+fileName);
            resultJson.put("code", 200);
            resultJson.put("message", "导出成功");
            return resultJson.toString();
        } catch (Exception e) {
            // On any failure the stack trace is printed and the method falls through to return
            // null, so the client gets no JSON error object.
            e.printStackTrace();
        }
        return null;
    }



}
