/*
 * Looks up a person on the WeiXiao open platform by card number, getting and caching an
 * application access token first. getAppAccessToken reads the cached row for app name "sn" and
 * reuses it while more than 10 s remain. Otherwise it requests a new token with a form POST and
 * writes it back to the table. Both lookup methods call it, put the token in the query string,
 * POST a JSON list holding the single card number and copy fields of the first returned user into
 * a WeiXiaoSerialNumber. Failures are reported through that object's error message, not through
 * exceptions.
 */
package com.calvaza.ch.sm.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvaza.ch.sm.mapper.WeixiaoTokenMapper;
import com.calvaza.ch.sm.po.WeixiaoToken;
import com.calvaza.ch.sm.po.WeixiaoTokenExample;
import com.calvaza.ch.sm.po.custom.WeiXiaoSerialNumber;
import com.calvaza.ch.sm.utilities.PostUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class WeixiaoSerialNumberService {
	
	/**
	 * Table that caches issued tokens between calls, so the token endpoint is hit only when no row
	 * is stored or the stored token is near expiry.
	 */
	@Autowired
	private WeixiaoTokenMapper weixiaoTokenMapper;
	/**
	 * Base URL read from the weixiao.open.url property; both the token path and the user lookup
	 * path are appended to it.
	 */
	@Value("${weixiao.open.url}")
	private String openUrl;
	
	/**
	 * Returns the token, or "" when reading the cache or requesting a token fails, and callers
	 * test for "" to detect failure. If saving a fresh token fails, that token is still returned.
	 */
	public String getAppAccessToken() {
		WeixiaoTokenExample weixiaoTokenExample = new WeixiaoTokenExample();
		// Only active rows for app name "sn" count as this service's cache. When several match,
		// the first returned row decides.
		weixiaoTokenExample.createCriteria().andStateEqualTo(true).andAppNameEqualTo("sn");
		List<WeixiaoToken> tokens = null;
		try {
			tokens = weixiaoTokenMapper.selectByExample(weixiaoTokenExample);
		}catch(Exception e) {
			System.err.println("WeixiaoSerialNumberService: getAppAccessToken: ");
			System.err.println("    > error: database abnormal.");
			return "";
		}
        String url = openUrl + "/cgi-bin/oauth2/token";
        Map<String,String> param = new HashMap<String,String>();
        param.put("app_key", "YOUR_APP_KEY");
        param.put("app_secret", "YOUR_APP_SECRET");
        param.put("grant_type","client_credentials");
        param.put("scope","base");
        param.put("ocode", "YOUR_OCODE");
        String tokenType = null;
        String accessToken = null;
        String ocode = null;
        Long expiresIn = null;
        Long stamp = System.currentTimeMillis();
        Long stamp_expire = null;
        if(tokens!=null && tokens.size()!=0) {
        	// expiresIn is treated as seconds and stampCreate as milliseconds, hence the factor
        	// 1000. A row stamped 1,000,000 with expiresIn 7200 expires at 8,200,000 and is
        	// refreshed once the clock passes 8,190,000.
        	stamp_expire = tokens.get(0).getStampCreate()+tokens.get(0).getExpiresIn()*1000;
        }
        // stamp_expire is null only when no row exists. The earlier checks short-circuit in that
        // case, so it is never unboxed. A cached token is replaced once less than 10 s are left
        // before its expiry.
        if(tokens==null || tokens.size()==0 || stamp_expire<stamp+10000) {
        	// update and get token info
			ObjectMapper mapper = new ObjectMapper();
	        JsonNode jsonNode = null;
	        String body = null;
			try {
		        // A missing field makes jsonNode.get return null and the asText or asLong call
		        // throw. The catch then returns "", so a partial response is never stored.
		        body = PostUtility.doPost(url,param);
		        jsonNode = mapper.readTree(body);
		        tokenType = jsonNode.get("token_type").asText();
		        accessToken = jsonNode.get("access_token").asText();
		        ocode = jsonNode.get("ocode").asText();
		        expiresIn = jsonNode.get("expires_in").asLong();
			}catch(Exception e) {
				System.err.println("WeixiaoSerialNumberService: getAppAccessToken: ");
				System.err.println("    > error: get access_token failed.");
				System.err.println("    > response_weixiao = " + body);
				e.printStackTrace();
				return "";
			}
			// save in database
			WeixiaoToken weixiaoToken = new WeixiaoToken();
			weixiaoToken.setTokenType(tokenType);
			weixiaoToken.setAccessToken(accessToken);
			weixiaoToken.setOcode(ocode);
			// The stamp is taken after the response arrives, so the cached expiry is measured from
			// this moment rather than from when the request was sent.
			weixiaoToken.setStampCreate(System.currentTimeMillis());
			weixiaoToken.setState(true);
			weixiaoToken.setExpiresIn(expiresIn);
			weixiaoToken.setAppName("sn");
			try {
				// An existing cache is overwritten using the same example as the read, so every
				// matching row receives the new token. When the cache is empty, a new row is
				// inserted instead.
				if(tokens!=null && tokens.size()!=0) {
					weixiaoTokenMapper.updateByExampleSelective(weixiaoToken, weixiaoTokenExample);
				}else {
					weixiaoTokenMapper.insertSelective(weixiaoToken);
				}
			}catch(Exception e) {
		        System.err.println("WxQrCodeDecodeService: getAppAccessToken: ");
		        System.err.println("    > error: save access_token to database failed.");
		        System.err.println("    >   token_type = " + tokenType);
		        System.err.println("    >        ocode = " + ocode);
		        System.err.println("    >     app_name = sn");
		        e.printStackTrace();
		        return accessToken;
			}
        }else {
        	accessToken = tokens.get(0).getAccessToken();
        }
        return accessToken;
	}
	
	/**
	 * Each failing step returns early with only errMessage assigned. A successful lookup returns
	 * the object without assigning errMessage.
	 */
	public WeiXiaoSerialNumber getSerialNumberByCardNumber(String cardNumber) {
		WeiXiaoSerialNumber info = new WeiXiaoSerialNumber();
		if(cardNumber==null || cardNumber.isEmpty()) {
			info.setErrMessage("card number is empty.");
			return info;
		}
		String uriWeiXiao = openUrl + "/cgi-bin/user/get-user-by-card-numbers?access_token=";
		String accessToken = getAppAccessToken();
		if(accessToken.equals("")) {
			info.setErrMessage("no access token.");
			return info;
		}
		uriWeiXiao = uriWeiXiao+accessToken;
        // Serialized as {"card_numbers":[cardNumber]}, a one-element list.
        Map<String,List<String>> param = new HashMap<String,List<String>>();
        List<String> cardNumbers = new ArrayList<String>();
        cardNumbers.add(cardNumber);
        param.put("card_numbers", cardNumbers);
        ObjectMapper objectMapper = new ObjectMapper();
        String paramString = null;
        String userInfos = null;
        JsonNode jsonNode = null;
        try {
        	paramString = objectMapper.writeValueAsString(param);
            userInfos = PostUtility.sendJsonPost(uriWeiXiao,paramString);
        }catch(Exception e) {
    		System.err.println("WeixiaoSerialNumberService: getSerialNumberByCardNumber: ");
    		System.err.println("    > error: get serial number by card numbers from WeiXiao failed.");
    		System.err.println("    > cardNumber = " + cardNumber);
    		System.err.println(e.getMessage());
    		info.setErrMessage("request url failed.");
            return info;
        }
        try {
        	jsonNode = objectMapper.readTree(userInfos);
        }catch(Exception e) {
    		System.err.println("WeixiaoSerialNumberService: getSerialNumberByCardNumber: ");
    		System.err.println("    > error: json read tree failed.");
    		System.err.println("    > cardNumber = " + cardNumber);
    		System.err.println(e.getMessage());
    		info.setErrMessage("parse user info failed.");
            return info;
        }
        // Guards the field lookups below against a null tree.
        if(jsonNode==null) {
        	info.setErrMessage("jsonNode is null.");
        	return info;
        }
        try {
        	// If errcode is missing, get returns null and asInt throws, which is reported as "no
        	// error message.". A non-zero code passes the platform's errmsg through unchanged.
        	if(jsonNode.get("errcode").asInt()!=0) {
        		info.setErrMessage(jsonNode.get("errmsg").asText());
        		return info;
        	}
        }catch(Exception e) {
        	info.setErrMessage("no error message.");
        	return info;
        }
        try {
        	System.out.println(jsonNode);
        	// Only the first userlist entry is read. An empty list or any missing field throws and
        	// turns the result into an error, and fields assigned before the failure stay on the
        	// object.
        	info.setSerialNumber(jsonNode.get("userlist").get(0).get("serial_number").asText());
        	info.setName(jsonNode.get("userlist").get(0).get("name").asText());
        	info.setProfession(jsonNode.get("userlist").get(0).get("profession").asText());
        	info.setClassname(jsonNode.get("userlist").get(0).get("class").asText());
        }catch(Exception e) {
        	info.setErrMessage("no serial_number or name or profession or class.");
    		return info;
        }
        return info;
	}
	
	/**
	 * Follows the same flow as getSerialNumberByCardNumber, but prints the raw response and fills
	 * serialNumber from the user's id_card value instead of serial_number.
	 */
	public WeiXiaoSerialNumber getSerialNumberByCardNumber2(String cardNumber) {
		WeiXiaoSerialNumber info = new WeiXiaoSerialNumber();
		if(cardNumber==null || cardNumber.isEmpty()) {
			info.setErrMessage("card number is empty.");
			return info;
		}
		String uriWeiXiao = openUrl + "/cgi-bin/user/get-user-by-card-numbers?access_token=";
		String accessToken = getAppAccessToken();
		if(accessToken.equals("")) {
			info.setErrMessage("no access token.");
			return info;
		}
		uriWeiXiao = uriWeiXiao+accessToken;
        Map<String,List<String>> param = new HashMap<String,List<String>>();
        List<String> cardNumbers = new ArrayList<String>();
        cardNumbers.add(cardNumber);
        param.put("card_numbers", cardNumbers);
        ObjectMapper objectMapper = new ObjectMapper();
        String paramString = null;
        String userInfos = null;
        JsonNode jsonNode = null;
        try {
        	paramString = objectMapper.writeValueAsString(param);
        	userInfos = PostUtility.sendJsonPost(uriWeiXiao,paramString);
        	System.out.println(userInfos);
        }catch(Exception e) {
    		System.err.println("WeixiaoSerialNumberService: getSerialNumberByCardNumber: ");
    		System.err.println("    > error: get serial number by card numbers from WeiXiao failed.");
    		System.err.println("    > cardNumber = " + cardNumber);
    		System.err.println(e.getMessage());
    		info.setErrMessage("request url failed.");
            return info;
        }
        try {
        	jsonNode = objectMapper.readTree(userInfos);
        }catch(Exception e) {
    		System.err.println("WeixiaoSerialNumberService: getSerialNumberByCardNumber: ");
    		System.err.println("    > error: json read tree failed.");
    		System.err.println("    > cardNumber = " + cardNumber);
    		System.err.println(e.getMessage());
    		info.setErrMessage("parse user info failed.");
            return info;
        }
        if(jsonNode==null) {
        	info.setErrMessage("jsonNode is null.");
        	return info;
        }
        try {
        	if(jsonNode.get("errcode").asInt()!=0) {
        		info.setErrMessage(jsonNode.get("errmsg").asText());
        		return info;
        	}
        }catch(Exception e) {
        	info.setErrMessage("no error message.");
        	return info;
        }
        try {
        	info.setSerialNumber(jsonNode.get("userlist").get(0).get("id_card").asText());
        	info.setName(jsonNode.get("userlist").get(0).get("name").asText());
        	info.setProfession(jsonNode.get("userlist").get(0).get("profession").asText());
        	info.setClassname(jsonNode.get("userlist").get(0).get("class").asText());
        }catch(Exception e) {
        	info.setErrMessage("no serial_number or name or profession or class.");
    		return info;
        }
        return info;
	}
	
}
