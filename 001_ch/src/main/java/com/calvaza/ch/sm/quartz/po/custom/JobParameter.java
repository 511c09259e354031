/*
 * Serializable bean holding one string, number. The fixed serialVersionUID keeps earlier
 * serialized copies readable while the fields stay unchanged.
 */
package com.calvaza.ch.sm.quartz.po.custom;

import java.io.Serializable;

public class JobParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	private String number;
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
}
