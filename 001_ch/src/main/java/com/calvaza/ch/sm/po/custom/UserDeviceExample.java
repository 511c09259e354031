/*
 * Holds five optional filter values: user and device ids as Long, and the id number, device serial
 * and card number as strings. Each stays null until its setter is called. There is no criteria
 * list and no null check, so an unset field simply stays null for whatever reads it.
 */
package com.calvaza.ch.sm.po.custom;

/**
 * Parameters of the UserDeviceMapper queries: a plain bean, not a generator Example.
 */
public class UserDeviceExample {
	private Long userId;
	private Long deviceId;
	private String idNum;
	private String deviceSerial;
	private String cardNumber;
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public Long getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}
	public String getIdNum() {
		return idNum;
	}
	public void setIdNum(String idNum) {
		this.idNum = idNum;
	}
	public String getDeviceSerial() {
		return deviceSerial;
	}
	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
}
