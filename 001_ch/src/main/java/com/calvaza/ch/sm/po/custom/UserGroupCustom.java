/*
 * Bean that groups one user (id, card number and name) with a list of GroupCustom entries, each a
 * group id and a name. setGroupIds keeps the reference passed in, and the list is null until it is
 * set.
 */
package com.calvaza.ch.sm.po.custom;

import java.util.List;

public class UserGroupCustom {
	private Long idUser;
	private String cardNumber;
	private String userName;
	private List<GroupCustom> groupIds;
	public Long getIdUser() {
		return idUser;
	}
	public void setIdUser(Long idUser) {
		this.idUser = idUser;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public List<GroupCustom> getGroupIds() {
		return groupIds;
	}
	public void setGroupIds(List<GroupCustom> groupIds) {
		this.groupIds = groupIds;
	}
}
