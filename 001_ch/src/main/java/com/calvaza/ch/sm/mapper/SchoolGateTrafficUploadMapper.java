package com.calvaza.ch.sm.mapper;

import com.calvaza.ch.sm.po.SchoolGateTrafficUpload;
import com.calvaza.ch.sm.po.SchoolGateTrafficUploadExample;

import java.util.List;

/**
 * Lists SchoolGateTrafficUpload rows by example and rewrites one row by its primary key.
 */
public interface SchoolGateTrafficUploadMapper {
    List<SchoolGateTrafficUpload> selectByExample(SchoolGateTrafficUploadExample example);

    /**
     * Returns the updated row count; the value is 0 when no row has the key.
     */
    int updateByPrimaryKey(SchoolGateTrafficUpload record);
}
