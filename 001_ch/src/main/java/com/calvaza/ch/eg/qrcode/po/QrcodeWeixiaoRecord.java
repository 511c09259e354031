/*
 * Plain holder for one record: an id, a Long stamp, a qrcode string, a response string, an Integer
 * code, a card number, a message and an Integer status. Every field is a boxed or reference type,
 * so each can be null until it is set, and none is checked or derived here.
 */
package com.calvaza.ch.eg.qrcode.po;

public class QrcodeWeixiaoRecord {
    private Long id;

    /**
     * A Long stamp whose unit is not fixed by this class.
     */
    private Long stampRequest;

    private String qrcode;

    /**
     * Kept as a single string, so any structure it has is not parsed here.
     */
    private String response;

    private Integer code;

    private String cardNumber;

    private String message;

    private Integer status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getStampRequest() {
        return stampRequest;
    }

    public void setStampRequest(Long stampRequest) {
        this.stampRequest = stampRequest;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
