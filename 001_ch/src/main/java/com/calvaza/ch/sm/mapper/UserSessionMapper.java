package com.calvaza.ch.sm.mapper;

import com.calvaza.ch.sm.po.UserSession;
import com.calvaza.ch.sm.po.UserSessionExample;

import org.apache.ibatis.annotations.Param;

/**
 * Inserts UserSession rows and updates the ones that match an example; there is no select or
 * delete.
 */
public interface UserSessionMapper {
    int insertSelective(UserSession record);

    int updateByExampleSelective(@Param("record") UserSession record, @Param("example") UserSessionExample example);
}
