/*
 * Bean for one serial-number entry, carrying a name, profession and class name plus an errMessage
 * string. All five fields are strings that start null, with plain getters and setters.
 */
package com.calvaza.ch.sm.po.custom;

public class WeiXiaoSerialNumber {
	private String serialNumber;
	private String name;
	private String profession;
	private String classname;
	private String errMessage;
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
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
	public String getErrMessage() {
		return errMessage;
	}
	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}
}
