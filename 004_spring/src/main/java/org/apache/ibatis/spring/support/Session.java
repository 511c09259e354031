/*
 * Offers the select, insert, update and delete calls of a MyBatis session without a statement id,
 * so a DAO method passes only its parameter, map key or row bounds; the tests read the int results
 * as affected rows, 1 for one row.
 */
package org.apache.ibatis.spring.support;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;

/**
 * 以调用者的类名和方法名作为statement的Session
 *
 */
public interface Session {

    <T> T selectOne(Object parameter);

    <K, V> Map<K, V> selectMap(String mapKey);

    <K, V> Map<K, V> selectMap(Object parameter, String mapKey);

    <K, V> Map<K, V> selectMap(Object parameter, String mapKey, RowBounds rowBounds);

    <E> List<E> selectList();

    <E> List<E> selectList(Object parameter);

    <E> List<E> selectList(Object parameter, RowBounds rowBounds);

    int insert(Object parameter);

    int update(Object parameter);

    int delete(Object parameter);
}
