/*
 * Serves school car records from SchoolCarRecordService over HTTP, either as JSON text or as a
 * downloaded .xls workbook. The three JSON endpoints fetch a list or a page, put total, data and
 * code 200 into a map and serialize it with Jackson; a null result or a serialization failure
 * instead returns a fixed JSON string with a numeric error code. The two export endpoints build a
 * one-sheet workbook with jxl under /WEB-INF/excel, write and close it, then stream the saved file
 * back to the client. Each request builds its own ObjectMapper, workbook and formatters, so the
 * service field is the only shared state.
 */
package com.calvaza.ch.sm.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.po.custom.SchoolCarRecord;
import com.calvaza.ch.sm.service.SchoolCarRecordService;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SchoolCarRecordController {

    /**
     * Every endpoint asks this service first and treats a null return as a failed query rather
     * than an empty result.
     */
    @Autowired
    private SchoolCarRecordService schoolCarRecordService;

    /**
     * 获取全部校车记录
     *
     */
    @RequestMapping(value = "/getSchoolCarRecords", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getSchoolCarRecords() {

        List<SchoolCarRecord> records = schoolCarRecordService.getSchoolCarRecords();

        // Only null is an error here; an empty list still succeeds, giving total 0 and an empty
        // data array.
        if(records == null) {
            return "{\"code\": 90000,\"message\":\"查询数据失败.\"}";
        }

        Map<String, Object> map = new HashMap<String, Object>();

        // Total is the list size, so here it always equals the length of data, unlike the paged
        // endpoint below.
        map.put("total", records.size());
        map.put("data", records);
        map.put("code", 200);

        // A serialization failure is caught and answered with code 90001 instead of propagating
        // out of the handler.
        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(map);
        } catch (Exception e) {
            System.err.println("SchoolCarRecordController: getSchoolCarRecords:");
            System.err.println("    > error: json failed.");
            return "{\"code\":90001,\"message\":\"转换json串失败.\"}";
        }
        return json;
    }


    /**
     * 根据条件获取校车记录
     *
     * @param cardNumber 卡号
     * @param userName 用户名
     * @param time1 开始时间
     * @param time2 结束时间
     * @param profession 专业
     * @param classname 班级
     * @return json
     */
    @RequestMapping(value = "/getSchoolCarRecordsByParams", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getSchoolCarRecordsByParams(String cardNumber, String userName, Long time1, Long time2, String profession, String classname) {

        // All six filters are passed through unchanged; time1 and time2 are Long wrappers, so they
        // bind as null when the request omits them.
        List<SchoolCarRecord> records = schoolCarRecordService.getSchoolCarRecordsByParams(cardNumber, userName, time1, time2, profession, classname);

        if(records == null) {
            return "{\"code\": 90000,\"message\":\"查询数据失败.\"}";
        }

        Map<String, Object> map = new HashMap<String, Object>();

        map.put("total", records.size());
        map.put("data", records);
        map.put("code", 200);

        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(map);
        } catch (Exception e) {
            System.err.println("SchoolCarRecordController: getSchoolCarRecords:");
            System.err.println("    > error: json failed.");
            return "{\"code\":90001,\"message\":\"转换json串失败.\"}";
        }
        return json;
    }


    /**
     * 获取校车记录一页
     *
     * @param page 请求页
     * @param limit 每页条数
     * @param cardNumber 卡号
     * @param userName 用户名
     * @param time1 开始时间
     * @param time2 结束时间
     * @param profession 专业
     * @param classname 班级
     * @return json
     */
    @RequestMapping(value = "/getSchoolCarRecordsPageListByParams", produces = "plain/text; charset=UTF-8")
    @ResponseBody
    public String getSchoolCarRecordsPageListByParams(Integer page, Integer limit, String cardNumber, String userName, Long time1, Long time2, String profession, String classname) {

        // Limit is passed ahead of page in this call, the reverse of the handler's own parameter
        // order.
        PageInfo<SchoolCarRecord> pageInfo = schoolCarRecordService.getSchoolCarRecordPageListByParams(limit, page, cardNumber, userName, time1, time2, profession, classname);

        if(pageInfo == null) {
            // The paged endpoint uses its own codes, 90002 and 90003, so a client can tell its
            // failures from those of the list endpoints.
            return "{\"code\": 90002,\"message\":\"查询数据失败.\"}";
        }

        Map<String, Object> map = new HashMap<String, Object>();

        // Total is the match count across all pages, while data holds only the requested page; for
        // example, 45 matches with limit 10 and page 5 give total 45 and 5 rows.
        map.put("total", pageInfo.getTotal());
        map.put("data", pageInfo.getList());
        map.put("code", 200);

        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(map);
        } catch (Exception e) {
            System.err.println("SchoolCarRecordController: getSchoolCarRecordPageListByParams:");
            System.err.println("    > error: json failed.");
            return "{\"code\":90003,\"message\":\"转换json串失败.\"}";
        }
        return json;
    }

    /**
     * 校车管理-数据导出-导出xls
     * 条件导出
     *
     * @param session 请求会话
     * @param response 请求响应
     * @param cardNumber 卡号
     * @param userName 用户名
     * @param time1 开始时间
     * @param time2 结束时间
     * @param profession 专业
     * @param classname 班级
     * @throws Exception 异常
     */
    @RequestMapping(value = "getSchoolCarRecordsExcelByParams", method = RequestMethod.GET)
    public void getSchoolCarRecordsExcelByParams(HttpSession session, HttpServletResponse response, String cardNumber, String userName, Long time1, Long time2, String profession, String classname) throws Exception {

        // 数据
        List<SchoolCarRecord> records = schoolCarRecordService.getSchoolCarRecordsByParams(cardNumber, userName, time1, time2, profession, classname);
        // With no records the handler returns without writing anything to the response, so the
        // client gets an empty reply and no file.
        if(records == null) {
            return;
        }

        // 获取服务器文件物理地址
        Date d = new Date();
        // A second-resolution timestamp goes into the file name, so exports made in different
        // seconds get different files.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = "校车记录_条件查询_" + f.format(d) + ".xls";
        // The file is written inside the deployed web application's WEB-INF/excel directory,
        // resolved through the servlet context.
        String filePath =  session.getServletContext().getRealPath("/WEB-INF/excel") + File.separator + fileName;
        System.out.println(filePath);


        File excelFile = new File(filePath);

        // 创建工作簿
        WritableWorkbook wwb = Workbook.createWorkbook(excelFile);
        if(!excelFile.exists() || excelFile.isDirectory()) {
            excelFile.createNewFile();
        }

        // 创建新的工作表
        WritableSheet ws = wwb.createSheet("列表 1", 0);

        // 第一行，设置列标题
        ws.addCell(new Label(0, 0, "姓名"));
        // The column order here is fixed and must match the column indexes 0 to 4 used in the row
        // loop below.
        ws.addCell(new Label(1, 0, "卡号"));
        ws.addCell(new Label(2, 0, "专业"));
        ws.addCell(new Label(3, 0, "班级"));
        ws.addCell(new Label(4, 0, "乘车时间"));


        // 第2行起
        int index = 0;
        // Row 0 holds the titles, so record number index goes to row index + 1; the third record,
        // with index 2, lands in row 3.
        for (SchoolCarRecord record : records) {
            ws.addCell(new Label(0, index + 1, record.getUserName()));
            ws.addCell(new Label(1, index + 1, record.getCardNumber()));

            ws.addCell(new Label(2, index + 1, record.getProfession()));
            ws.addCell(new Label(3, index + 1, record.getClassname()));

            // The timestamp is taken as milliseconds since the epoch and formatted in the JVM's
            // default time zone.
            Date date = new Date(record.getTimestamp());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ws.addCell(new Label(4, index + 1, formatter.format(date)));

            index++;
        }

        // 写入数据到文件
        wwb.write();
        // Closing after write finishes the file on disk; it has to come before the file is
        // reopened for streaming below.
        wwb.close();



        // 给客户端发送文件
        String filename = new String(fileName.getBytes(), "ISO-8859-1");
        // The name's bytes in the platform charset are remapped one byte per char through
        // ISO-8859-1, so the header carries those raw bytes.
        response.addHeader("Content-Disposition", "filename=" + filename);
        ServletOutputStream outputStream = response.getOutputStream();
        FileInputStream fileInputStream = new FileInputStream(filePath);

        byte[] b = new byte[1024];
        int j = 0;

        // Copies in 1024-byte chunks; read returns -1 at end of file, which ends the loop.
        while ((j = fileInputStream.read(b)) > 0) {
            outputStream.write(b, 0, j);
        }

        // The input file is closed before the response stream is flushed and closed; the saved
        // file itself stays in the excel directory.
        fileInputStream.close();
        outputStream.flush();
        outputStream.close();
    }




    /**
     * 校车管理-数据导出-导出xls
     *
     * @param session 请求会话
     * @param response 请求响应
     * @throws Exception 异常
     */
    @RequestMapping(value = "getSchoolCarRecordsExcel", method = RequestMethod.GET)
    public void getSchoolCarRecordsExcel(HttpSession session, HttpServletResponse response) throws Exception {

        // 数据
        List<SchoolCarRecord> records = schoolCarRecordService.getSchoolCarRecords();
        // Same as the filtered export: a null list ends the request with no body.
        if(records == null) {
            return;
        }

        // 获取服务器文件物理地址
        Date d = new Date();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        // Differs from the filtered export only in the data source and the file name prefix; the
        // sheet layout and streaming steps are the same.
        String fileName = "校车记录_" + f.format(d) + ".xls";
        String filePath =  session.getServletContext().getRealPath("/WEB-INF/excel") + File.separator + fileName;


        File excelFile = new File(filePath);

        // 创建工作簿
        WritableWorkbook wwb = Workbook.createWorkbook(excelFile);
        if(!excelFile.exists() || excelFile.isDirectory()) {
            excelFile.createNewFile();
        }

        // 创建新的工作表
        WritableSheet ws = wwb.createSheet("列表 1", 0);

        // 第一行，设置列标题
        ws.addCell(new Label(0, 0, "姓名"));
        ws.addCell(new Label(1, 0, "卡号"));
        ws.addCell(new Label(2, 0, "专业"));
        ws.addCell(new Label(3, 0, "班级"));
        ws.addCell(new Label(4, 0, "乘车时间"));


        // 第2行起
        int index = 0;
        for (SchoolCarRecord record : records) {
            ws.addCell(new Label(0, index + 1, record.getUserName()));
            ws.addCell(new Label(1, index + 1, record.getCardNumber()));

            ws.addCell(new Label(2, index + 1, record.getProfession()));
            ws.addCell(new Label(3, index + 1, record.getClassname()));

            Date date = new Date(record.getTimestamp());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ws.addCell(new Label(4, index + 1, formatter.format(date)));

            index++;
        }

        // 写入数据到文件
        wwb.write();
        wwb.close();



        // 给客户端发送文件
        String filename = new String(fileName.getBytes(), "ISO-8859-1");
        response.addHeader("Content-Disposition", "filename=" + filename);
        ServletOutputStream outputStream = response.getOutputStream();
        FileInputStream fileInputStream = new FileInputStream(filePath);

        byte[] b = new byte[1024];
        int j = 0;

        while ((j = fileInputStream.read(b)) > 0) {
            outputStream.write(b, 0, j);
        }

        fileInputStream.close();
        outputStream.flush();
        outputStream.close();
    }
}
