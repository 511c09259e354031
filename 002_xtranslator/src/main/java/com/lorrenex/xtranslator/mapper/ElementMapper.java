/*
 * Reads and writes element rows of a release: findByParentId returns the children of a parent
 * ordered by pos, and insert writes each Element property to its matching column.
 */
package com.lorrenex.xtranslator.mapper;

import com.lorrenex.xtranslator.model.Element;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface ElementMapper {
    @Select("SELECT ts_release as tsRelease, parent_id as parentId, elem_id as elemId, subelements, pos, name, req, typ, min_size as minSize, max_size as maxSize, notes FROM element WHERE ts_release = #{tsRelease} AND parent_id = #{parentId} ORDER BY pos")
    List<Element> findByParentId(@Param("tsRelease") String tsRelease, @Param("parentId") String parentId);

    /**
     * Values are bound by property name from the Element argument, so properties such as minSize
     * and maxSize must keep these names.
     */
    @Insert("INSERT INTO element (ts_release, parent_id, elem_id, subelements, pos, name, req, typ, min_size, max_size, notes) VALUES (#{tsRelease}, #{parentId}, #{elemId}, #{subelements}, #{pos}, #{name}, #{req}, #{typ}, #{minSize}, #{maxSize}, #{notes})")
    void insert(Element element);
}
