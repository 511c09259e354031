/*
 * Declares MyBatis statements on Group rows, each addressed either by primary key or by a
 * GroupExample filter.
 */
package com.calvaza.ch.sm.mapper.custom;

import com.calvaza.ch.sm.po.Group;
import com.calvaza.ch.sm.po.GroupExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface GroupMapper {
    int deleteByExample(GroupExample example);

    int deleteByPrimaryKey(Long id);

    int insertSelective(Group record);

    List<Group> selectByExample(GroupExample example);

    int updateByExampleSelective(@Param("record") Group record, @Param("example") GroupExample example);

    int updateByPrimaryKeySelective(Group record);
}
