/*
 * Holds one WeixiaoVistor row for WeixiaoVistorMapper, with visitor details, visit status, time
 * values and the related member's details. It has no id field, which is why the mapper offers only
 * example-based operations. Each setter assigns its value without validation. The class does not
 * enforce any relation between fields, such as start time before end time.
 */
package com.calvaza.ch.eg.qrcode.po;

public class WeixiaoVistor {
    /**
     * All fields are boxed or String, so any of them may be null in a freshly built instance.
     */
    private String visitorName;

    private String visitorPhone;

    private String visitorCardNumber;

    private String reason;

    /**
     * status and statusWithTime are separate Integers. Neither setter derives or updates the
     * other.
     */
    private Integer status;

    private Integer statusWithTime;

    private String cardNumber;

    /**
     * visitedAt, createdTime, visitStartTime and visitEndTime are Long values stored exactly as
     * given, with no unit conversion.
     */
    private Long visitedAt;

    private String idCardImg;

    private Long createdTime;

    /**
     * Kept as one String. This class does not parse or validate its contents.
     */
    private String extraFields;

    private Long visitStartTime;

    /**
     * setVisitEndTime does not compare against visitStartTime, so an end earlier than the start is
     * accepted.
     */
    private Long visitEndTime;

    private String memberName;

    private String memberPhone;

    /**
     * memberName, memberPhone and memberOrg describe the member side of the visit and are set
     * independently of the visitor fields.
     */
    private String memberOrg;

    public String getVisitorName() {
        return visitorName;
    }

    public void setVisitorName(String visitorName) {
        this.visitorName = visitorName;
    }

    public String getVisitorPhone() {
        return visitorPhone;
    }

    public void setVisitorPhone(String visitorPhone) {
        this.visitorPhone = visitorPhone;
    }

    public String getVisitorCardNumber() {
        return visitorCardNumber;
    }

    public void setVisitorCardNumber(String visitorCardNumber) {
        this.visitorCardNumber = visitorCardNumber;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatusWithTime() {
        return statusWithTime;
    }

    public void setStatusWithTime(Integer statusWithTime) {
        this.statusWithTime = statusWithTime;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public Long getVisitedAt() {
        return visitedAt;
    }

    public void setVisitedAt(Long visitedAt) {
        this.visitedAt = visitedAt;
    }

    public String getIdCardImg() {
        return idCardImg;
    }

    public void setIdCardImg(String idCardImg) {
        this.idCardImg = idCardImg;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public String getExtraFields() {
        return extraFields;
    }

    public void setExtraFields(String extraFields) {
        this.extraFields = extraFields;
    }

    public Long getVisitStartTime() {
        return visitStartTime;
    }

    public void setVisitStartTime(Long visitStartTime) {
        this.visitStartTime = visitStartTime;
    }

    public Long getVisitEndTime() {
        return visitEndTime;
    }

    public void setVisitEndTime(Long visitEndTime) {
        this.visitEndTime = visitEndTime;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getMemberPhone() {
        return memberPhone;
    }

    public void setMemberPhone(String memberPhone) {
        this.memberPhone = memberPhone;
    }

    public String getMemberOrg() {
        return memberOrg;
    }

    public void setMemberOrg(String memberOrg) {
        this.memberOrg = memberOrg;
    }
}
