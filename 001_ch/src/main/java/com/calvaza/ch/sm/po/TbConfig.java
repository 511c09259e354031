/*
 * Carries a single bigDataUrl string through a getter and setter.
 */
package com.calvaza.ch.sm.po;

public class TbConfig {
	private String bigDataUrl;

	public String getBigDataUrl() {
		return bigDataUrl;
	}

	public void setBigDataUrl(String bigDataUrl) {
		this.bigDataUrl = bigDataUrl;
	}

}
