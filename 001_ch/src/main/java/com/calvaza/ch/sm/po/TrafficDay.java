/*
 * Holds one row of per-device traffic counts for the day marked by stampDay: permitted, denied and
 * total counts, plus a row id and device id. It has only getters and setters, and countTotal is
 * stored as given rather than computed from countPermit and countDeny.
 */
package com.calvaza.ch.sm.po;

public class TrafficDay {

	private Long id;
	private Long idDevice;
	private Long stampDay;
	private Long countPermit;
	private Long countDeny;
	private Long countTotal;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	
	public Long getIdDevice() {
		return idDevice;
	}

	public void setIdDevice(Long idDevice) {
		this.idDevice = idDevice;
	}

	public Long getStampDay() {
		return stampDay;
	}

	public void setStampDay(Long stampDay) {
		this.stampDay = stampDay;
	}

	public Long getCountPermit() {
		return countPermit;
	}

	public void setCountPermit(Long countPermit) {
		this.countPermit = countPermit;
	}

	public Long getCountDeny() {
		return countDeny;
	}

	public void setCountDeny(Long countDeny) {
		this.countDeny = countDeny;
	}

	public Long getCountTotal() {
		return countTotal;
	}

	public void setCountTotal(Long countTotal) {
		this.countTotal = countTotal;
	}
}
