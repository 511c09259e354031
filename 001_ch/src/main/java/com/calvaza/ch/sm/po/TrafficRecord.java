/*
 * Mutable holder for one traffic record: twelve fields with plain getters and setters plus a
 * toString that prints them all. TrafficRecordExample filters these records on id_device, matching
 * idDevice here.
 */
package com.calvaza.ch.sm.po;

public class TrafficRecord {
	/**
	 * Matched by TrafficRecordExample.andIdDeviceEqualTo through column id_device. A null here
	 * cannot be used as that filter's value, since the filter throws on null.
	 */
	private Long idDevice;
	private Long idGroup;
	private String cardNumber;
	private String userName;
	private String identityType;
	/**
	 * Boxed Long, so an unset stamp is null and prints as "null" in toString.
	 */
	private Long stampRecord;
	/**
	 * Boxed Integer, so null means unset. Unboxing it into an int would throw.
	 */
	private Integer state;
	private String serialNumber;
	private String message;
	private String interfaceName;
	private String profession;
	private String classname;
	public Long getIdDevice() {
		return idDevice;
	}
	public void setIdDevice(Long idDevice) {
		this.idDevice = idDevice;
	}
	public Long getIdGroup() {
		return idGroup;
	}
	public void setIdGroup(Long idGroup) {
		this.idGroup = idGroup;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getIdentityType() {
		return identityType;
	}
	public void setIdentityType(String identityType) {
		this.identityType = identityType;
	}
	public Long getStampRecord() {
		return stampRecord;
	}
	public void setStampRecord(Long stampRecord) {
		this.stampRecord = stampRecord;
	}
	public Integer getState() {
		return state;
	}
	public void setState(Integer state) {
		this.state = state;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getInterfaceName() {
		return interfaceName;
	}
	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}
	public String getProfession() {
		return profession;
	}
	public void setProfession(String profession) {
		this.profession = profession;
	}
	public String getClassname() {
		return classname;
	}
	public void setClassname(String classname) {
		this.classname = classname;
	}
	@Override
	public String toString() {
		// Concatenates the twelve fields in declaration order, and a null field prints as the text
		// null. For example, idDevice 3 with idGroup unset gives "TrafficRecord [idDevice=3,
		// idGroup=null, ...]".
		return "TrafficRecord [idDevice=" + idDevice + ", idGroup=" + idGroup + ", cardNumber=" + cardNumber
				+ ", userName=" + userName + ", identityType=" + identityType + ", stampRecord=" + stampRecord
				+ ", state=" + state + ", serialNumber=" + serialNumber + ", message=" + message
				+ ", interfaceName=" + interfaceName + ", profession=" + profession + ", classname=" + classname + "]";
	}
}
