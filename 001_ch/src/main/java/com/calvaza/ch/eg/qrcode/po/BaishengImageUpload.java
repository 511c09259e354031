/*
 * Holds one BaishengImageUpload row as read or written by BaishengImageUploadMapper. The String
 * token is the key that the mapper's by-primary-key methods use. Every property is a boxed type
 * with a plain getter and setter. The setters store the given value as is, with no checks or
 * conversion. A field left unset stays null until a caller assigns it.
 */
package com.calvaza.ch.eg.qrcode.po;

public class BaishengImageUpload {
    /**
     * Key of the row. It must be set before updateByPrimaryKey or updateByPrimaryKeySelective can
     * address the record.
     */
    private String token;

    /**
     * captureScore, personTemperature and the other numeric fields are boxed, so a getter can
     * return null. Unboxing that result into a primitive throws NullPointerException.
     */
    private Double captureScore;

    private Integer captureStatus;

    /**
     * Stored as a Long with no unit conversion. Whatever value the caller or the database supplies
     * is kept unchanged.
     */
    private Long captureTime;

    private Integer cardType;

    private Integer cmpType;

    private String devSno;

    /**
     * Boxed Boolean, so it can be null as well as true or false. Its getter is getHasmask, not
     * isHasmask.
     */
    private Boolean hasmask;

    private String personId;

    private String personName;

    private Double personTemperature;

    private String personType;

    private Integer platformPort;

    private String platformUrl;

    private Integer sex;

    /**
     * Kept as a String alongside the scalar capture fields. Nothing in this class encodes or
     * decodes it.
     */
    private String captureImg;

    /**
     * Returns the stored reference directly, which is null when neither setToken nor the mapper
     * has assigned it.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Double getCaptureScore() {
        return captureScore;
    }

    public void setCaptureScore(Double captureScore) {
        this.captureScore = captureScore;
    }

    public Integer getCaptureStatus() {
        return captureStatus;
    }

    public void setCaptureStatus(Integer captureStatus) {
        this.captureStatus = captureStatus;
    }

    public Long getCaptureTime() {
        return captureTime;
    }

    public void setCaptureTime(Long captureTime) {
        this.captureTime = captureTime;
    }

    public Integer getCardType() {
        return cardType;
    }

    public void setCardType(Integer cardType) {
        this.cardType = cardType;
    }

    public Integer getCmpType() {
        return cmpType;
    }

    public void setCmpType(Integer cmpType) {
        this.cmpType = cmpType;
    }

    public String getDevSno() {
        return devSno;
    }

    public void setDevSno(String devSno) {
        this.devSno = devSno;
    }

    public Boolean getHasmask() {
        return hasmask;
    }

    public void setHasmask(Boolean hasmask) {
        this.hasmask = hasmask;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public Double getPersonTemperature() {
        return personTemperature;
    }

    public void setPersonTemperature(Double personTemperature) {
        this.personTemperature = personTemperature;
    }

    public String getPersonType() {
        return personType;
    }

    public void setPersonType(String personType) {
        this.personType = personType;
    }

    public Integer getPlatformPort() {
        return platformPort;
    }

    public void setPlatformPort(Integer platformPort) {
        this.platformPort = platformPort;
    }

    public String getPlatformUrl() {
        return platformUrl;
    }

    public void setPlatformUrl(String platformUrl) {
        this.platformUrl = platformUrl;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public String getCaptureImg() {
        return captureImg;
    }

    public void setCaptureImg(String captureImg) {
        this.captureImg = captureImg;
    }
}
