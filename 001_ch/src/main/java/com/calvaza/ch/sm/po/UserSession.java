/*
 * Mutable bean for a user session record. It holds the user id, a session id string, a creation
 * stamp as a Long and a Boolean state, each with a plain getter and setter.
 */
package com.calvaza.ch.sm.po;

public class UserSession {
	private Long idUser;
	private String sessionId;
	private Long stampCreate;
	private Boolean state;
	public Long getIdUser() {
		return idUser;
	}
	public void setIdUser(Long idUser) {
		this.idUser = idUser;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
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
}
