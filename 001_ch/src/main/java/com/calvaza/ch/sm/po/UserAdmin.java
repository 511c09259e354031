/*
 * Mutable holder for one admin account: seven fields with plain getters and setters and no logic.
 * UserAdminExample filters accounts on id, name, password and state.
 */
package com.calvaza.ch.sm.po;

public class UserAdmin {
	private Long id;
	private Long idRole;
	private String name;
	private String nickname;
	/**
	 * Kept exactly as set. UserAdminExample.andPasswordEqualTo compares the password column by
	 * equality against whatever value the caller passes.
	 */
	private String password;
	private String email;
	private Integer state;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getIdRole() {
		return idRole;
	}
	public void setIdRole(Long idRole) {
		this.idRole = idRole;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public Integer getState() {
		return state;
	}
	public void setState(Integer state) {
		this.state = state;
	}
}
