/*
 * Holds one device-to-identity-type record: a device id, an identity type id and a status, each
 * read and written through a plain getter and setter with no checks.
 */
package com.calvaza.ch.sm.po;

public class DeviceIdentityType {
	private Long idDevice;
	private Integer idIdentityType;
	private Integer status;
	public Long getIdDevice() {
		return idDevice;
	}
	public void setIdDevice(Long idDevice) {
		this.idDevice = idDevice;
	}
	public Integer getIdIdentityType() {
		return idIdentityType;
	}
	public void setIdIdentityType(Integer idIdentityType) {
		this.idIdentityType = idIdentityType;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	
}
