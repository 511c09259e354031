/*
 * Mutable holder for one request record: twelve text, Long and Integer fields, each with a plain
 * getter and setter and no logic or checks, so any field may be null. Unlike most holders in this
 * package, it has no id field.
 */
package com.calvaza.ch.sm.po;

public class SnRequestRecord {
	/**
	 * appid and qrcode are kept as plain text, with no format check on set.
	 */
	private String appid;
	private String qrcode;
	/**
	 * cardNumber, userName, message, interfaceName, profession and classname share names with
	 * TrafficRecord fields. There is no common type, so moving data between the two classes means
	 * copying these fields one by one.
	 */
	private String cardNumber;
	private String userName;
	private String responseValue;
	/**
	 * Boxed Long, so an unset timestamp is null rather than 0, and unboxing it would throw
	 * NullPointerException.
	 */
	private Long timestamp;
	/**
	 * Boxed Integer, so a caller reading it into an int must check for null first.
	 */
	private Integer status;
	private String interfaceName;
	private String message;
	private String profession;
	private String classname;
	private String sfzh;
	public String getAppid() {
		return appid;
	}
	public void setAppid(String appid) {
		this.appid = appid;
	}
	public String getQrcode() {
		return qrcode;
	}
	public void setQrcode(String qrcode) {
		this.qrcode = qrcode;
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
	public String getResponseValue() {
		return responseValue;
	}
	public void setResponseValue(String responseValue) {
		this.responseValue = responseValue;
	}
	public Long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public String getInterfaceName() {
		return interfaceName;
	}
	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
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
	public String getSfzh() {
		return sfzh;
	}
	public void setSfzh(String sfzh) {
		this.sfzh = sfzh;
	}
}
