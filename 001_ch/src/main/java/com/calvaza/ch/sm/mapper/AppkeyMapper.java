package com.calvaza.ch.sm.mapper;

import com.calvaza.ch.sm.po.Appkey;
import com.calvaza.ch.sm.po.AppkeyExample;

import java.util.List;

/**
 * Read-only: lists the Appkey rows that match an AppkeyExample.
 */
public interface AppkeyMapper {
    List<Appkey> selectByExample(AppkeyExample example);
}
