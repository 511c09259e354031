/*
 * Plain holder for one row with a Long id, an appId string and an Integer status;
 * InnerAppIdExample can filter on the last two, by equality only.
 */
package com.calvaza.ch.eg.qrcode.po;

public class InnerAppId {
    private Long id;

    private String appId;

    private Integer status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
