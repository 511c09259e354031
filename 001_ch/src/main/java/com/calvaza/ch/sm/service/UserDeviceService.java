/*
 * Wraps the custom UserDeviceMapper lookups, each of which matches rows by a pair of keys. Each
 * method copies its two arguments into a new example object, passes it to the matching mapper
 * query and returns that query's list. On an exception it prints the method name, both arguments
 * and the stack trace to standard error and returns null. So null signals a failed query rather
 * than an empty match.
 */
package com.calvaza.ch.sm.service;

import com.calvaza.ch.sm.mapper.custom.UserDeviceMapper;
import com.calvaza.ch.sm.po.custom.IdentityDevice;
import com.calvaza.ch.sm.po.custom.IdentityDeviceExample;
import com.calvaza.ch.sm.po.custom.UserDevice;
import com.calvaza.ch.sm.po.custom.UserDeviceExample;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserDeviceService {
	/**
	 * Injected by Spring; it holds all four custom queries used below.
	 */
	@Autowired
	private UserDeviceMapper userDeviceMapper;
	
	/**
	 * Sets both userId and deviceId on the example even when they are null; how a null key is
	 * matched is left to the mapper query.
	 */
	public List<UserDevice> selectGroupByUidAndDid(Long userId,Long deviceId){
		UserDeviceExample userDeviceExample=new UserDeviceExample();
		userDeviceExample.setDeviceId(deviceId);
		userDeviceExample.setUserId(userId);
		List<UserDevice> userDevices=null;
		try {
			userDevices=userDeviceMapper.selectGroupByUidAndDid(userDeviceExample);
			return userDevices;
		}catch(Exception e) {
			System.err.println("UserDeviceService: selectGroupByUidAndDid: ");
			System.err.println("    >   userId = "+userId);
			System.err.println("    > deviceId = "+deviceId);
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Looks up by an id number together with a device serial number; note that idNum comes first
	 * and serialNum second.
	 */
	public List<UserDevice> selectUserDeviceBySerialAndIdnum(String idNum,String serialNum){
		UserDeviceExample userDeviceExample=new UserDeviceExample();
		userDeviceExample.setIdNum(idNum);
		userDeviceExample.setDeviceSerial(serialNum);
		List<UserDevice> userDevices=null;
		try {
			userDevices=userDeviceMapper.selectUserDeviceBySerialAndIdnum(userDeviceExample);
			return userDevices;
		}catch(Exception e) {
			System.err.println("UserDeviceService: selectUserDeviceBySerialAndIdnum: ");
			System.err.println("    >     idNum = "+idNum);
			System.err.println("    > serialNum = "+serialNum);
			e.printStackTrace();
			return null;
		}

	}
	/**
	 * Works like the lookup above but is keyed by card number instead of id number.
	 */
	public List<UserDevice> selectUserDeviceBySerialAndCardnum(String cardNum,String serialNum){
		UserDeviceExample userDeviceExample=new UserDeviceExample();
		userDeviceExample.setCardNumber(cardNum);
		userDeviceExample.setDeviceSerial(serialNum);
		List<UserDevice> userDevices=null;
		try {
			userDevices=userDeviceMapper.selectUserDeviceBySerialAndCardnum(userDeviceExample);
			return userDevices;
		}catch(Exception e) {
			System.err.println("UserDeviceService: selectUserDeviceBySerialAndCardnum: ");
			System.err.println("    >   cardNum = "+cardNum);
			System.err.println("    > serialNum = "+serialNum);
			e.printStackTrace();
			return null;
		}

	}
	/**
	 * Uses an IdentityDeviceExample keyed by serial number and identity type, and returns
	 * IdentityDevice rows instead of UserDevice rows.
	 */
	public List<IdentityDevice> selectIdentityDeviceBySerialAndIdentityType(String serialNumber,String identityType) {
		IdentityDeviceExample example=new IdentityDeviceExample();
		example.setIdentityType(identityType);
		example.setSerialNumber(serialNumber);
		List<IdentityDevice> identityDevices=null;
		try {
			identityDevices=userDeviceMapper.selectIdentityDeviceBySerialAndIdentityType(example);
			return identityDevices;
		}catch(Exception e) {
			System.err.println("UserDeviceService: selectIdentityDeviceBySerialAndIdentityType: ");
			System.err.println("    > identityType = "+identityType);
			System.err.println("    >    serialNum = "+serialNumber);
			e.printStackTrace();
			return null;
		}
	}
}
