package com.calvaza.ch.sm.mapper;

/**
 * The view traffic_record_detail is read through SchoolCarRecordMapper; no method of this one is
 * called.
 */
public interface TrafficRecordDetailMapper {
}
