/*
 * Mutable holder for one user: nine fields with plain getters and setters and no logic or checks,
 * so each field is null until set.
 */
package com.calvaza.ch.sm.po;

public class User {
	private Long id;
	private String cardNumber;
	private String name;
	private String college;
	private String professor;
	private String classname;
	/**
	 * type and state are boxed Integer, so null means unset, and unboxing either one would throw.
	 */
	private Integer type;
	private Integer state;
	/**
	 * Boxed Long, so it is null until set.
	 */
	private Long stampCreate;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCollege() {
		return college;
	}
	public void setCollege(String college) {
		this.college = college;
	}
	public String getProfessor() {
		return professor;
	}
	public void setProfessor(String professor) {
		this.professor = professor;
	}
	public String getClassname() {
		return classname;
	}
	public void setClassname(String classname) {
		this.classname = classname;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public Integer getState() {
		return state;
	}
	public void setState(Integer state) {
		this.state = state;
	}
	public Long getStampCreate() {
		return stampCreate;
	}
	public void setStampCreate(Long stampCreate) {
		this.stampCreate = stampCreate;
	}
}
