/*
 * Handles HTTP POST calls from door access devices and answers each with a hand-built JSON string.
 * The QR-code handler resolves the code through the campus code service and looks up holder
 * details by card number. It then decides admission in a fixed order: identity-type rules for the
 * device first, then a per-card device pairing, then an external check URL for identity types "6"
 * and "0". Most outcomes are written as traffic records with a pass flag of 1 or 0. The card
 * handler only logs its input and returns a fixed reply, while the upload handler turns a flat
 * string map of capture data into an entity and inserts it through a mapper.
 */
package com.calvaza.ch.eg.api.device.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvaza.ch.eg.qrcode.mapper.BaishengImageUploadMapper;
import com.calvaza.ch.eg.qrcode.po.BaishengImageUpload;
import com.calvaza.ch.eg.qrcode.service.WeiXiaoQrCodeService;
import com.calvaza.ch.sm.po.custom.IdentityDevice;
import com.calvaza.ch.sm.po.custom.ResultQrCode;
import com.calvaza.ch.sm.po.custom.UserDevice;
import com.calvaza.ch.sm.po.custom.WeiXiaoSerialNumber;
import com.calvaza.ch.sm.service.TrafficRecordService;
import com.calvaza.ch.sm.service.UserDeviceService;
import com.calvaza.ch.sm.service.WeixiaoSerialNumberService;
import com.calvaza.ch.sm.utilities.PostUtility;
import com.calvaza.ch.sm.utilities.TimeExchange;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 百胜智能蓝牙电子门禁接口
 */

@Controller
public class DeviceBaiShengController {

    /**
     * Turns a raw QR string into a card number and an identity type through campusCode; a null
     * result ends the request with status 501.
     */
    @Autowired
    private WeiXiaoQrCodeService weiXiaoQrCodeService;
    /**
     * Provides both permission lookups: allowed identity types per device, and card-to-device
     * pairings.
     */
    @Autowired
    private UserDeviceService userDeviceService;
    /**
     * From the empty-identity check onward, every outcome except a missing card number is recorded
     * through insertTrafficRecord, with the pass flag as the seventh argument.
     */
    @Autowired
    private TrafficRecordService trafficRecordService;
    /**
     * Used only to fill name, profession and class for traffic records; a missing entry leaves
     * them null and does not block the door.
     */
    @Autowired
    private WeixiaoSerialNumberService weixiaoSerialNumberService;
    /**
     * Target of insertSelective in SyncPerson, where a result of 0 rows is turned into the failure
     * reply.
     */
    @Autowired
    private BaishengImageUploadMapper baishengImageUploadMapper;
    /**
     * The value is joined directly with "?visitor_card_number=", so it is expected to carry no
     * query part of its own.
     */
    @Value("${eg.visitor-check.url}")
    private String visitorCheckUrl;

    /**
     * The status field in the body carries the outcome: 200 means allow, 500 to 504 mean refuse,
     * and errorCode is 1 only on the 200 replies.
     */
    @PostMapping("api/v1/jw/openDoorByQrCode")
    @ResponseBody
    public String openDoorByQrCode(@RequestBody Map<String, String> param) {
        System.out.println("openDoorByQrCode:");
        // 获取参数
        String qrCode = param.get("qrCode");
        String deviceId = param.get("deviceId");
        // Set only on the path where identity type "6" or "0" reaches the external check.
        String responseString = null;
        // 参数检验
        if (null == qrCode || qrCode.isEmpty() || null == deviceId || deviceId.isEmpty()) {

            System.err.println("DeviceBaiShengController: openDoorByQrCode: ");
            System.err.println("    >   qrCode = " + qrCode);
            System.err.println("    > deviceId = " + deviceId);

            // Returned before any service call, so nothing is recorded when a parameter is
            // missing.
            return "{\"status\":500, \"errorCode\":0, \"errorDesc\":\"参数为空\"}";
        }
        // 当前时间戳
        Long stampRecord = System.currentTimeMillis();
        // Stored with each traffic record to show which endpoint wrote it.
        String interfaceName = "DeviceBaiShengController.openDoorByQrCode";
        // 请求微校接口获得【二维码】的解析结果
        ResultQrCode resultQrCode = weiXiaoQrCodeService.campusCode(qrCode);
        // 解析结果校验
        if (null == resultQrCode) {

            System.err.println("DeviceBaiShengController: openDoorByQrCode: ");
            System.err.println("    >   qrCode = " + qrCode);
            System.err.println("    > deviceId = " + deviceId);
            // No traffic record is written here, because there is no card number or identity to
            // record yet.
            return "{\"status\":501, \"errorCode\":0, \"errorDesc\":\"无效二维码或解析失败\"}";
        }
        // 获取【微校卡号】和【微校用户身份类别】
        String cardNumber = resultQrCode.getCardNumber();
        // APP条码扫描进出记录新增用户信息
        String userName = null;
        String profession = null;
        String classname = null;
        // The code can resolve without a card number; the lookup is then skipped and the name
        // fields stay null in later records.
        if (null != cardNumber) {
            WeiXiaoSerialNumber wxsn = weixiaoSerialNumberService.getSerialNumberByCardNumber(cardNumber);
            if (null != wxsn) {
                userName = wxsn.getName();
                profession = wxsn.getProfession();
                classname = wxsn.getClassname();
            }
        }
        String identityType = resultQrCode.getIdentityType();
        // 【打印卡号】
        System.out.println("微校返回卡号: " + resultQrCode.getCardNumber());
        // 【打印用户身份类别】
        System.out.println("微校返回身份类别：" + identityType);
        // 校验
        if (null == identityType || identityType.isEmpty()) {

            System.err.println("DeviceBaiShengController: openDoorByQrCode: ");
            System.err.println("    >   qrCode = " + qrCode);
            System.err.println("    > deviceId = " + deviceId);
            // Recorded with pass flag 0 and a null identity type, before any permission lookup.
            trafficRecordService.insertTrafficRecord(null, null, cardNumber, userName, null, stampRecord, 0, deviceId, "微校返回的用户身份类型为空.", interfaceName, profession, classname);
            return "{\"status\":502, \"errorCode\":0, \"errorDesc\":\"微校返回的用户身份类型为空.\"}";
        }
        // 根据【微校用户身份类别】选择【放行权限策略】
        // 根据【实体门禁设备编号】和【微校用户身份类别】查表获取【资源集群编号】
        List<IdentityDevice> identityDevices = userDeviceService.selectIdentityDeviceBySerialAndIdentityType(deviceId, identityType);
        // 发现符合条件的记录则放行
        if (null == identityDevices || identityDevices.size() <= 0) {
            // This branch runs only when the device has no rule for this identity type; the
            // per-card fallback cannot run without a card number.
            if (null == cardNumber) {

                System.err.println("DeviceBaiShengController: openDoorByQrCode: ");
                System.err.println("    >   qrCode = " + qrCode);
                System.err.println("    > deviceId = " + deviceId);
                return "{\"status\":503, \"errorCode\":0, \"errorDesc\":\"解析得到的微校卡号为空.\"}";
            }
            // 根据【微校卡号】和【实体门禁设备编号】查表获取【用户平台编号】
            List<UserDevice> userDevices = userDeviceService.selectUserDeviceBySerialAndCardnum(cardNumber, deviceId);
            // 发现符合条件的记录则放行
            if (null == userDevices || userDevices.size() == 0) {

                System.err.println("DeviceBaiShengController: openDoorByQrCode: ");
                System.err.println("    > error: no user device pair");
                System.err.println("    > card_number = " + cardNumber);
                System.err.println("    >   device_id = " + deviceId);
                trafficRecordService.insertTrafficRecord(null, null, cardNumber, userName, identityType, stampRecord, 0, deviceId, "用户无权通过此门禁.", interfaceName, profession, classname);
                return "{\"status\":504, \"errorCode\":0, \"errorDesc\":\"用户无权通过此门禁.\"}";
            }
            // When several pairings match, only the first supplies the device and group ids for
            // the record; access is granted either way.
            UserDevice userDevice = userDevices.get(0);
            trafficRecordService.insertTrafficRecord(userDevice.getDeviceId(), userDevice.getGroupId(), cardNumber, userName, identityType, stampRecord, 1, deviceId, "允许通过,此用户有权通过此门禁设备.", interfaceName, profession, classname);
            return "{\"status\":200, \"errorCode\":1, \"errorDesc\":\"允许通过,此用户有权通过此门禁设备.\"}";
        }
        // 其它身份类型，直接放行
        if (!identityType.equals("6") && !identityType.equals("0")) {
        	// This point is reached when the device allows this identity type. Types other than
        	// "6" and "0" pass at once under the first rule's device id. For example, type "2"
        	// with a matching rule returns 200 here, while type "6" continues to the external
        	// check.
        	System.out.println("未中断：" + cardNumber);
            trafficRecordService.insertTrafficRecord(identityDevices.get(0).getIdDevice(), null, cardNumber, userName, identityType, stampRecord, 1, deviceId, "标注-允许通过,设备允许此类型微校身份用户通过.", interfaceName, profession, classname);
            return "{\"status\":200, \"errorCode\":1, \"errorDesc\":\"允许通过,设备允许此类型微校身份用户通过.\"}";
        }
        // 访客身份类型需要请求外部接口验证身份
        System.out.println("访客进入时间："+TimeExchange.getTime());
        System.out.println("访客号："+cardNumber);
        System.out.println("访客名："+userName);
        // Sends an empty body with the card number joined unencoded into the query; a null card
        // number becomes the text "null".
        responseString = PostUtility.sendPost(visitorCheckUrl + "?visitor_card_number="+cardNumber, "");
        System.out.println(responseString);
        // 访客接口返回error或无应答则拒绝通过
        if (responseString == null || responseString.equals("error")) {
            System.out.println("访客号："+cardNumber+"，无权限访问");
            trafficRecordService.insertTrafficRecord(identityDevices.get(0).getIdDevice(), null, cardNumber, userName, identityType, stampRecord, 0, deviceId, "标注-不允许通过,访客身份未经验证.", interfaceName, profession, classname);
            // Reuses the same 504 reply as a missing card pairing, so the device sees both
            // refusals alike; only the record's pass flag 0 and note tell them apart.
            return "{\"status\":504, \"errorCode\":0, \"errorDesc\":\"用户无权通过此门禁.\"}";
        }
        // 访客验证有应答且未返回error则放行
        System.out.println("未中断："+cardNumber);
        // The reply text is not parsed, so any non-null answer other than exactly "error" counts
        // as approval, including an empty string.
        trafficRecordService.insertTrafficRecord(identityDevices.get(0).getIdDevice(), null, cardNumber, userName, identityType, stampRecord, 1, deviceId, "标注-允许通过,设备允许此类型微校身份用户通过.", interfaceName, profession, classname);
        return "{\"status\":200, \"errorCode\":1, \"errorDesc\":\"允许通过,设备允许此类型微校身份用户通过.\"}";
    }

    /**
     * Reads cardNo and deviceId only to log them; no lookup or record follows, and the fixed reply
     * carries status 500 with errorCode 1.
     */
    @PostMapping("api/v1/jw/openDoorByCard")
    @ResponseBody
    public String openDoorByCard(@RequestBody Map<String, String> param) {
        // 获取参数
        String cardNo = param.get("cardNo");
        String deviceId = param.get("deviceId");

        System.out.println("DeviceBaiShengController: openDoorByCard:");
        System.out.println("    >   cardNo = " + cardNo);
        System.out.println("    > deviceId = " + deviceId);

        // 构建数据
        String json = "{\"status\":500, \"errorCode\":1, \"errorDesc\":\"已授权\"}";
        return json;
    }

    /**
     * Accepts capture uploads as a flat map of strings; the reply uses code 0 with success "true",
     * or code 1 with success "false" when saving fails.
     */
    @PostMapping("/record/upload/online")
    @ResponseBody
    public String SyncPerson(@RequestBody Map<String, String> param) {
        String json = "{\"code\":0, \"msg\":\"OK\", \"success\":\"true\"}";
        // A null map returns the success reply without storing anything.
        if (null == param || param.equals("")) { return json; }
        String info = null;
        // Turns the map back into JSON only so that the failure log below can show the whole
        // payload.
        ObjectMapper objectMapper = new ObjectMapper();
        try { info = objectMapper.writeValueAsString(param); } catch (Exception e) {
            System.err.println("DeviceBaiShengController: SyncPerson: ");
            System.err.println("    > param " + param);
            e.printStackTrace();
            return json;
        }

        BaishengImageUpload record = new BaishengImageUpload();
        try {
            record.setCaptureImg(param.get("capture_img"));
            record.setDevSno(param.get("dev_sno"));
            record.setPersonId(param.get("person_id"));
            record.setPersonName(param.get("person_name"));
            record.setPersonType(param.get("person_type"));
            // platformUrl and platformPort use camelCase keys while most other keys use
            // snake_case, so senders must match each spelling exactly.
            record.setPlatformUrl(param.get("platformUrl"));
            record.setToken(param.get("token"));
            // Numeric fields go through valueOf. A missing key gives null, but a present
            // non-numeric value throws NumberFormatException, which the catch turns into code 1.
            // For example, "0.93" becomes 0.93, while "abc" fails the whole save.
            Double captureScore = param.get("capture_score") == null ? null : Double.valueOf(param.get("capture_score"));
            record.setCaptureScore(captureScore);
            Integer captureStatus = param.get("capture_status") == null ? null : Integer.valueOf(param.get("capture_status"));
            record.setCaptureStatus(captureStatus);
            Long captureTime = param.get("capture_time") == null ? null : Long.valueOf(param.get("capture_time"));
            record.setCaptureTime(captureTime);
            Integer cardType = param.get("card_type") == null ? null : Integer.valueOf(param.get("card_type"));
            record.setCardType(cardType);
            Integer cmpType = param.get("cmp_type") == null ? null : Integer.valueOf(param.get("cmp_type"));
            record.setCmpType(cmpType);
            // hasMask is never null: a missing key, or any text other than "true" in any letter
            // case, gives false.
            Boolean hasmask = Boolean.valueOf(param.get("hasMask"));
            record.setHasmask(hasmask);
            Double personTemperature = param.get("person_temperature") == null ? null : Double.valueOf(param.get("person_temperature"));
            record.setPersonTemperature(personTemperature);
            Integer sex = param.get("sex") == null ? null : Integer.valueOf(param.get("sex"));
            record.setSex(sex);
            Integer port = param.get("platformPort") == null ? null : Integer.valueOf(param.get("platformPort"));
            record.setPlatformPort(port);
            int count = baishengImageUploadMapper.insertSelective(record);
            // Throwing here sends a zero-row insert to the same catch as a parse error, so both
            // return code 1.
            if (count == 0) { throw new Exception("insert into database failed."); }
        } catch (Exception e) {
            System.err.println("DeviceBaiShengController: SyncPerson: ");
            System.err.println("    > info = " + info);
            // Only the serialized payload is logged here, not the exception itself.
            return "{\"code\":1, \"msg\":\"记录保存失败\", \"success\":\"false\"}";
        }
        return json;
    }
}
