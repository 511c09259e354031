package com.calvaza.ch.sm.po;

/**
 * Link row joining a device id to a group id, with a status. DeviceGroupExample filters on the two
 * ids, and DeviceGroupMapper writes these rows.
 */
public class DeviceGroup {
	private Long id;
	private Long idDevice;
	private Long idGroup;
	private Integer status;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getIdDevice() {
		return idDevice;
	}
	public void setIdDevice(Long idDevice) {
		this.idDevice = idDevice;
	}
	public Long getIdGroup() {
		return idGroup;
	}
	public void setIdGroup(Long idGroup) {
		this.idGroup = idGroup;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
}
