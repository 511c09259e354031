package com.calvaza.ch.sm.mapper.custom;

import com.calvaza.ch.sm.po.User;

import java.util.List;

/**
 * Lists the User rows returned for one group id.
 */
public interface GroupCustomMapper {
    List<User> selectUserByGroupId(Long id);
}
