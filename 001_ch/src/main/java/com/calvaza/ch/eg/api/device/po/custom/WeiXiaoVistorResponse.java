package com.calvaza.ch.eg.api.device.po.custom;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Objects;

/**
 * A page of the visitor list. The stamps are the smallest and largest created_time of the page, in
 * milliseconds (WeiXiaoVistorInfo keeps created_time in ms), and null for an empty page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeiXiaoVistorResponse {
    private Integer code;

    private List<WeiXiaoVistorInfo> list;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public List<WeiXiaoVistorInfo> getList() {
        return list;
    }

    public void setList(List<WeiXiaoVistorInfo> list) {
        this.list = list;
    }

    public Long getMinStamp() {
        return list == null ? null : list.stream().map(WeiXiaoVistorInfo::getCreated_time).filter(Objects::nonNull)
                .min(Long::compare).orElse(null);
    }

    public Long getMaxStamp() {
        return list == null ? null : list.stream().map(WeiXiaoVistorInfo::getCreated_time).filter(Objects::nonNull)
                .max(Long::compare).orElse(null);
    }
}
