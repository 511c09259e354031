package com.calvaza.ch.sm.mapper;

import com.calvaza.ch.sm.po.TbConfig;
import com.calvaza.ch.sm.po.TbConfigExample;

import java.util.List;

/**
 * Read-only: lists the TbConfig rows that match a TbConfigExample.
 */
public interface TbConfigMapper {
    List<TbConfig> selectByExample(TbConfigExample example);
}
