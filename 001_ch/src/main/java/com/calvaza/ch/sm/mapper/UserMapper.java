package com.calvaza.ch.sm.mapper;

import com.calvaza.ch.sm.po.User;
import com.calvaza.ch.sm.po.UserExample;
import com.calvaza.ch.sm.po.util.Lei;

import java.util.List;

/**
 * Reads and writes User rows. Besides the plain select by example it has a grouped select by
 * example and four Lei lookups, each of which takes a single name string.
 */
public interface UserMapper {
    int deleteByPrimaryKey(Long id);

    int insertSelective(User record);

    List<User> selectByExample(UserExample example);

    int updateByPrimaryKeySelective(User record);

    List<User> selectGroupByExample(UserExample example);

    /**
     * Four separate statements share this signature, each with the name as its sole parameter.
     */
    List<Lei> selectLeiByExample1(String name);

    List<Lei> selectLeiByExample2(String name);

    List<Lei> selectLeiByExample3(String name);

    List<Lei> selectLeiByExample4(String name);
}
