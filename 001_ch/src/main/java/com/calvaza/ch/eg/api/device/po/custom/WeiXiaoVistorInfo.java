/*
 * Carries one visitor record bound from JSON by Jackson, ignoring any properties the class does
 * not declare. Conversion happens in the setters rather than the getters. Five text fields pass
 * through QStringUtil.decodeUnicode, and the four timestamp fields are multiplied by 1000 when
 * non-null, so every getter returns the already converted value.
 */
package com.calvaza.ch.eg.api.device.po.custom;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvaza.ch.sm.utilities.QStringUtil;

/**
 * With ignoreUnknown set, extra keys in the incoming payload are skipped instead of failing the
 * whole bind.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeiXiaoVistorInfo {
    private String visitor_name;        //	访客姓名	string
    private String visitor_phone;   //  string  访客电话
    private String visitor_card_number; //  string  访客卡号
    private String reason;  //  string  到访原因
    private Integer status; //  number  访客当前状态
    private Integer status_with_time;   //  number  访客当前状态
    private String card_number; //  string  访客卡号
    private Long visited_at;   //  number  到访时间，时间戳
    private String id_card_img; //  string  身份证图片地址
    private Long created_time; //  number    预约到访时间，时间戳
    /**
     * Declared as Object, so Jackson fills it with its untyped form of whatever JSON value
     * arrives: a map for an object or a list for an array.
     */
    private Object extra_fields;    //  json    扩展信息
    private Long visit_start_time;  //  number  预约到访起始时间，时间戳
    private Long visit_end_time;    //  number  预约到访结束时间，时间戳
    private String member_name;    //  string  被访人姓名
    private String member_phone;    //  string  被访人电话
    private String member_org;  //  string  被访人部门

    public String getVisitor_name() {
        return visitor_name;
    }

    public void setVisitor_name(String visitor_name) {
        // The name is decoded on the way in, while the card number, id_card_img and member_phone
        // setters store their input unchanged.
        this.visitor_name = QStringUtil.decodeUnicode(visitor_name);
    }

    public String getVisitor_phone() {
        return visitor_phone;
    }

    public void setVisitor_phone(String visitor_phone) {
        this.visitor_phone = QStringUtil.decodeUnicode(visitor_phone);
    }

    public String getVisitor_card_number() {
        return visitor_card_number;
    }

    public void setVisitor_card_number(String visitor_card_number) {
        this.visitor_card_number = visitor_card_number;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = QStringUtil.decodeUnicode(reason);
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatus_with_time() {
        return status_with_time;
    }

    public void setStatus_with_time(Integer status_with_time) {
        this.status_with_time = status_with_time;
    }

    public String getCard_number() {
        return card_number;
    }

    public void setCard_number(String card_number) {
        this.card_number = card_number;
    }

    public Long getVisited_at() {
        return visited_at;
    }

    public void setVisited_at(Long visited_at) {
        // A null argument leaves the field as it was rather than clearing it. Otherwise the value
        // is scaled by 1000, so 1700000000 is stored as 1700000000000. Passing a getter result
        // back into this setter scales it a second time.
        if (visited_at != null) {
            this.visited_at = visited_at * 1000;
        }
    }

    public String getId_card_img() {
        return id_card_img;
    }

    public void setId_card_img(String id_card_img) {
        this.id_card_img = id_card_img;
    }

    public Long getCreated_time() {
        return created_time;
    }

    public void setCreated_time(Long created_time) {
        // Same null rule and scaling as setVisited_at, so the stored value is 1000 times what the
        // payload carried.
        if (created_time != null) {
            this.created_time = created_time * 1000;
        }
    }

    public Object getExtra_fields() {
        return extra_fields;
    }

    public void setExtra_fields(Object extra_fields) {
        this.extra_fields = extra_fields;
    }

    public Long getVisit_start_time() {
        return visit_start_time;
    }

    public void setVisit_start_time(Long visit_start_time) {
        // The start and end of the booked window are scaled alike, so both stay in the same unit
        // and can be compared directly.
        if (visit_start_time != null) {
            this.visit_start_time = visit_start_time * 1000;
        }
    }

    public Long getVisit_end_time() {
        return visit_end_time;
    }

    public void setVisit_end_time(Long visit_end_time) {
        if (visit_end_time != null) {
            this.visit_end_time = visit_end_time * 1000;
        }
    }

    public String getMember_name() {
        return member_name;
    }

    public void setMember_name(String member_name) {
        this.member_name = QStringUtil.decodeUnicode(member_name);
    }

    public String getMember_phone() {
        return member_phone;
    }

    public void setMember_phone(String member_phone) {
        this.member_phone = member_phone;
    }

    public String getMember_org() {
        return member_org;
    }

    public void setMember_org(String member_org) {
        this.member_org = QStringUtil.decodeUnicode(member_org);
    }

}
