package com.calvaza.ch.sm.mapper.custom;

import com.calvaza.ch.sm.po.TrafficRecordDetailExample;
import com.calvaza.ch.sm.po.custom.SchoolCarRecord;

import java.util.List;

/**
 * Filters with a TrafficRecordDetailExample but returns rows in the separate SchoolCarRecord
 * shape.
 */
public interface SchoolCarRecordMapper {
    List<SchoolCarRecord> selectSchoolCarRecords(TrafficRecordDetailExample example);
}
