/*
 * Links a device id to an identity type held as a String, unlike the Integer idIdentityType in
 * DeviceIdentityType.
 */
package com.calvaza.ch.sm.po.custom;

public class IdentityDevice {
	private Long idDevice;
	private String idIdentityType;
	public Long getIdDevice() {
		return idDevice;
	}
	public void setIdDevice(Long idDevice) {
		this.idDevice = idDevice;
	}
	public String getIdIdentityType() {
		return idIdentityType;
	}
	public void setIdIdentityType(String idIdentityType) {
		this.idIdentityType = idIdentityType;
	}

	
	
}
