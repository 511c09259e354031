/*
 * Turns a campus QR auth code into a card number by calling the WeiXiao campus-code service. The
 * request parameters are checked and innerId is verified through InnerAppIdService. A signed map
 * is then posted to campusCodeUrl, and the JSON reply is read for code and user.card_number. Each
 * failure path records the attempt through insertQrCodeDecode with its own status number and
 * returns either an empty string or an error JSON, while the success path returns the card number
 * without recording anything here.
 */
package com.calvaza.ch.eg.qrcode.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvaza.ch.eg.qrcode.service.InnerAppIdService;
import com.calvaza.ch.eg.qrcode.service.WxQrCodeDecodeService;
import com.calvaza.ch.sm.utilities.MySignatureUtil;
import com.calvaza.ch.sm.utilities.PostUtility;
import com.calvaza.ch.sm.utilities.QStringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class WeiXiaoQRCodeController {
    @Autowired
    private WxQrCodeDecodeService wxQrCodeDecodeService;
    @Autowired
    private InnerAppIdService innerAppIdService;
    @Value("${weixiao.campus-code.url}")
    private String campusCodeUrl;

    @RequestMapping(value = "weiXiaoQRCodeDecode", produces = "text/html; charset=utf-8")
    @ResponseBody
    public String weiXiaoQRCodeDecode(@RequestParam(value = "authCode", required = false) String authCode, @RequestParam(value = "innerId", required = false) String innerId) {
        // Taken before any check, so every failure record carries the time the request arrived.
        Long stampCreate = System.currentTimeMillis();

        if (authCode == null || authCode.isEmpty() || innerId == null || innerId.isEmpty()) {
            System.err.println("");
            System.err.println("    > parameter is null.");
            // No request exists yet, so the nonce argument is null, whereas later failure records
            // pass the nonce that was sent.
            this.wxQrCodeDecodeService.insertQrCodeDecode(stampCreate,null,authCode,innerId,"",5);
            return "";
        }
        boolean exist = this.innerAppIdService.checkAppIdExist(innerId);
        if (!exist) {
            System.err.println("");
            System.err.println("    > inner app id illegal.");
            this.wxQrCodeDecodeService.insertQrCodeDecode(stampCreate,null,authCode,innerId,"",6);
            return "";
        }

        Map<String, String> data = new HashMap<>();
        data.put("app_key", "");
        // Seconds since the epoch as text, so 1700000000123 ms becomes "1700000000".
        data.put("timestamp", System.currentTimeMillis() / 1000 + "");
        data.put("nonce", UUID.randomUUID().toString());
        data.put("scene", "4");
        data.put("device_no", "123456");
        data.put("location", "");
        data.put("auth_code", authCode);
        data.put("school_code", "");
        String sign = null;
        try {
            // The signature is computed over the map before the signature key is added, so it
            // never covers itself, and any key added after this line would go unsigned.
            sign = MySignatureUtil.generateSignature(data, "", MySignatureUtil.SignType.MD5);
        } catch (Exception e) {
            System.err.println("");
            System.err.println("    > Sign the data failed.");
            e.printStackTrace();
            this.wxQrCodeDecodeService.insertQrCodeDecode(stampCreate, data.get("nonce"), authCode, innerId, "",7);
            return "";
        }
        data.put("signature", sign);

        String wxCode = null;
        try {
            wxCode = PostUtility.doPost(campusCodeUrl, data);
        } catch (Exception e) {
            System.err.println("");
            System.err.println("    > WeiXiao decode qrcode failed.");
            e.printStackTrace();
            this.wxQrCodeDecodeService.insertQrCodeDecode(stampCreate ,data.get("nonce"), authCode, innerId, null,0);
            return "";
        }

        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode jsonNode = null;
        try {
            jsonNode = objectMapper.readTree(wxCode);
            // A reply whose code is missing or null is turned into an exception so it shares the
            // parse-failure path, status 3, which stores the raw reply.
            if (jsonNode == null || !jsonNode.hasNonNull("code"))
                throw new Exception("json node or its code is null.");
        } catch (Exception e) {
            System.err.println("");
            System.err.println("    > parse wei xiao code json string failed.");
            this.wxQrCodeDecodeService.insertQrCodeDecode(stampCreate, data.get("nonce"), authCode, innerId, wxCode,3);
            return "";
        }

        int code = jsonNode.get("code").asInt();
        if (code != 0) {
            String message = QStringUtil.decodeUnicode(jsonNode.get("message").asText());
            System.err.println("");
            System.err.println("    > the code responsed is not 0.");
            System.err.println("    > message = " + message);
            // The record keeps the code and decoded message joined by a colon, as in
            // 40001:expired, and the caller gets the message as the error field.
            this.wxQrCodeDecodeService.insertQrCodeDecode(stampCreate, data.get("nonce"), authCode, innerId, "" + code + ":" + message,1);
            return "{\"error\":\""+message+"\"}";
        }

        String cardNumber = null;
        try {
            // A missing user or card_number node makes get return null, so the next call throws
            // and the request lands in status 4. A JSON null card_number yields the text null
            // instead.
            cardNumber = jsonNode.get("user").get("card_number").asText();
        } catch (Exception e) {
            System.err.println("");
            System.err.println("    > get user info failed.");
            e.printStackTrace();
            this.wxQrCodeDecodeService.insertQrCodeDecode(stampCreate ,data.get("nonce"), authCode, innerId, wxCode,4);
            return "{\"error\":\"\u00fb\ufffd\ufffduser\ufffd\ufffd\u03e2\"}";
        }

        return "{\"cardNumber\":\"" + cardNumber + "\", \"error\":\"\"}";
    }
}
