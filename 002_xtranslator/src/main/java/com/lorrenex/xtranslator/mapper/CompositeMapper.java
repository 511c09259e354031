/*
 * Reads, through MyBatis annotations, the composite rows for one release under a given parent ID,
 * ordered by pos, aliasing snake_case columns to the camelCase properties of Element.
 */
package com.lorrenex.xtranslator.mapper;

import com.lorrenex.xtranslator.model.Element;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface CompositeMapper {
    @Select("SELECT ts_release as tsRelease, parent_id as parentId, elem_id as elemId, subelements, pos, name, req, typ, min_size as minSize, max_size as maxSize, notes FROM composite WHERE ts_release = #{tsRelease} AND parent_id = #{parentId} ORDER BY pos")
    List<Element> findByParentId(@Param("tsRelease") String tsRelease, @Param("parentId") String parentId);
}
