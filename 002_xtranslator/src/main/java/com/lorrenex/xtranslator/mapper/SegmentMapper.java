/*
 * Stores and fetches the segment layout of one transaction set in a release; findByTsNum returns
 * the segments together with their loop settings, such as maxLoop, loopId, level, loopRpt and
 * loopStart.
 */
package com.lorrenex.xtranslator.mapper;

import com.lorrenex.xtranslator.model.Segment;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface SegmentMapper {
    /**
     * Ordering by pos returns the segments in the sequence stored for the transaction.
     */
    @Select("SELECT ts_release as tsRelease, ts_num as tsNum, segm_id as segmId, pos, name, req, max_loop as maxLoop, loop_id as loopId, level, loop_rpt as loopRpt, loop_start as loopStart, notes FROM segment WHERE ts_release = #{tsRelease} AND ts_num = #{tsNum} ORDER BY pos")
    List<Segment> findByTsNum(@Param("tsRelease") String tsRelease, @Param("tsNum") String tsNum);

    @Insert("INSERT INTO segment (ts_release, ts_num, segm_id, pos, name, req, max_loop, loop_id, level, loop_rpt, loop_start, notes) VALUES (#{tsRelease}, #{tsNum}, #{segmId}, #{pos}, #{name}, #{req}, #{maxLoop}, #{loopId}, #{level}, #{loopRpt}, #{loopStart}, #{notes})")
    void insert(Segment segment);
}
