/*
 * Pairs an integer code with an AdminInfo payload held in data.
 */
package com.calvaza.ch.sm.po.custom;

public class ResultGetAdminInfo {
	private Integer code;
	private AdminInfo data;
	public Integer getCode() {
		return code;
	}
	public void setCode(Integer code) {
		this.code = code;
	}
	public AdminInfo getData() {
		return data;
	}
	public void setData(AdminInfo data) {
		this.data = data;
	}
	
}
