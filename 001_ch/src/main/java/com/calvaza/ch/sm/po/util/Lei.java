package com.calvaza.ch.sm.po.util;

/**
 * One entry of a choice list: a distinct value of one user column.
 */
public class Lei {
	private String name;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
