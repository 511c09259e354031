/*
 * Carries a serial number and an identity type as two strings, with getters and setters and no
 * validation.
 */
package com.calvaza.ch.sm.po.custom;

public class IdentityDeviceExample {
	private String serialNumber;
	private String identityType;
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public String getIdentityType() {
		return identityType;
	}
	public void setIdentityType(String identityType) {
		this.identityType = identityType;
	}

}
