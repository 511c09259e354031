package com.calvaza.ch.sm.mapper;

import com.calvaza.ch.sm.po.WeixiaoToken;
import com.calvaza.ch.sm.po.WeixiaoTokenExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Stores, lists and updates WeixiaoToken rows. The update takes the new values as record and the
 * match condition as example.
 */
public interface WeixiaoTokenMapper {
    int insertSelective(WeixiaoToken record);

    List<WeixiaoToken> selectByExample(WeixiaoTokenExample example);

    int updateByExampleSelective(@Param("record") WeixiaoToken record, @Param("example") WeixiaoTokenExample example);
}
