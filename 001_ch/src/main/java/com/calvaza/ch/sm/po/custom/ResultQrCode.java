/*
 * Holds a card number and an identity type as strings, each set and read through plain accessors.
 */
package com.calvaza.ch.sm.po.custom;

public class ResultQrCode {
	private String cardNumber;
	private String identityType;

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getIdentityType() {
		return identityType;
	}

	public void setIdentityType(String identityType) {
		this.identityType = identityType;
	}

}
