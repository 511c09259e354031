/*
 * Fetches the syntax rules stored for one segm_elem_id within a release, mapping pos1 to pos6 and
 * the rule flag columns onto SyntaxRule properties; the query has no ORDER BY.
 */
package com.lorrenex.xtranslator.mapper;

import com.lorrenex.xtranslator.model.SyntaxRule;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface SyntaxRuleMapper {
    @Select("SELECT ts_release as tsRelease, segm_elem_id as segmElemId, pos1, pos2, pos3, pos4, pos5, pos6, either, require_all as requireAll, require_one as requireOne, only_one as onlyOne, at_least_one as atLeastOne FROM syntax_rule WHERE ts_release = #{tsRelease} AND segm_elem_id = #{segmElemId}")
    List<SyntaxRule> findBySegmElemId(@Param("tsRelease") String tsRelease, @Param("segmElemId") String segmElemId);
}
