package com.calvaza.ch.sm.mapper;

import com.calvaza.ch.sm.po.SnRequestRecord;

/**
 * Insert-only; the return value is the inserted row count.
 */
public interface SnRequestRecordMapper {
    int insertSelective(SnRequestRecord record);
}
