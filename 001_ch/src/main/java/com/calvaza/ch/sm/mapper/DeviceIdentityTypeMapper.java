package com.calvaza.ch.sm.mapper;

import com.calvaza.ch.sm.po.DeviceIdentityType;
import com.calvaza.ch.sm.po.DeviceIdentityTypeExample;

/**
 * Inserts a DeviceIdentityType row, or deletes the rows matching an example; both return affected
 * row counts.
 */
public interface DeviceIdentityTypeMapper {
    int deleteByExample(DeviceIdentityTypeExample example);

    int insertSelective(DeviceIdentityType record);
}
