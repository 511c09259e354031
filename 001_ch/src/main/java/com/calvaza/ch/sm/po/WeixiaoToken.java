/*
 * Mutable bean for a stored access token. It holds the token type and token string, an ocode, a
 * creation stamp and an expiry length as Longs, a Boolean state and an application name. Each
 * field has a plain getter and setter, and nothing in this class ties expiresIn to stampCreate.
 */
package com.calvaza.ch.sm.po;

public class WeixiaoToken {
	private String tokenType;
	private String accessToken;
	private String ocode;
	private Long stampCreate;
	private Boolean state;
	private Long expiresIn;
	private String appName;
	public String getTokenType() {
		return tokenType;
	}
	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getOcode() {
		return ocode;
	}
	public void setOcode(String ocode) {
		this.ocode = ocode;
	}
	public Long getStampCreate() {
		return stampCreate;
	}
	public void setStampCreate(Long stampCreate) {
		this.stampCreate = stampCreate;
	}
	public Boolean getState() {
		return state;
	}
	public void setState(Boolean state) {
		this.state = state;
	}
	public Long getExpiresIn() {
		return expiresIn;
	}
	public void setExpiresIn(Long expiresIn) {
		this.expiresIn = expiresIn;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
}
