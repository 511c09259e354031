package com.calvaza.ch.sm.mapper;

import com.calvaza.ch.sm.po.DeviceGroup;
import com.calvaza.ch.sm.po.DeviceGroupExample;

import org.apache.ibatis.annotations.Param;

/**
 * Writes device-to-group link rows by primary key or by a DeviceGroupExample. Each method returns
 * the number of rows affected; none reads rows back.
 */
public interface DeviceGroupMapper {
    int deleteByExample(DeviceGroupExample example);

    int deleteByPrimaryKey(Long id);

    int insertSelective(DeviceGroup record);

    int updateByExampleSelective(@Param("record") DeviceGroup record, @Param("example") DeviceGroupExample example);

    int updateByPrimaryKeySelective(DeviceGroup record);
}
