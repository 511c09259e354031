/*
 * Mutable holder for one group: seven boxed fields, each with a plain getter and setter and no
 * checks or logic, so a field stays null until it is set. GroupExample builds filters on the same
 * names as columns (id, name, address, type, comment, gender, status).
 */
package com.calvaza.ch.sm.po;

public class Group {
	private Long id;
	private String name;
	private String address;
	/**
	 * type and status are boxed Integer, so null means "not set" rather than zero; GroupExample
	 * compares both by equality.
	 */
	private Integer type;
	private String comment;
	private String gender;
	private Integer status;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
}
