/*
 * Bean that groups one device (its id, serial number and name) with a list of IdentityCustom
 * entries, each an identity type id and a name. The list is stored and returned as the reference
 * passed to setIdentityIds, and it starts null, not empty.
 */
package com.calvaza.ch.sm.po.custom;

import java.util.List;

public class DeviceIdentityCustom {
	private Long idDevice;
	private String serialNumber;
	private String deviceName;
	private List<IdentityCustom> identityIds;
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
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public List<IdentityCustom> getIdentityIds() {
		return identityIds;
	}
	public void setIdentityIds(List<IdentityCustom> identityIds) {
		this.identityIds = identityIds;
	}
}
