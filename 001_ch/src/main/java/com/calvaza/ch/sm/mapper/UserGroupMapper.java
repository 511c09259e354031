package com.calvaza.ch.sm.mapper;

import com.calvaza.ch.sm.po.UserGroup;
import com.calvaza.ch.sm.po.UserGroupExample;

import org.apache.ibatis.annotations.Param;

/**
 * Writes user-group rows by key or by a UserGroupExample and offers no select. Each call returns
 * the number of rows it affected.
 */
public interface UserGroupMapper {
    int deleteByExample(UserGroupExample example);

    int deleteByPrimaryKey(Long id);

    int insertSelective(UserGroup record);

    int updateByExampleSelective(@Param("record") UserGroup record, @Param("example") UserGroupExample example);

    int updateByPrimaryKeySelective(UserGroup record);
}
