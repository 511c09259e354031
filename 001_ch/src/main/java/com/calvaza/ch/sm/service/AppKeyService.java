/*
 * Looks up the encryption key stored for an app id and module name pair through the generated
 * mapper. It returns null when an input is null or empty, when the query throws, or when nothing
 * matches, so callers must treat null as "no key".
 */
package com.calvaza.ch.sm.service;

import com.calvaza.ch.sm.mapper.AppkeyMapper;
import com.calvaza.ch.sm.po.Appkey;
import com.calvaza.ch.sm.po.AppkeyExample;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * APPID,encryptKey 操作
 *
 */
@Service
public class AppKeyService {
	@Autowired
	private AppkeyMapper appkeyMapper;
	
	/**
	 * 获取加密时用的的密钥
	 * @param appId
	 * @param moduleName
	 * @return
	 */
	public String getEncryptKeyByAppId(String appId, String moduleName) {
		if(appId == null || appId.isEmpty() || moduleName == null || moduleName.isEmpty()) {
			return null;
		}
		AppkeyExample example = new AppkeyExample();
		example.createCriteria().andAppidEqualTo(appId).andModuleNameEqualTo(moduleName);
		List<Appkey> keys = null;
		try {
			keys = appkeyMapper.selectByExample(example);
		} catch (Exception e) {
			System.err.println("AppKeyService: getEncryptKeyByAppId:");
			System.err.println("    >      appId = " + appId);
			System.err.println("    > moduleName = " + moduleName);
			e.printStackTrace();
			return null;
		}
		if(keys == null || keys.size() == 0) {
			System.err.println("AppKeyService: getEncryptKeyByAppId:");
			System.err.println("    >      appId = " + appId);
			System.err.println("    > moduleName = " + moduleName);
			System.err.println("    > error : 查询结果为空.");
			return null;
		}
		// When several rows share the same app id and module name, only the first row the query
		// returns is used, since no ordering is set on the example.
		String encryptKey = keys.get(0).getEncryptKey();
		return encryptKey;
	}
}
