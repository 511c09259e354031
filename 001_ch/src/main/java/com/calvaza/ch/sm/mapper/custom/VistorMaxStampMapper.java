package com.calvaza.ch.sm.mapper.custom;

/**
 * The newest created_time of weixiao_vistor; null while the table is empty.
 */
public interface VistorMaxStampMapper {
    Long getMaxStamp();
}
