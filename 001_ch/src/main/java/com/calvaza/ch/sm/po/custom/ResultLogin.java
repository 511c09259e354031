/*
 * Bean for a login result: an Integer code, a LoginToken as data and a session id string, each
 * with a plain getter and setter.
 */
package com.calvaza.ch.sm.po.custom;

public class ResultLogin {
	private Integer code;
	private LoginToken data;
	private String sessionId;
	public Integer getCode() {
		return code;
	}
	public void setCode(Integer code) {
		this.code = code;
	}
	public LoginToken getData() {
		return data;
	}
	public void setData(LoginToken data) {
		this.data = data;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
