/*
 * Bean that pairs a group id with a group name. UserGroupCustom holds a list of these.
 */
package com.calvaza.ch.sm.po.custom;

public class GroupCustom {
	private Long idGroup;
	private String groupName;
	public Long getIdGroup() {
		return idGroup;
	}
	public void setIdGroup(Long idGroup) {
		this.idGroup = idGroup;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
