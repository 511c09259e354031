/*
 * Bean for one record: a user name, card number, profession and class name, plus a timestamp held
 * as a Long. All fields start null and have plain getters and setters. Nothing here checks values
 * or fixes the unit of timestamp.
 */
package com.calvaza.ch.sm.po.custom;

public class SchoolCarRecord {
	private String userName;
	private String cardNumber;
	private String profession;
	private String classname;
	private Long timestamp;
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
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
	public Long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}
