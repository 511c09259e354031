/*
 * Declares the MyBatis data-access operations for BaishengImageUpload rows, each either filtered
 * by a BaishengImageUploadExample or addressed by the record's String token. MyBatis binds each
 * method by name to a mapped SQL statement. The int results of insert, update and delete report
 * affected rows.
 */
package com.calvaza.ch.eg.qrcode.mapper;

import com.calvaza.ch.eg.qrcode.po.BaishengImageUpload;
import com.calvaza.ch.eg.qrcode.po.BaishengImageUploadExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface BaishengImageUploadMapper {
    long countByExample(BaishengImageUploadExample example);

    int deleteByExample(BaishengImageUploadExample example);

    /**
     * The key type is String, so this method and selectByPrimaryKey take the same value that
     * BaishengImageUpload.setToken stores.
     */
    int deleteByPrimaryKey(String token);

    int insert(BaishengImageUpload record);

    int insertSelective(BaishengImageUpload record);

    /**
     * This method and selectByExample are bound to separate statements even though both take the
     * same example. The update methods keep the same split into WithBLOBs and plain versions.
     */
    List<BaishengImageUpload> selectByExampleWithBLOBs(BaishengImageUploadExample example);

    List<BaishengImageUpload> selectByExample(BaishengImageUploadExample example);

    BaishengImageUpload selectByPrimaryKey(String token);

    int updateByExampleSelective(@Param("record") BaishengImageUpload record, @Param("example") BaishengImageUploadExample example);

    int updateByExampleWithBLOBs(@Param("record") BaishengImageUpload record, @Param("example") BaishengImageUploadExample example);

    int updateByExample(@Param("record") BaishengImageUpload record, @Param("example") BaishengImageUploadExample example);

    int updateByPrimaryKeySelective(BaishengImageUpload record);

    int updateByPrimaryKeyWithBLOBs(BaishengImageUpload record);

    int updateByPrimaryKey(BaishengImageUpload record);
}
