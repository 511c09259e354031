/*
 * Holder for one device row: id, serial number, name, two Integer states, manufacturer, model,
 * creation stamp, status and IP address. DeviceEntranceGuardMapper writes and reads it, and
 * DeviceEntranceGuardExample filters on most of these columns.
 */
package com.calvaza.ch.sm.po;

public class DeviceEntranceGuard {
	private Long id;
	/**
	 * It can be matched exactly or by LIKE in DeviceEntranceGuardExample.
	 */
	private String serialNumber;
	private String name;
	private Integer stateOpen;
	private Integer stateDevice;
	private String manufacturer;
	private String model;
	/**
	 * DeviceEntranceGuardExample has no condition for this field, so queries cannot filter on it.
	 */
	private Long stampCreate;
	private Integer status;
	/**
	 * In the example it can be matched only by LIKE, never by equality.
	 */
	private String ipAddress;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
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
	public Integer getStateOpen() {
		return stateOpen;
	}
	public void setStateOpen(Integer stateOpen) {
		this.stateOpen = stateOpen;
	}
	public Integer getStateDevice() {
		return stateDevice;
	}
	public void setStateDevice(Integer stateDevice) {
		this.stateDevice = stateDevice;
	}
	public String getManufacturer() {
		return manufacturer;
	}
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public Long getStampCreate() {
		return stampCreate;
	}
	public void setStampCreate(Long stampCreate) {
		this.stampCreate = stampCreate;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
}
