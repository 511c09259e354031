package com.calvaza.ch.sm.mapper;

import com.calvaza.ch.sm.po.TrafficRecord;
import com.calvaza.ch.sm.po.TrafficRecordExample;

/**
 * Counts TrafficRecord rows matching an example, returning a long, and inserts new rows; it offers
 * no update or delete.
 */
public interface TrafficRecordMapper {
    long countByExample(TrafficRecordExample example);

    int insertSelective(TrafficRecord record);
}
