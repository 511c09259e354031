package com.calvaza.ch.sm.mapper.custom;

import com.calvaza.ch.sm.po.UserExample;
import com.calvaza.ch.sm.po.custom.GroupCustom;
import com.calvaza.ch.sm.po.custom.UserGroupCustom;

import java.util.List;

/**
 * Lists users with their groups filtered by a UserExample, or the GroupCustom entries for a single
 * id.
 */
public interface UserGroupCustomMapper {
    List<UserGroupCustom> selectUserGroup(UserExample example);

    List<GroupCustom> selectUserGroupById(Long id);
}
