/*
 * Manages the rows that link devices to groups: adding one or many, deleting by primary key or by
 * device and group pair, disabling by setting status to 0, paged and per-device listings, and a
 * transactional device-plus-group insert. The batch methods loop over the single-row methods, so
 * each link succeeds or fails on its own and failures are only logged. addDeviceWithGroup throws
 * DeviceGroupException on failure; the other methods print to standard error and return false or
 * null.
 */
package com.calvaza.ch.sm.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.exception.DeviceGroupException;
import com.calvaza.ch.sm.mapper.DeviceGroupMapper;
import com.calvaza.ch.sm.mapper.custom.DeviceGroupCustomMapper;
import com.calvaza.ch.sm.po.DeviceEntranceGuard;
import com.calvaza.ch.sm.po.DeviceEntranceGuardExample;
import com.calvaza.ch.sm.po.DeviceGroup;
import com.calvaza.ch.sm.po.DeviceGroupExample;
import com.calvaza.ch.sm.po.custom.DeviceGroupCustom;
import com.calvaza.ch.sm.po.custom.GroupCustom;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 设备-分组
 *
 */
@Service
public class DeviceGroupService {
	
	@Autowired
	private DeviceGroupMapper deviceGroupMapper;
	
	@Autowired
	private DeviceService deviceService;
	
	@Autowired
	private DeviceGroupCustomMapper deviceGroupCustomMapper;
	
	/**
	 * 插入一条设备-分组信息
	 * @param idDevice
	 * @param idGroup
	 * @param status
	 * @return true: 添加设备到分组成功, false: 添加设备到分组失败.
	 */
	public boolean addDeviceGroup(Long idDevice, Long idGroup, Integer status) {
		// A null id on either side is rejected before any database call; only status may be null,
		// and then the selective insert leaves that column out.
		if(idDevice == null || idGroup == null) {
			System.err.println("DeviceGroupService: addDeviceGroup: ");
			System.err.println("    > error: parameter is null.");
			System.err.println("    > idDevice = " + idDevice);
			System.err.println("    >  idGroup = " + idGroup);
			return false;
		}
		DeviceGroup deviceGroup = new DeviceGroup();
		deviceGroup.setIdDevice(idDevice);
		deviceGroup.setIdGroup(idGroup);
		deviceGroup.setStatus(status);
		//只插入非空字段
		try {
			int count = deviceGroupMapper.insertSelective(deviceGroup);
			// A zero row count is turned into an exception so it shares the catch path below and
			// yields false, just like a database error.
			if(count == 0) throw new Exception("insert 0 device group.");
		} catch (Exception e) {
			System.err.println("DeviceGroupService: addDeviceGroup: ");
			System.err.println("    > insert device group failed.");
			System.err.println("    > idDevice = " + idDevice);
			System.err.println("    >  idGroup = " + idGroup);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 批量将一个设备添加到多个分组中
	 * @param idDevice
	 * @param idGroups
	 */
	public void addDeviceGroupList(Long idDevice, List<Long> idGroups) {
		if(idDevice == null || idGroups == null) {
			return ;
		}
		// Every link is inserted with status 1; a failing or null group id makes addDeviceGroup
		// return false, which is ignored, so groups [3, null, 5] give links to 3 and 5 only.
		for(Long idGroup : idGroups) {
			this.addDeviceGroup(idDevice, idGroup, 1);
		}
	}
	
	/**
	 * 将多个设备添加到一个分组中
	 * @param idDevices
	 * @param idGroup
	 */
	public void addDeviceListGroup(List<Long> idDevices, Long idGroup) {
		if(idDevices == null || idGroup == null) {
			return ;
		}
		// Same per-item behaviour as addDeviceGroupList: status 1 for each device, and a failing
		// or null device id is skipped without stopping the loop.
		for(Long idDevice : idDevices) {
			this.addDeviceGroup(idDevice, idGroup, 1);
		}
	}
	
	/**
	 * 根据设备-分组主键删除设备-分组表中对应的一条.
	 * @param id 主键
	 * @return true: 删除成功, false: 删除失败.
	 */
	public boolean deleteDeviceGroupById(Long id) {
		// Returns true whenever the delete does not throw, including when no row had that key,
		// since the affected-row count is not checked.
		try {
			deviceGroupMapper.deleteByPrimaryKey(id);
		} catch (Exception e) {
			System.err.println("deleteDeviceGroupById: deleteDeviceGroupById: ");
			System.err.println("    > delete user group by id failed.");
			System.err.println("    > id = " + id);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 根据设备ID和分组ID删除设备-分组表中的一条信息
	 * @param idDevice
	 * @param idGroup
	 * @return true: 删除成功, false: 删除失败.
	 */
	public boolean deleteDeviceGroupByDG(Long idDevice, Long idGroup) {
		if(idGroup == null || idDevice == null) {
			return false;
		}
		DeviceGroupExample deviceGroupExample = new DeviceGroupExample();
		deviceGroupExample.createCriteria().
							andIdDeviceEqualTo(idDevice).
							andIdGroupEqualTo(idGroup);
		try {
			// Removes every row matching both ids, so duplicate links for the same pair all go at
			// once; true only means no exception was raised.
			deviceGroupMapper.deleteByExample(deviceGroupExample);
		} catch (Exception e) {
			System.err.println("DeviceGroupService: deleteDeviceGroupByDG: ");
			System.err.println("    > delete user group by device_id and group_id failed.");
			System.err.println("    > idDevice = " + idDevice);
			System.err.println("    >  idGroup = " + idGroup);
			e.printStackTrace();
			return false;
		}	
		return true;
	}
	
	/**
	 * 从一个设备中移除多个分组
	 * @param idDevice
	 * @param idGroups
	 */
	public void deleteDeviceGroupList(Long idDevice, List<Long> idGroups) {
		if(idDevice == null || idGroups == null) {
			return ;
		}
		for(Long idGroup : idGroups) {
			this.deleteDeviceGroupByDG(idDevice, idGroup);
		}
	}
	
	/**
	 * 根据设备-分组主键,更新设备-分组表中对应的一条记录的状态为失效.
	 * @param id 主键
	 * @return true: 更新成功, false: 更新失败.
	 */
	public boolean disableDeviceGroupById(Long id) {
		DeviceGroup deviceGroup = new DeviceGroup();
		deviceGroup.setId(id);
		//更新状态为0，失效状态
		deviceGroup.setStatus(0);
		try {
			// Only non-null fields are written, so this changes the status column and leaves the
			// device and group ids of the row as they are.
			deviceGroupMapper.updateByPrimaryKeySelective(deviceGroup);
		} catch (Exception e) {
			System.err.println("DeviceGroupService: disableDeviceGroupById: ");
			System.err.println("    > disable device group by id failed.");
			System.err.println("    > id = " + id);
			e.printStackTrace();
			return false;
		}
		return true;  
	}
	
	/**
	 * 根据设备ID和分组ID 更新设备-分组表中的一条记录为失效
	 * @param idDevice
	 * @param idGroup
	 * @return true: 根据设备ID和分组ID 更新设备-分组表中的一条记录为失效成功, false: 根据设备ID和分组ID更新设备-分组表中的一条记录为失效失败.
	 */
	public boolean disableDeviceGroupByDG(Long idDevice, Long idGroup) {
		
		if(idGroup == null || idDevice == null) {
			return false;
		}
		DeviceGroupExample deviceGroupExample = new DeviceGroupExample();
		deviceGroupExample.createCriteria().
							andIdDeviceEqualTo(idDevice).
							andIdGroupEqualTo(idGroup);
		DeviceGroup deviceGroup = new DeviceGroup();
		deviceGroup.setStatus(0);
		try {
			// The record carries only status 0, so the selective update writes that single column
			// to every row matching the pair.
			deviceGroupMapper.updateByExampleSelective(deviceGroup, deviceGroupExample);
		} catch (Exception e) {
			System.err.println("DeviceGroupService: disableDeviceGroupByDG: ");
			System.err.println("    > disable user group by device_id and group_id failed.");
			System.err.println("    > idDevice = " + idDevice);
			System.err.println("    >  idGroup = " + idGroup);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 插入一个设备并将其加入分组，两个步骤在同一事务中执行
	 * @param serialNumber
	 * @param name
	 * @param groupId
	 * @return true: 添加成功; 失败时抛出 DeviceGroupException.
	 */
	@Transactional
	public boolean addDeviceWithGroup(String serialNumber, String name, Long groupId) {
		boolean ret = true;
		Long deviceId = null;
		DeviceEntranceGuard device = new DeviceEntranceGuard();
		
		device.setSerialNumber(serialNumber);
		device.setName(name);
		// 创建时间戳
		device.setStampCreate(System.currentTimeMillis());
		device.setStateDevice(1);
		
		try {
			// addDevice returns null instead of throwing when its insert fails, so the getId call
			// then raises a NullPointerException that this catch turns into the -1 code. The id
			// read here is whatever the insert left on the passed object.
			device = deviceService.addDevice(device);
			deviceId = device.getId();
		} catch (Exception e) {
			System.err.println("DeviceGroupService: addDeviceWithGroup: ");
			System.err.println("    > error: insert device failed.");
			System.err.println("    > deviceId = " + deviceId);
			System.err.println("    >  groupId = " + groupId);
			// Throwing rather than returning false is what makes Spring roll back; the method
			// declares no checked exception, so DeviceGroupException is unchecked and falls under
			// the default rollback rule.
			throw new DeviceGroupException("{\"ret\":-1}");
		}
		
		// addDeviceGroup runs in this same transaction but swallows its own errors, so its false
		// result must become the -2 exception below, or the device just inserted would be
		// committed without a group.
		ret = this.addDeviceGroup(deviceId, groupId, 1);
		if(ret == false) {
			System.err.println("DeviceGroupService: addDeviceWithGroup: ");
			System.err.println("    > error: insert deviceId groupId failed.");
			System.err.println("    > deviceId = " + deviceId);
			System.err.println("    >  groupId = " + groupId);
			throw new DeviceGroupException("{\"ret\":-2}");
		} 
		
		return true;
	}

	/**
	 * 获取所有设备-分组列表
	 * @param pageSize
	 * @param pageCurrent
	 * @return
	 */
	public PageInfo<DeviceGroupCustom> getDeviceGroupPageList(Integer pageSize, Integer pageCurrent) {
		System.err.println("DeviceGroupService: getDeviceGroupPageList: ");	
		// PageHelper.startPage below pages only the next query run on this thread, so it must stay
		// right before the mapper call with no other query in between; page numbers start at 1.
		List<DeviceGroupCustom> deviceGroups = null;
		//设置分页信息
		PageHelper.startPage(pageCurrent, pageSize);
		//执行查询
		try {
			DeviceEntranceGuardExample deviceExample = new DeviceEntranceGuardExample();
			deviceGroups = deviceGroupCustomMapper.selectDeviceGroup(deviceExample);
		} catch (Exception e) {
			System.err.println("DeviceGroupService: getDeviceGroupPageList: ");
			System.err.println("    > get device group failed.");
			e.printStackTrace();
			return null;
		}
		// PageInfo reads the page number, size and total count that PageHelper attached to the
		// returned list.
		PageInfo<DeviceGroupCustom> pageInfo = new PageInfo<>(deviceGroups);
		return pageInfo;
	}

	/**
	 * 获取设备所在的组列表
	 * @param deviceId
	 * @return
	 */
	public List<GroupCustom> getDeviceGroupById(Long deviceId) {
		List<GroupCustom> deviceGroups = null;
		try {
			deviceGroups = deviceGroupCustomMapper.selectDeviceGroupById(deviceId);
		} catch (Exception e) {
			System.err.println("DeviceGroupService: getDeviceGroupById: ");
			System.err.println("    > deviceId = " + deviceId);
			System.err.println("    > get device group info failed.");
			e.printStackTrace();
			return null;
		}
		return deviceGroups;
	}
	
}
