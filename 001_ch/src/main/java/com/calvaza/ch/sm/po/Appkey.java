/*
 * Holds one field, the encryptKey string, in the form in which AppkeyMapper returns it.
 */
package com.calvaza.ch.sm.po;

public class Appkey {
	private String encryptKey;
	public String getEncryptKey() {
		return encryptKey;
	}
	public void setEncryptKey(String encryptKey) {
		this.encryptKey = encryptKey;
	}
}
