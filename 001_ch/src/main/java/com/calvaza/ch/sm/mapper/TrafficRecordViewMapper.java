package com.calvaza.ch.sm.mapper;

import com.calvaza.ch.sm.po.TrafficRecordView;
import com.calvaza.ch.sm.po.TrafficRecordViewExample;

import java.util.List;

/**
 * Reads TrafficRecordView rows through two separate statements that take the same example type and
 * return the same row type.
 */
public interface TrafficRecordViewMapper {
    List<TrafficRecordView> selectByExample(TrafficRecordViewExample example);

    List<TrafficRecordView> selectByExample2(TrafficRecordViewExample example);
}
