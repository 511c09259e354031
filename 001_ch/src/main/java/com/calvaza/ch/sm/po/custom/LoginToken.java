/*
 * Bean holding one token string, nested in ResultLogin as its data.
 */
package com.calvaza.ch.sm.po.custom;

public class LoginToken {
	private String token;
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
}
