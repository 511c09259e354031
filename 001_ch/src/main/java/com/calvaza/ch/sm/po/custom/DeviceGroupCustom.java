/*
 * Pairs one device, identified by id, serial number and name, with a list of GroupCustom entries
 * held in groupIds, all exposed through plain accessors.
 */
package com.calvaza.ch.sm.po.custom;

import java.util.List;

public class DeviceGroupCustom {
	private Long idDevice;
	private String serialNumber;
	private String deviceName;
	/**
	 * Despite its name this list holds GroupCustom objects, not bare ids; the setter stores the
	 * list reference it is given.
	 */
	private List<GroupCustom> groupIds;
	public List<GroupCustom> getGroupIds() {
		return groupIds;
	}
	public void setGroupIds(List<GroupCustom> groupIds) {
		this.groupIds = groupIds;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public Long getIdDevice() {
		return idDevice;
	}
	public void setIdDevice(Long idDevice) {
		this.idDevice = idDevice;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
		
}
