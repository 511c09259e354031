/*
 * Mutable holder for one upload entry: nine boxed or text fields, each with a plain getter and
 * setter and no logic, all null until set. SchoolGateTrafficUploadExample filters these entries on
 * record_stamp and status.
 */
package com.calvaza.ch.sm.po;

public class SchoolGateTrafficUpload {
	private Long id;
	private String serialNumber;
	private String cardNumber;
	private String userName;
	private String userIdentityType;
	private Integer flag;
	/**
	 * Compared with a strict greater-than by
	 * SchoolGateTrafficUploadExample.andRecordStampGreaterThan, through column record_stamp.
	 */
	private Long recordStamp;
	/**
	 * Compared by equality through SchoolGateTrafficUploadExample.andStatusEqualTo. Null here
	 * means not set, not zero.
	 */
	private Integer status;
	private Long uploadStamp;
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
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserIdentityType() {
		return userIdentityType;
	}
	public void setUserIdentityType(String userIdentityType) {
		this.userIdentityType = userIdentityType;
	}
	public Integer getFlag() {
		return flag;
	}
	public void setFlag(Integer flag) {
		this.flag = flag;
	}
	public Long getRecordStamp() {
		return recordStamp;
	}
	public void setRecordStamp(Long recordStamp) {
		this.recordStamp = recordStamp;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public Long getUploadStamp() {
		return uploadStamp;
	}
	public void setUploadStamp(Long uploadStamp) {
		this.uploadStamp = uploadStamp;
	}
}
