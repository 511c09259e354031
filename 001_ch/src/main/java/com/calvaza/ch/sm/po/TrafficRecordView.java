/*
 * Mutable holder for one view row: seven text fields and a Long time, each with a plain getter and
 * setter and no logic. TrafficRecordViewExample filters these rows, with like patterns on the
 * names and range conditions on time.
 */
package com.calvaza.ch.sm.po;

/**
 * A row of the view traffic_record_view; time is the record's stamp in epoch milliseconds.
 */
public class TrafficRecordView {
	private String cardNumber;
	private String userName;
	/**
	 * identityName, deviceName and groupName are names, not ids, and TrafficRecordViewExample
	 * matches them against identity_name, device_name and group_name with like patterns.
	 */
	private String identityName;
	private String deviceName;
	private String groupName;
	private String profession;
	private String message;
	/**
	 * Filtered by TrafficRecordViewExample through `time` >= and `time` between. Null means unset,
	 * and unboxing it would throw.
	 */
	private Long time;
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
	public String getIdentityName() {
		return identityName;
	}
	public void setIdentityName(String identityName) {
		this.identityName = identityName;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getProfession() {
		return profession;
	}
	public void setProfession(String profession) {
		this.profession = profession;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public Long getTime() {
		return time;
	}
	public void setTime(Long time) {
		this.time = time;
	}
}
