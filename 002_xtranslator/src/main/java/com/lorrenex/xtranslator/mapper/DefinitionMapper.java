/*
 * Looks up code definitions for a release, either for one element ID or for a batch of IDs, and
 * lists the distinct element IDs in that release that have any definitions.
 */
package com.lorrenex.xtranslator.mapper;

import com.lorrenex.xtranslator.model.Definition;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface DefinitionMapper {
    @Select("SELECT ts_release as tsRelease, uid, elem_id as elemId, code, descr FROM definition WHERE ts_release = #{tsRelease} AND elem_id = #{elemId} ORDER BY uid")
    List<Definition> findByElemId(@Param("tsRelease") String tsRelease, @Param("elemId") String elemId);

    /**
     * Inside the script tag, foreach expands elemIds into one bound parameter per ID, so a single
     * query covers the whole batch.
     */
    @Select("<script>SELECT ts_release as tsRelease, uid, elem_id as elemId, code, descr FROM definition WHERE ts_release = #{tsRelease} AND elem_id IN <foreach item='id' collection='elemIds' open='(' separator=',' close=')'>#{id}</foreach> ORDER BY uid</script>")
    List<Definition> findByElemIds(@Param("tsRelease") String tsRelease, @Param("elemIds") List<String> elemIds);

    @Select("SELECT DISTINCT elem_id as elemId FROM definition WHERE ts_release = #{tsRelease}")
    List<String> findElemIdsWithDefinitions(@Param("tsRelease") String tsRelease);
}
