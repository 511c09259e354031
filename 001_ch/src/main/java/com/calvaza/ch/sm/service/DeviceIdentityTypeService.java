/*
 * Maintains the rows that link devices to identity (authorization) types. It adds them with status
 * 1, deletes them by device and type pair, and lists them paged or per device. The batch methods
 * call the single-row ones once per id and ignore each result.
 */
package com.calvaza.ch.sm.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.mapper.DeviceIdentityTypeMapper;
import com.calvaza.ch.sm.mapper.custom.DeviceIdentityCustomMapper;
import com.calvaza.ch.sm.po.DeviceEntranceGuardExample;
import com.calvaza.ch.sm.po.DeviceIdentityType;
import com.calvaza.ch.sm.po.DeviceIdentityTypeExample;
import com.calvaza.ch.sm.po.custom.DeviceIdentityCustom;
import com.calvaza.ch.sm.po.custom.IdentityCustom;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 设备-认证方法
 *
 */
@Service
public class DeviceIdentityTypeService {
	
	@Autowired
	private DeviceIdentityTypeMapper deviceIdentityTypeMapper;
	
	@Autowired
	private DeviceIdentityCustomMapper deviceIdentityCustomMapper;
	
	/**
	 * 添加一个设备-认证方法（授权方法）
	 * @param deviceId
	 * @param identityId
	 * @return true: 添加设备-认证方法（授权方法）成功, false: 添加设备-认证方法（授权方法）失败.
	 */
	public boolean addDeviceIdentity(Long deviceId, Integer identityId) {
		// No null check is made on the ids; any exception from the insert is swallowed and
		// reported only as false, with nothing printed.
		DeviceIdentityType record = new DeviceIdentityType();
		record.setIdDevice(deviceId);
		record.setIdIdentityType(identityId);
		record.setStatus(1);
		try {
			deviceIdentityTypeMapper.insertSelective(record);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Deletes every row matching both the device id and the identity type id, returning false only
	 * when the delete throws; removing nothing still yields true.
	 */
	public boolean deleteDeviceIdentity(Long deviceId, Integer identityId) {
		DeviceIdentityTypeExample example = new DeviceIdentityTypeExample();
		example.createCriteria().
				andIdDeviceEqualTo(deviceId).
				andIdIdentityTypeEqualTo(identityId);		
		try {
			deviceIdentityTypeMapper.deleteByExample(example);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * 将多种授权方式授权给设备
	 * @param idDevice
	 * @param idIdentitys
	 */
	public void addDeviceIdentityList(Long idDevice, List<Integer> idIdentitys) {
		if(idDevice == null || idIdentitys == null) {
			return ;
		}
		// Each type is linked with status 1, and a failed insert does not stop the loop, so types
		// [1, 2, 3] where 2 fails still link 1 and 3.
		for(Integer idIdentity : idIdentitys) {
			this.addDeviceIdentity(idDevice, idIdentity);
		}
	}
	
	/**
	 * 移除设备上的授权方法
	 * @param idDevice
	 * @param idIdentitys
	 */
	public void deleteDeviceIdentityList(Long idDevice, List<Integer> idIdentitys) {
		if(idDevice == null || idIdentitys == null) {
			return ;
		}
		for(Integer idIdentity : idIdentitys) {
			this.deleteDeviceIdentity(idDevice, idIdentity);
		}
	}

	/**
	 * 获取所有设备-授权方式列表
	 * @param pageSize
	 * @param pageCurrent
	 * @return
	 */
	public PageInfo<DeviceIdentityCustom> getDeviceIdentityPageList(Integer pageSize, Integer pageCurrent) {
		System.err.println("DeviceIdentityTypeService: getDeviceGroupPageList: ");	
		// startPage below pages only the next query on this thread, so the mapper call must follow
		// it directly.
		List<DeviceIdentityCustom> deviceIdentities = null;
		//设置分页信息
		PageHelper.startPage(pageCurrent, pageSize);
		//执行查询
		try {
			DeviceEntranceGuardExample deviceExample = new DeviceEntranceGuardExample();
			deviceIdentities = deviceIdentityCustomMapper.selectDeviceIdentity(deviceExample);
		} catch (Exception e) {
			System.err.println("DeviceIdentityTypeService: getDeviceIdentityPageList: ");
			System.err.println("    > get device group failed.");
			e.printStackTrace();
			return null;
		}
		// PageInfo takes the total and page details that PageHelper attached to the list.
		PageInfo<DeviceIdentityCustom> pageInfo = new PageInfo<>(deviceIdentities);
		return pageInfo;
	}

	/**
	 * 获取设备可用的认证方法
	 * @param deviceId
	 * @return
	 */
	public List<IdentityCustom> getDeviceIdentityById(Long deviceId) {
		List<IdentityCustom> deviceIdentities = null;
		try {
			// A null return marks a failed query, which callers can tell apart from a device that
			// has no identity types.
			deviceIdentities = deviceIdentityCustomMapper.selectDeviceIdentityById(deviceId);
		} catch (Exception e) {
			System.err.println("DeviceIdentityTypeService: getDeviceIdentityById: ");
			System.err.println("    > get device identities failed.");
			e.printStackTrace();
			return null;
		}
		return deviceIdentities;
	}

}
