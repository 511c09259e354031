/*
 * Declares MyBatis operations for WxqrcodeDecode rows. Rows are matched by WxqrcodeDecodeExample
 * criteria or by the Long id key held in WxqrcodeDecode.id. Write methods return affected row
 * counts.
 */
package com.calvaza.ch.eg.qrcode.mapper;

import com.calvaza.ch.eg.qrcode.po.WxqrcodeDecode;
import com.calvaza.ch.eg.qrcode.po.WxqrcodeDecodeExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface WxqrcodeDecodeMapper {
    long countByExample(WxqrcodeDecodeExample example);

    int deleteByExample(WxqrcodeDecodeExample example);

    /**
     * The Long argument is the same value that WxqrcodeDecode.getId returns, so a loaded record's
     * id can be passed straight back here.
     */
    int deleteByPrimaryKey(Long id);

    int insert(WxqrcodeDecode record);

    int insertSelective(WxqrcodeDecode record);

    List<WxqrcodeDecode> selectByExample(WxqrcodeDecodeExample example);

    WxqrcodeDecode selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") WxqrcodeDecode record, @Param("example") WxqrcodeDecodeExample example);

    int updateByExample(@Param("record") WxqrcodeDecode record, @Param("example") WxqrcodeDecodeExample example);

    int updateByPrimaryKeySelective(WxqrcodeDecode record);

    int updateByPrimaryKey(WxqrcodeDecode record);
}
