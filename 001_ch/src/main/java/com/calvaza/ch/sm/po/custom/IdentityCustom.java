/*
 * Bean that pairs an Integer identity type id with an identity name. DeviceIdentityCustom holds a
 * list of these for each device.
 */
package com.calvaza.ch.sm.po.custom;

public class IdentityCustom {
	private Integer idIdentityType;
	private String identityName;
	public Integer getIdIdentityType() {
		return idIdentityType;
	}
	public void setIdIdentityType(Integer idIdentityType) {
		this.idIdentityType = idIdentityType;
	}
	public String getIdentityName() {
		return identityName;
	}
	public void setIdentityName(String identityName) {
		this.identityName = identityName;
	}
}
