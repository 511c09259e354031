/*
 * Declares MyBatis operations for QrcodeWeixiaoRecord rows. Each row is reached either through
 * QrcodeWeixiaoRecordExample criteria or through its Long id key. Insert, update and delete return
 * counts of affected rows, and the selects return records or a list.
 */
package com.calvaza.ch.eg.qrcode.mapper;

import com.calvaza.ch.eg.qrcode.po.QrcodeWeixiaoRecord;
import com.calvaza.ch.eg.qrcode.po.QrcodeWeixiaoRecordExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface QrcodeWeixiaoRecordMapper {
    long countByExample(QrcodeWeixiaoRecordExample example);

    int deleteByExample(QrcodeWeixiaoRecordExample example);

    /**
     * deleteByPrimaryKey, selectByPrimaryKey and the two updateByPrimaryKey methods all locate one
     * row by the same Long id.
     */
    int deleteByPrimaryKey(Long id);

    int insert(QrcodeWeixiaoRecord record);

    int insertSelective(QrcodeWeixiaoRecord record);

    List<QrcodeWeixiaoRecord> selectByExample(QrcodeWeixiaoRecordExample example);

    QrcodeWeixiaoRecord selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") QrcodeWeixiaoRecord record, @Param("example") QrcodeWeixiaoRecordExample example);

    int updateByExample(@Param("record") QrcodeWeixiaoRecord record, @Param("example") QrcodeWeixiaoRecordExample example);

    int updateByPrimaryKeySelective(QrcodeWeixiaoRecord record);

    int updateByPrimaryKey(QrcodeWeixiaoRecord record);
}
