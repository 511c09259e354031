/*
 * Declares MyBatis operations for WeixiaoVistor rows. Unlike the other mappers it has no
 * primary-key methods, matching the record's lack of an id field. Every delete, select and update
 * must therefore go through WeixiaoVistorExample criteria.
 */
package com.calvaza.ch.eg.qrcode.mapper;

import com.calvaza.ch.eg.qrcode.po.WeixiaoVistor;
import com.calvaza.ch.eg.qrcode.po.WeixiaoVistorExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface WeixiaoVistorMapper {
    long countByExample(WeixiaoVistorExample example);

    int deleteByExample(WeixiaoVistorExample example);

    int insert(WeixiaoVistor record);

    int insertSelective(WeixiaoVistor record);

    List<WeixiaoVistor> selectByExample(WeixiaoVistorExample example);

    /**
     * The update reaches only the rows the example matches. A WeixiaoVistor record cannot be
     * updated by key alone.
     */
    int updateByExampleSelective(@Param("record") WeixiaoVistor record, @Param("example") WeixiaoVistorExample example);

    int updateByExample(@Param("record") WeixiaoVistor record, @Param("example") WeixiaoVistorExample example);
}
