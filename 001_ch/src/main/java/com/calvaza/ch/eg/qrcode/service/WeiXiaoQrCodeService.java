/*
 * Turns a QR code scanned at the gate into a campus card number and identity type. It sends a
 * signed form request to the campus-code URL, parses the JSON reply and stores a record of the
 * attempt. Request, parse and insert failures are each caught and logged on their own, so the
 * method always reaches the record insert and returns an object. Only a null or empty code returns
 * null.
 */
package com.calvaza.ch.eg.qrcode.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvaza.ch.eg.qrcode.mapper.QrcodeWeixiaoRecordMapper;
import com.calvaza.ch.eg.qrcode.po.QrcodeWeixiaoRecord;
import com.calvaza.ch.sm.po.custom.ResultQrCode;
import com.calvaza.ch.sm.utilities.MySignatureUtil;
import com.calvaza.ch.sm.utilities.PostUtility;
import com.calvaza.ch.sm.utilities.QStringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 	出入门禁接收二维码：根据二维码对接微校接口，验证身份。
 */
@Service
public class WeiXiaoQrCodeService {
	
	@Autowired
	private QrcodeWeixiaoRecordMapper qrcodeWeixiaoRecordMapper;
	@Value("${weixiao.campus-code.url}")
	private String campusCodeUrl;

	/**
	 *      根据道闸扫码枪扫描到的二维码（访客的和教职员工的），向微校平台获取一卡通用户信息。
	 * 
	 * @param authCode 二维码内容
	 * @return 一卡通号和身份类型；authCode为空时返回null。
	 */
	public ResultQrCode campusCode(String authCode) {
		
		if(authCode == null || authCode.equals("")) {
			return null;
		}
		
		String responseString = null;
		Long stampRequest = null;
		
		Map<String,String> data = new HashMap<String,String>();
		try {
			data.put("app_key", "YOUR_CAMPUS_CODE_APP_KEY");
			// The timestamp is epoch seconds. The nonce is new for each call.
			data.put("timestamp", "" + System.currentTimeMillis() / 1000);
			data.put("nonce", UUID.randomUUID().toString());
			data.put("scene", "4");			//场景码
			data.put("device_no", "123456");
			data.put("location", "测试扫码地址");
			data.put("auth_code", authCode);
			data.put("school_code", "YOUR_SCHOOL_CODE");
			// The signature is computed before the signature entry is added to the map, so it
			// covers every other parameter, including the scanned code.
			String sign = MySignatureUtil.generateSignature(data, "YOUR_CAMPUS_CODE_APP_SECRET", MySignatureUtil.SignType.MD5);
			data.put("signature", sign);
			// This is taken just before the post, so the record holds the send time in
			// milliseconds. It stays null if building the request threw.
			stampRequest = System.currentTimeMillis();
			responseString = PostUtility.doPost(campusCodeUrl, data);
		
		}catch(Exception e) {
			System.err.println("WeiXiaoQrCodeService: campusCode: ");
			System.err.println("    > error: request failed.");
			System.err.println("    > response = " + responseString);
			e.printStackTrace();
		}
	
		Integer code = null;
		String cardNumber = null;
		String identityType = null;
		String message = null;
		/**
		 *    解析微校返回内容：code为0时读取用户的一卡通号和身份类型，否则读取错误消息。
		 */
		JsonNode jsonNode = null;
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// A missing reply or a missing field throws somewhere in this block and is caught,
			// which leaves the values not yet read as null.
			jsonNode = objectMapper.readTree(responseString);
			code = jsonNode.get("code").asInt();
			if(code != 0) {
				message = QStringUtil.decodeUnicode(jsonNode.get("message").asText());
			}else {
				cardNumber = jsonNode.get("user").get("card_number").asText();
				identityType = jsonNode.get("user").get("identity_type").asText();
			}
		}catch(Exception e) {
			System.err.println("WeiXiaoQrCodeService: campusCode: ");
			System.err.println("    > error: json parse failed.");
			System.err.println("    > response = " + responseString);
			e.printStackTrace();
		}
		
		//记录，返回结果
		QrcodeWeixiaoRecord record = new QrcodeWeixiaoRecord();
		record.setStampRequest(stampRequest);
		record.setQrcode(authCode);
		record.setResponse(responseString);
		record.setCode(code);
		record.setCardNumber(cardNumber);
		record.setMessage(message);
		// Status 1 needs a non-empty body, a parsed tree and code 0. Every other outcome is stored
		// as 0.
		if(responseString != null && !responseString.equals("") && jsonNode != null && code != null && code == 0) {
			record.setStatus(1);
		}else {
			record.setStatus(0);
		}
		
		try {
			// A failed insert is only logged, and the lookup result is still returned.
			qrcodeWeixiaoRecordMapper.insertSelective(record);
		}catch(Exception e) {
			System.err.println("WeiXiaoQrCodeService: campusCode: ");
			System.err.println("    > error: record insert int database failed.");
			e.printStackTrace();
		}
		// A failed lookup shows up here as null card number and identity type, not as a null
		// return.
		ResultQrCode resultQrCode = new ResultQrCode();
		resultQrCode.setCardNumber(cardNumber);
		resultQrCode.setIdentityType(identityType);
		return resultQrCode;
	}

	

}
