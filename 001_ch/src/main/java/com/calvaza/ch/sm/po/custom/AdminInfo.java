/*
 * Bean with an administrator's avatar, name and introduction strings plus a list of role names.
 * setRoles stores the list reference it is given, and getRoles returns that same reference.
 */
package com.calvaza.ch.sm.po.custom;

import java.util.List;

public class AdminInfo {
	private String avatar;
	private String name;
	private String introduction;
	private List<String> roles;
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIntroduction() {
		return introduction;
	}
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}
	public List<String> getRoles() {
		return roles;
	}
	public void setRoles(List<String> roles) {
		this.roles = roles;
	}
}
