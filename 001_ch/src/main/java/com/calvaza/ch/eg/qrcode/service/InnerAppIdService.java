/*
 * Checks whether an app id is registered and active by querying for rows with that id and status
 * 1. The caller gets a plain boolean, and database errors also come back as false.
 */
package com.calvaza.ch.eg.qrcode.service;

import com.calvaza.ch.eg.qrcode.mapper.InnerAppIdMapper;
import com.calvaza.ch.eg.qrcode.po.InnerAppId;
import com.calvaza.ch.eg.qrcode.po.InnerAppIdExample;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InnerAppIdService {
	
	@Autowired
	private InnerAppIdMapper innerAppIdMapper;
	
	public boolean  checkAppIdExist(String appId) {
		
		InnerAppIdExample innerAppIdExample = new InnerAppIdExample();
		innerAppIdExample.createCriteria().andAppIdEqualTo(appId).andStatusEqualTo(1);
		List<InnerAppId> innerAppIds = null;
		try {
			innerAppIds = innerAppIdMapper.selectByExample(innerAppIdExample);
			// Only exactly one match counts as valid. Zero rows and duplicate rows both go to the
			// catch block and yield false.
			if(innerAppIds.size() != 1) {
				throw new Exception("no app id or more than one app id.");
			}
		}catch(Exception e) {
			System.err.println("InnerAppIdService: checkAppIdExist: ");
			System.err.println("    > appId = " + appId);
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
