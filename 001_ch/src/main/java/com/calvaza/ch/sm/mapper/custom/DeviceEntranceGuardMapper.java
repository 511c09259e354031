package com.calvaza.ch.sm.mapper.custom;

import com.calvaza.ch.sm.po.DeviceEntranceGuard;
import com.calvaza.ch.sm.po.DeviceEntranceGuardExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Creates, reads, updates and deletes DeviceEntranceGuard rows by primary key or by
 * DeviceEntranceGuardExample. The write methods return affected row counts.
 */
public interface DeviceEntranceGuardMapper {
    int deleteByExample(DeviceEntranceGuardExample example);

    int deleteByPrimaryKey(Long id);

    int insertSelective(DeviceEntranceGuard record);

    /**
     * Its filter comes from the example's first Criteria, because createCriteria stores only that
     * one.
     */
    List<DeviceEntranceGuard> selectByExample(DeviceEntranceGuardExample example);

    int updateByExampleSelective(@Param("record") DeviceEntranceGuard record, @Param("example") DeviceEntranceGuardExample example);

    int updateByPrimaryKeySelective(DeviceEntranceGuard record);
}
