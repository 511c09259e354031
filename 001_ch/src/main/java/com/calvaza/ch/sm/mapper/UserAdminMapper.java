package com.calvaza.ch.sm.mapper;

import com.calvaza.ch.sm.po.UserAdmin;
import com.calvaza.ch.sm.po.UserAdminExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Creates, reads, updates and deletes UserAdmin rows by primary key or by a UserAdminExample. The
 * writes return affected row counts, and the select returns a list.
 */
public interface UserAdminMapper {
    int deleteByExample(UserAdminExample example);

    int deleteByPrimaryKey(Long id);

    int insertSelective(UserAdmin record);

    List<UserAdmin> selectByExample(UserAdminExample example);

    int updateByExampleSelective(@Param("record") UserAdmin record, @Param("example") UserAdminExample example);

    int updateByPrimaryKeySelective(UserAdmin record);
}
