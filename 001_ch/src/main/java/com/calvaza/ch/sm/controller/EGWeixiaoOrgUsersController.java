/*
 * Turns a QR code into an AES-encrypted user record for callers holding a valid appKey.
 * AppKeyService supplies the app's key, WeiXiaoQrCodeService decodes the code into a card number,
 * WeixiaoSerialNumberService maps the card to a serial number and name, and SimpleCryptUtility
 * encrypts the result with that key. getSerialNumberBK logs each of its outcomes through
 * SnRequestRecordService, while two helper endpoints return a fixed card's plain serial number and
 * decrypt a given string.
 */
package com.calvaza.ch.sm.controller;

import com.calvaza.ch.eg.qrcode.service.WeiXiaoQrCodeService;
import com.calvaza.ch.sm.po.custom.ResultQrCode;
import com.calvaza.ch.sm.po.custom.WeiXiaoSerialNumber;
import com.calvaza.ch.sm.service.AppKeyService;
import com.calvaza.ch.sm.service.SnRequestRecordService;
import com.calvaza.ch.sm.service.WeixiaoSerialNumberService;
import com.calvaza.ch.sm.utilities.SimpleCryptUtility;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EGWeixiaoOrgUsersController {

	@Autowired
	private WeiXiaoQrCodeService weiXiaoQrCodeService;
	
	@Autowired
	private AppKeyService appkeyService;
	
	@Autowired
	private WeixiaoSerialNumberService weiXiaoSerialNumberService;
	
	@Autowired
	private SnRequestRecordService snRequestRecordService;
	
	
	@RequestMapping("test2")
	@ResponseBody
	public String test(String appKey)
	{
		// 与 getSerialNumberBK 一样, 只答有效的appKey
		if(appkeyService.getEncryptKeyByAppId(appKey, "sn") == null)
		{
			return "{\"errorCode\":-2, \"errorDesc\":\"app key is invalid.\"}";
		}
		// Looks up a fixed card number and returns its serial number as plain text, with no
		// encryption and no request record.
		WeiXiaoSerialNumber userInfo = weiXiaoSerialNumberService.getSerialNumberByCardNumber2("REG6061000213");
		return userInfo.getSerialNumber();
	}
	
	@RequestMapping("getSerialNumberBK")
	@ResponseBody
	public String getSerialNumberBK(@RequestBody Map<String,String> param)
	{
		// One timestamp per request is shared by every insertRecord call and by the encrypted
		// payload, so a record and the data it produced carry the same value.
		Long timestamp = System.currentTimeMillis();
		String interfaceName = "EGWeixiaoOrgUsersController.getSerialNumberBK";
		
		System.out.println("EGWeixiaoOrgUsersController: getSerialNumberBK:");
		
		String qrCode = param.get("qrCode");
		String appKey = param.get("appKey");
		
		if(qrCode == null || qrCode.isEmpty() || appKey == null || appKey.isEmpty())
		{
			System.err.println("EGWeixiaoOrgUsersController: getSerialNumberBK: ");
			System.err.println("    > 输入参数为空.");
			System.err.println("    > qrCode = " + qrCode);
			System.err.println("    > appKey = " + appKey);
			// Each failure path writes a record with status 0 and its own message, then returns
			// errorCode -1 to -5. Only the success path writes status 1.
			snRequestRecordService.insertRecord(appKey, qrCode, null, null, null, timestamp, 0, interfaceName, "传入参数为空.",null,null,null);
			return "{\"errorCode\":-1, \"errorDesc\":\"parameters is empty.\"}";
		}
		
		/*
		 * 验证appKey是否有效
		 */
		String encryptKey = null;
		// A null result means no key was found for this appKey under "sn". A non-null key is
		// reused below as the AES key.
		encryptKey = appkeyService.getEncryptKeyByAppId(appKey, "sn");
		if(encryptKey == null)
		{
			snRequestRecordService.insertRecord(appKey, qrCode, null, null, null, timestamp, 0, interfaceName, "无效的appKey.",null,null,null);
			return "{\"errorCode\":-2, \"errorDesc\":\"app key is invalid.\"}";
		}
		
		
		
		ResultQrCode resultQrCode = weiXiaoQrCodeService.campusCode(qrCode);
		if(resultQrCode == null)
		{
			System.err.println("EGWeixiaoOrgUsersController: getSerialNumberBK: ");
			System.err.println("    > 解析二维码失败.");
			System.err.println("    > qrCode = " + qrCode);
			System.err.println("    > appKey = " + appKey);
			
			snRequestRecordService.insertRecord(appKey, qrCode, null, null, null, timestamp, 0, interfaceName, "微校二维码解码失败.",null,null,null);
			return "{\"errorCode\":-3, \"errorDesc\":\"parse qr code failed.\"}";
		}

		// A non-empty errMessage on the result, rather than a null, signals that the lookup
		// failed. That text is passed back to the caller as errorDesc.
		WeiXiaoSerialNumber userInfo = weiXiaoSerialNumberService.getSerialNumberByCardNumber2(resultQrCode.getCardNumber());
		
		if(userInfo.getErrMessage() != null && !userInfo.getErrMessage().isEmpty())
		{
			System.err.println("EGWeixiaoOrgUsersController: getSerialNumberBK: ");
			System.err.println("    > 获取用户编号失败.");
			System.err.println("    > errmsg = " + userInfo.getErrMessage());
			
			// From here on the record also carries the card number. Name, profession and classname
			// are added from the encryption step onward, and the encrypted data and serial number
			// only on success.
			snRequestRecordService.insertRecord(appKey, qrCode, resultQrCode.getCardNumber(), null, null, timestamp, 0, interfaceName, "获取用户编号失败:" + userInfo.getErrMessage() + ".",null,null,null);
			
			return "{\"errorCode\":-4, \"errorDesc\":\"" + userInfo.getErrMessage() + "\"}";
		}
		
		String dataEncrypted = null;
		try
		{
			// The plaintext is a small JSON object holding the serial number, the name, the
			// request timestamp and six characters cut from getUUID(). If getUUID() returns fewer
			// than 26 characters, substring throws and the catch reports errorCode -5.
			String data = "{\"serial_number\":\""+userInfo.getSerialNumber()+"\",\"name\":\""+ userInfo.getName() +"\",\"timestamp\":"+ timestamp +",\"no_use\":\""+ SimpleCryptUtility.getUUID().substring(20, 26)+"\"}";
			dataEncrypted = SimpleCryptUtility.aesEncrypt(data, encryptKey);
			
			// The ciphertext is placed inside a JSON string literal in the reply, so line breaks
			// are removed. The first form found decides what is stripped, e.g. text containing
			// \r\n has only \r\n pairs removed.
			if(dataEncrypted.indexOf("\r\n") != -1)
				dataEncrypted = dataEncrypted.replaceAll("\r\n", "");
			else if(dataEncrypted.indexOf("\n") != -1)
				dataEncrypted = dataEncrypted.replaceAll("\n", "");
			else if(dataEncrypted.indexOf("\r") != -1)
				dataEncrypted = dataEncrypted.replaceAll("\r", "");
			
			System.out.println("    > dataEncrypted = " + dataEncrypted);
		}
		catch (Exception e)
		{
			System.err.println("EGWeixiaoOrgUsersController: getSerialNumberBK: ");
			System.err.println("    > 加密数据失败.");
			
			e.printStackTrace();
			
			snRequestRecordService.insertRecord(appKey, qrCode, resultQrCode.getCardNumber(), userInfo.getName(), null, timestamp, 0, interfaceName, "加密数据失败.",userInfo.getProfession(),userInfo.getClassname(),null);
			
			return "{\"errorCode\":-5, \"errorDesc\":\"加密数据失败\"}";
		}
		
		snRequestRecordService.insertRecord(appKey, qrCode, resultQrCode.getCardNumber(), userInfo.getName(), dataEncrypted, timestamp, 1, interfaceName, "查询成功.",userInfo.getProfession(),userInfo.getClassname(),userInfo.getSerialNumber());
		
		return "{\"errorCode\":0, \"data\":\""+dataEncrypted+"\"}";
	}
	
	/**
	 * Decrypts dataEncrypted with decryptKey and returns the plaintext, or null when aesDecrypt
	 * throws.
	 */
	@RequestMapping("testDecrypt")
	@ResponseBody
	public String testDecrypt(String dataEncrypted, String decryptKey)
	{
		String info = null;
		try
		{
			info = SimpleCryptUtility.aesDecrypt(dataEncrypted, decryptKey);
		}catch (Exception e){
			e.printStackTrace();
		}
		return info;
	}
	
	
	
}
