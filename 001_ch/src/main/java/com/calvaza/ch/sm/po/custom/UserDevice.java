/*
 * Bean that ties a user id and a group id to a device id. All three are Long and stay null until
 * set.
 */
package com.calvaza.ch.sm.po.custom;

public class UserDevice {
	private Long userId;
	private Long groupId;
	private Long deviceId;
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public Long getGroupId() {
		return groupId;
	}
	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
	public Long getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}
}
