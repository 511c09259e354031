/*
 * Calls the remote open API used for gate access and stores the results locally. It caches an app
 * access token in the database, pulls paged visitor appointment lists into visitor rows, and logs
 * QR decode attempts. Each method that calls the API first gets a token from getAppAccessToken and
 * stops early when it comes back empty. Visitor syncing reads the latest stored creation stamp,
 * fetches a first page to learn the time window, then pages until a request fails or a list is
 * empty. Errors are logged to stderr and turned into empty, zero or false results rather than
 * thrown.
 */
package com.calvaza.ch.eg.qrcode.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvaza.ch.eg.api.device.po.custom.WeiXiaoVistorInfo;
import com.calvaza.ch.eg.api.device.po.custom.WeiXiaoVistorResponse;
import com.calvaza.ch.eg.qrcode.mapper.WeixiaoVistorMapper;
import com.calvaza.ch.eg.qrcode.mapper.WxqrcodeDecodeMapper;
import com.calvaza.ch.eg.qrcode.po.WeixiaoVistor;
import com.calvaza.ch.eg.qrcode.po.WxqrcodeDecode;
import com.calvaza.ch.sm.mapper.WeixiaoTokenMapper;
import com.calvaza.ch.sm.mapper.custom.VistorMaxStampMapper;
import com.calvaza.ch.sm.po.WeixiaoToken;
import com.calvaza.ch.sm.po.WeixiaoTokenExample;
import com.calvaza.ch.sm.utilities.PostUtility;
import com.calvaza.ch.sm.utilities.QStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class WxQrCodeDecodeService {
	
	@Autowired
	private WxqrcodeDecodeMapper wxqrcodeDecodeMapper;
	@Autowired
	private WeixiaoTokenMapper weixiaoTokenMapper;
	@Autowired
	private VistorMaxStampMapper vistorMaxStampMapper;
	@Autowired
	private WeixiaoVistorMapper weixiaoVistorMapper;
	@Value("${weixiao.open.url}")
	private String openUrl;

	/**
	 * Stores one decode attempt with the given fields. It returns false when the mapper throws or
	 * reports zero inserted rows, so a silent no-op insert is not taken as success.
	 */
	public boolean insertQrCodeDecode(Long stamp, String nonce, String authCode, String innerAppId, String responseInfo, Integer status) {
		
		WxqrcodeDecode wxqrcodeDecode = new WxqrcodeDecode();
		wxqrcodeDecode.setAuthCode(authCode);
		wxqrcodeDecode.setStampCreate(stamp);
		wxqrcodeDecode.setNonce(nonce);
		wxqrcodeDecode.setInnerAppId(innerAppId);
		wxqrcodeDecode.setResponseInfo(responseInfo);
		wxqrcodeDecode.setStatus(status);
		try {
			int count = wxqrcodeDecodeMapper.insertSelective(wxqrcodeDecode);
			if(count == 0) {
				throw new Exception("database work abnormal.");
			}
		}catch(Exception e) {
			System.err.println("WxQrCodeDecodeService: insertQrCodeDecode: ");
			System.err.println("    >     authCode = " + authCode);
			System.err.println("    >   innerAppId = " + innerAppId);
			System.err.println("    >  stampCreate = " + stamp);
			System.err.println("    >        nonce = " + nonce);
			System.err.println("    > responseInfo = " + responseInfo);
			System.err.println("    >       status = " + status);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	

	public String getAppAccessToken() {
		
		/**
		 * 先查询数据库中的token，过期时重新申请。
		 */
		WeixiaoTokenExample weixiaoTokenExample = new WeixiaoTokenExample();
		// Only active rows for app name "jm" are read. The same example is reused below, so a
		// refresh updates exactly the rows that matched here.
		weixiaoTokenExample.createCriteria().andStateEqualTo(true).andAppNameEqualTo("jm");
		List<WeixiaoToken> tokens = null;
		try {
			tokens = weixiaoTokenMapper.selectByExample(weixiaoTokenExample);
		}catch(Exception e) {
			System.err.println("WxQrCodeDecodeService: getAppAccessToken: ");
			System.err.println("    > error: database abnormal.");
			// An empty string, not null, signals failure, and callers test for it before building
			// their URLs.
			return "";
		}
		String tokenType = null;
		String accessToken = null;
		String ocode = null;
		Long expiresIn = null;
		Long stamp = System.currentTimeMillis(); 
		Long stamp_expire = null;
		if(tokens != null && tokens.size() != 0) {
			// The expiry is in milliseconds: the create stamp plus expires_in seconds times 1000.
			// For example, a token created at 1,000,000 ms with 7200 s expires at 8,200,000 ms, so
			// it is refreshed once the current time passes 8,190,000.
			stamp_expire = tokens.get(0).getStampCreate() + tokens.get(0).getExpiresIn()*1000;
		}
		// The token is reused while at least 10,000 ms are left before stamp_expire.
		// Only the first row returned is read.
		if(tokens != null && tokens.size() != 0 && stamp_expire >= stamp + 10000){
			accessToken = tokens.get(0).getAccessToken();
		}else{
			//获取access_token：
			String url = openUrl + "/cgi-bin/oauth2/token";
			Map<String,String> param = new HashMap<String,String>();
			param.put("app_key", "YOUR_OPEN_APP_KEY"); //微校上分配给开发者用于唯一标识创建的应用。
			param.put("app_secret", "YOUR_OPEN_APP_SECRET"); //分配给应用的密钥。
			param.put("grant_type", "client_credentials");
			param.put("scope", "base");
			param.put("ocode", "YOUR_SCHOOL_CODE"); //学校编码。
			ObjectMapper mapper = new ObjectMapper();
			JsonNode jsonNode = null;
			String body = null;
			try {
				body = PostUtility.doPost(url, param);
				jsonNode = mapper.readTree(body);
				//创建token对象
				tokenType = jsonNode.get("token_type").asText();
				accessToken = jsonNode.get("access_token").asText();
				ocode = jsonNode.get("ocode").asText();
				expiresIn = jsonNode.get("expires_in").asLong();
			}catch(Exception e) {
				System.err.println("WxQrCodeDecodeService: getAppAccessToken: ");
				System.err.println("    > error: get access_token failed.");
				System.err.println("    > response_weixiao = " + body);
				e.printStackTrace();
				return "";
			}
			WeixiaoToken weixiaoToken = new WeixiaoToken();
			weixiaoToken.setTokenType(tokenType);
			weixiaoToken.setAccessToken(accessToken);
			weixiaoToken.setOcode(ocode);
			// The stamp is the time the reply was processed, and the expiry check above adds
			// expires_in to this value.
			weixiaoToken.setStampCreate(System.currentTimeMillis());
			weixiaoToken.setState(true);
			weixiaoToken.setExpiresIn(expiresIn);
			weixiaoToken.setAppName("jm");
			//插入数据库数据。
			try {
				// Rows that matched are overwritten in place, so this method inserts a row only
				// when none matched.
				if(tokens != null && tokens.size() != 0) {
					weixiaoTokenMapper.updateByExampleSelective(weixiaoToken, weixiaoTokenExample);
				}else {
					weixiaoTokenMapper.insertSelective(weixiaoToken);
				}
			}catch(Exception e) {
				System.err.println("WxQrCodeDecodeService: getAppAccessToken: ");
				System.err.println("    > error: save access_token to database failed.");
				System.err.println("    >   token_type = " + tokenType);
				System.err.println("    >        ocode = " + ocode);
				System.err.println("    >     app_name = " + "jm");
				e.printStackTrace();
				// A failed save still hands back the fresh token. No valid row is left behind, so
				// the next call requests a new token.
				return accessToken;
			}
		}
		return accessToken;
	}
	
	
	//根据一卡通号，获取微校用户信息。
	public String getUserByWeiXiaoCardNumber(String cardNumber) {
		
		String uriWeiXiao = openUrl + "/cgi-bin/user/get-user-by-card-numbers?access_token=";
		
		String accessToken = getAppAccessToken();
		if(accessToken.equals("")) {
			return "";
		}
		uriWeiXiao += accessToken;

		
        // The token travels in the query string, while the card number goes in a JSON body of the
        // form {"card_numbers":[cardNumber]}.
        Map<String, List<String>> param = new HashMap<>();
   
        List<String> cardNumbers = new ArrayList<>();
        cardNumbers.add(cardNumber);
        
        param.put("card_numbers", cardNumbers);
        
        ObjectMapper objectMapper = new ObjectMapper();
        String userInfos = null;
        try {
        	String paramString = objectMapper.writeValueAsString(param);
            userInfos = PostUtility.sendJsonPost(uriWeiXiao, paramString);
        }catch(Exception e) {
        	System.err.println("WxQrCodeDecodeService: getUserByWeiXiaoCardNumber: ");
			System.err.println("    > error: get user by card numbers from WeiXiao failed.");
			System.err.println("    > cardNumber = " + cardNumber);
        }
        JsonNode jsonNode = null;
        try {
        	jsonNode = objectMapper.readTree(userInfos);
        }catch(Exception e) {
        	System.err.println("WxQrCodeDecodeService: getUserByWeiXiaoCardNumber: ");
			System.err.println("    > error: json read tree failed.");
			System.err.println("    > cardNumber = " + cardNumber);
        }
		return "";
	}
	
	/**
	 * Runs an incremental visitor sync and returns the number of rows inserted. It returns 0 when
	 * the token, the first request or its parsing fails, or when the first list is empty.
	 */
	public Long synAllVistorInfoList() {
		
		String accessToken = getAppAccessToken();
		if(accessToken == null || accessToken.equals("")) {
			return 0L;
		}
		String url = openUrl + "/app-visit/open/get-appt-list?access_token=" + accessToken;
		String responseWeiXiao = null;
		
		/**
		 * 		请求参数created_at_min：上次同步的最大创建时间（秒）加1，获取失败时不传。
		 */
		Long oldMaxStamp = null;
		try {
			// The stored stamp is divided by 1000 and one is added, so 5,123 gives 5 + 1 = 6 and
			// the request starts after the stored second. If the query throws or yields null, the
			// unboxing fails, the catch runs and no lower bound is sent.
			oldMaxStamp = vistorMaxStampMapper.getMaxStamp() / 1000 + 1;
		}catch(Exception e) {
			System.err.println("WxQrCodeDecodeService: getApptList: ");
			System.err.println("    > warning: get old max stamp failed.");
		}
		Long startStamp = System.currentTimeMillis();
		try {
			//获取首页数据及最大时间戳。（时间戳为秒，而非毫秒）
			Map<String,String> param = new HashMap<String,String>();
			if(oldMaxStamp != null) {
				param.put("created_at_min", oldMaxStamp.toString());
			}
			// This first call sends no page number. Its reply is used for the window's min and max
			// stamps and to check that there is anything to fetch; its rows are not inserted.
			responseWeiXiao = PostUtility.doPost(url, param);
			if(responseWeiXiao == null) {
				throw new Exception("visitor list is null.");
			}
		}catch(Exception e) {
			System.err.println("WxQrCodeDecodeService: getApptList: ");
			System.err.println("    > error: get visitor list from WeiXiao failed.");
			return 0L;
		}
		ObjectMapper objectMapper = new ObjectMapper();
		WeiXiaoVistorResponse visitorResponse = null;
		try {
			visitorResponse = objectMapper.readValue(responseWeiXiao, WeiXiaoVistorResponse.class);
			if(visitorResponse == null) {
				throw new Exception("object mapper return null.");
			}
		}catch(Exception e) {
			System.err.println("WxQrCodeDecodeService: getApptList: ");
			System.err.println("    > error: parse json failed.");
			System.err.println("    > responseWeiXiao = " + QStringUtil.decodeUnicode(responseWeiXiao));
			e.printStackTrace();
			return 0L;
		}
		Integer code = visitorResponse.getCode();
		if(code != 0 || visitorResponse.getList() == null || visitorResponse.getList().size() == 0) {
			System.out.println("WxQrCodeDecodeService: getApptList: ");
			System.out.println("    > code != 0 or total = 0.");
			System.out.println("    > responseWeiXiao = " + QStringUtil.decodeUnicode(responseWeiXiao));
			return 0L;
		}
		/**
		 * 		至此：已获取到首页，然后按页查询多条信息。
		 */
		Long count = 0L;
		Long saved = 0L;
		//插入的访客创建最小和最大时间
		Long minStamp = visitorResponse.getMinStamp() / 1000;
		Long maxStamp = visitorResponse.getMaxStamp() / 1000;
		// This is the first request's elapsed time plus one ms. If it is at most 1000, the thread
		// sleeps that long before paging: 300 ms elapsed gives a 301 ms pause, while a slower
		// first call starts paging at once.
		Long waitStamp = System.currentTimeMillis() - startStamp + 1;
		//延迟执行分页请求
		System.out.println("    > waitStamp = " + waitStamp);
		if(waitStamp <= 1000) {
			try {
				Thread.sleep(waitStamp);
			} catch (InterruptedException e) {}
		}
		boolean hasMore = true;
		int index = 1;
		// hasMore is never cleared, so the loop ends only through the catch. An empty page or a
		// nonzero code throws and returns the running count.
		while(hasMore) {
			System.out.println("    > index = " + index);
			//获取简单访客信息列表数据。
			try {
				Map<String,String> param = new HashMap<String,String>();
				param.put("page", index + "");
				if(oldMaxStamp != null) {
					param.put("created_at_min", oldMaxStamp.toString());
				}
				// Every page uses the same created_at_max from the first response, so the window
				// stays fixed while paging.
				param.put("created_at_max", maxStamp.toString());
				responseWeiXiao = PostUtility.doPost(url, param);
				if(responseWeiXiao == null) {
					throw new Exception("visitor list is null.");
				}
				visitorResponse = objectMapper.readValue(responseWeiXiao, WeiXiaoVistorResponse.class);
				if(visitorResponse == null) {
					throw new Exception("object mapper return null.");
				}
				code = visitorResponse.getCode();
				if(code != 0 || visitorResponse.getList() == null || visitorResponse.getList().size() == 0) {
					throw new Exception("no more vistor data.");
				}
				
				//插入访客数据。
				saved = insertVistorListIntoDatabase(visitorResponse.getList(), oldMaxStamp);
				count += saved;
				index++;
			}catch(Exception e) {
				System.err.println("WxQrCodeDecodeService: getApptList: ");
				System.err.println("    > error: get visitor list from WeiXiao failed.");
				System.err.println("    > responseWeiXiao = " + QStringUtil.decodeUnicode(responseWeiXiao));
				System.err.println("    >     page = " + index);
				System.err.println("    > minStamp = " + minStamp);
				System.err.println("    > maxStamp = " + maxStamp);
				return count;
			}
		}
		return count;
	}
	
	/**
	 * Walks the appointment list page by page from created_at_min = stamp. The loop ends through
	 * the catch when a page fails, errs or is empty, and the method returns 0 on every path.
	 */
	public Long getVisitorInfoByStamp(Long stamp, String vistorCardNumber) {
		
		String accessToken = getAppAccessToken();
		if(accessToken == null || accessToken.equals("")) {
			return 0L;
		}
		String url = openUrl + "/app-visit/open/get-appt-list?access_token=" + accessToken;
		String responseWeiXiao = null;
		ObjectMapper objectMapper = new ObjectMapper();
		WeiXiaoVistorResponse visitorResponse = null;
		/**
		 * 		以(created_at_min)为起始时间，按页查询访客列表。
		 */
		Integer code = null;
		boolean hasMore = true;
		int index = 1;
		while(hasMore) {
			System.out.println("    > index = " + index);
			//获取简单访客信息列表数据。
			try {
				Map<String,String> param = new HashMap<String,String>();
				param.put("page", index + "");
				param.put("created_at_min", stamp.toString());
				responseWeiXiao = PostUtility.doPost(url, param);
				if(responseWeiXiao == null) {
					throw new Exception("visitor list is null.");
				}
				visitorResponse = objectMapper.readValue(responseWeiXiao, WeiXiaoVistorResponse.class);
				if(visitorResponse == null) {
					throw new Exception("object mapper return null.");
				}
				code = visitorResponse.getCode();
				if(code != 0 || visitorResponse.getList() == null || visitorResponse.getList().size() == 0) {
					throw new Exception("no more vistor data.");
				}
			}catch(Exception e) {
				System.err.println("WxQrCodeDecodeService: getApptList: ");
				System.err.println("    > error: get visitor list from WeiXiao failed.");
				System.err.println("    > responseWeiXiao = " + QStringUtil.decodeUnicode(responseWeiXiao));
				System.err.println("    >     page = " + index);
				return 0L;
			}
			
			index++;
		}
		return 0L;
	}
	
	/**
	 * Inserts the visitors whose created time is greater than lastMaxCreatedTime, or all of them
	 * when it is null, and returns how many inserts succeeded. One WeixiaoVistor instance is
	 * refilled and inserted for each entry.
	 */
	private Long insertVistorListIntoDatabase(List<WeiXiaoVistorInfo> vistors, Long lastMaxCreatedTime) {
		
		if(vistors == null) {
			return 0L;
		}
		Long count = 0L;
		ObjectMapper objectMapper = new ObjectMapper();
		WeixiaoVistor weixiaoVistor = new WeixiaoVistor();
		for(WeiXiaoVistorInfo vistor : vistors) {
			if(lastMaxCreatedTime == null || vistor.getCreated_time() > lastMaxCreatedTime) {
				try {
					//新增数据。
					weixiaoVistor.setCardNumber(vistor.getCard_number());
					weixiaoVistor.setCreatedTime(vistor.getCreated_time());
					// extra_fields is stored as a JSON string rather than as separate columns.
					String extras = objectMapper.writeValueAsString(vistor.getExtra_fields());
					extras = QStringUtil.decodeUnicode(extras);
					weixiaoVistor.setExtraFields(extras);
					weixiaoVistor.setIdCardImg(vistor.getId_card_img());
					weixiaoVistor.setMemberName(vistor.getMember_name());
					weixiaoVistor.setMemberOrg(vistor.getMember_org());
					weixiaoVistor.setMemberPhone(vistor.getMember_phone());
					weixiaoVistor.setReason(vistor.getReason());
					weixiaoVistor.setStatus(vistor.getStatus());
					weixiaoVistor.setStatusWithTime(vistor.getStatus_with_time());
					weixiaoVistor.setVisitedAt(vistor.getVisited_at());
					weixiaoVistor.setVisitEndTime(vistor.getVisit_end_time());
					weixiaoVistor.setVisitStartTime(vistor.getVisit_start_time());
					weixiaoVistor.setVisitorCardNumber(vistor.getVisitor_card_number());
					weixiaoVistor.setVisitorName(vistor.getVisitor_name());
					weixiaoVistor.setVisitorPhone(vistor.getVisitor_phone());
				}catch(Exception e) {
					//忽略字段转换错误，继续保存。
				}
				try {
					weixiaoVistorMapper.insertSelective(weixiaoVistor);
					count++;
				}catch(Exception e) {
					// Duplicate-key failures are recognised by the exception message text and
					// logged as existing data. Neither they nor other insert errors are counted or
					// rethrown, so one bad row does not stop the rest of the list.
					if(e.getMessage().contains("Duplicate entry")) {
						System.err.println("WxQrCodeDecodeService: insertVistorListIntoDatabase: ");
						System.err.println("    > warning: 数据已存在: " + vistor.getMember_name());
					}else {
						System.err.println("WxQrCodeDecodeService: insertVistorListIntoDatabase: ");
						System.err.println("    > warning: " + e.getMessage());
					}
				}
			}
		}
		return count;
	}

	/**
	 * Requests the identity type list with an empty JSON object as the body. The reply is parsed,
	 * and a parse failure is ignored.
	 */
	public void synIdentityType(){
		String accessToken = getAppAccessToken();
		if(accessToken == null || accessToken.equals("")) {
			return;
		}
		String url = openUrl + "/cgi-bin/user/get-identity-type?access_token=" + accessToken;
		String responseWeiXiao = null;
		try{
			responseWeiXiao = PostUtility.sendJsonPost(url,"{}");
		}catch(Exception e){
			System.err.println("WxQrCodeDecodeService: synIdentityType:");
			e.printStackTrace();
		}
		JsonNode jsonNode = null;
		ObjectMapper objectMapper = new ObjectMapper();
		try{
			jsonNode = objectMapper.readTree(responseWeiXiao);

		} catch (Exception e) {

		}
	}

}
