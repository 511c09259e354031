/*
 * Holds one WxqrcodeDecode row for WxqrcodeDecodeMapper. The Long id is the key the mapper's
 * by-primary-key methods use. The other fields carry a creation stamp, a nonce, an auth code,
 * response text, a status and an inner app id. Getters and setters pass values through unchanged.
 */
package com.calvaza.ch.eg.qrcode.po;

public class WxqrcodeDecode {
    /**
     * Key read by updateByPrimaryKey and updateByPrimaryKeySelective. It is null until set or
     * loaded.
     */
    private Long id;

    private Long stampCreate;

    private String nonce;

    private String authCode;

    /**
     * Stored as a plain String. This class does not parse it.
     */
    private String responseInfo;

    private Integer status;

    /**
     * Kept as a String. InnerAppIdMapper keys its rows by Long id, and nothing in this class
     * converts between the two.
     */
    private String innerAppId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getStampCreate() {
        return stampCreate;
    }

    public void setStampCreate(Long stampCreate) {
        this.stampCreate = stampCreate;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getResponseInfo() {
        return responseInfo;
    }

    public void setResponseInfo(String responseInfo) {
        this.responseInfo = responseInfo;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getInnerAppId() {
        return innerAppId;
    }

    public void setInnerAppId(String innerAppId) {
        this.innerAppId = innerAppId;
    }
}
