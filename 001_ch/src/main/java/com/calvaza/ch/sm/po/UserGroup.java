/*
 * Mutable bean that links a user id to a group id and carries a status code. Each field has a
 * plain getter and setter and starts null.
 */
package com.calvaza.ch.sm.po;

public class UserGroup {
	private Long id;
	private Long idUser;
	private Long idGroup;
	private Integer status;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getIdUser() {
		return idUser;
	}
	public void setIdUser(Long idUser) {
		this.idUser = idUser;
	}
	public Long getIdGroup() {
		return idGroup;
	}
	public void setIdGroup(Long idGroup) {
		this.idGroup = idGroup;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
}
