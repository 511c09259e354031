/*
 * Declares MyBatis count, delete, insert, select and update operations for InnerAppId rows. Rows
 * are matched either by InnerAppIdExample criteria or by a Long id key. This mapper has no
 * WithBLOBs variants.
 */
package com.calvaza.ch.eg.qrcode.mapper;

import com.calvaza.ch.eg.qrcode.po.InnerAppId;
import com.calvaza.ch.eg.qrcode.po.InnerAppIdExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface InnerAppIdMapper {
    long countByExample(InnerAppIdExample example);

    int deleteByExample(InnerAppIdExample example);

    /**
     * Rows are keyed by a Long id, so this method and selectByPrimaryKey take a boxed Long rather
     * than a primitive.
     */
    int deleteByPrimaryKey(Long id);

    int insert(InnerAppId record);

    int insertSelective(InnerAppId record);

    List<InnerAppId> selectByExample(InnerAppIdExample example);

    InnerAppId selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") InnerAppId record, @Param("example") InnerAppIdExample example);

    int updateByExample(@Param("record") InnerAppId record, @Param("example") InnerAppIdExample example);

    int updateByPrimaryKeySelective(InnerAppId record);

    int updateByPrimaryKey(InnerAppId record);
}
