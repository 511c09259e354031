/*
 * Sends school gate passage records that still have status 0 to an upload endpoint as JSON and
 * marks each accepted one as sent. uploadSchoolGateTrafficRecords selects unsent records newer
 * than the time TimeExchange.getYesDay returns and takes the endpoint from the first TbConfig row,
 * or else from bigdata.upload.url. It then posts the records one at a time, setting status 1 and
 * the upload time on each accepted record. Records left at status 0 are picked up by a later call.
 */
package com.calvaza.ch.sm.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvaza.ch.sm.mapper.SchoolGateTrafficUploadMapper;
import com.calvaza.ch.sm.mapper.TbConfigMapper;
import com.calvaza.ch.sm.po.SchoolGateTrafficUpload;
import com.calvaza.ch.sm.po.SchoolGateTrafficUploadExample;
import com.calvaza.ch.sm.po.TbConfig;
import com.calvaza.ch.sm.po.TbConfigExample;
import com.calvaza.ch.sm.utilities.PostUtility;
import com.calvaza.ch.sm.utilities.TimeExchange;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SchoolGateRecordService {
    @Autowired
    private SchoolGateTrafficUploadMapper schoolGateTrafficUploadMapper;
    @Autowired
    private TbConfigMapper tbConfigMapper;
    @Value("${bigdata.upload.url}")
    private String bigDataUploadUrl;

    /**
     * All records with status 0, with no time limit; null when the query fails.
     */
    public List<SchoolGateTrafficUpload> getSchoolGateTrafficRecords(){
        List<SchoolGateTrafficUpload> records = null;

        try {
            SchoolGateTrafficUploadExample example = new SchoolGateTrafficUploadExample();
            example.createCriteria().andStatusEqualTo(0);
            records = schoolGateTrafficUploadMapper.selectByExample(example);
        } catch (Exception e) {
            System.err.println("SchoolGateRecordService: getSchoolGateTrafficRecords: ");
            e.printStackTrace();
        }
        return records;
    }

    public void uploadSchoolGateTrafficRecords(){
        List<SchoolGateTrafficUpload> records = null;
        String url = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // getYesDay must yield text in yyyy-MM-dd HH:mm:ss, which is parsed in the default
            // time zone; a mismatch throws and the run ends before anything is sent.
            Date date = sdf.parse(TimeExchange.getYesDay());
            long timestamp = date.getTime();

            SchoolGateTrafficUploadExample example = new SchoolGateTrafficUploadExample();
            // Strictly greater, so a record stamped exactly at that instant is not selected.
            example.createCriteria().andRecordStampGreaterThan(timestamp).andStatusEqualTo(0);
            records = schoolGateTrafficUploadMapper.selectByExample(example);
        } catch (Exception e) {
            System.err.println("SchoolGateRecordService: getSchoolGateTrafficRecords: ");
            e.printStackTrace();
            return;
        }

        // Get url from table: TbConfig
        try{
            // The URL comes from the first config row. An empty table or a failed lookup leaves
            // url null, and the address of the setting bigdata.upload.url is used instead.
            TbConfigExample example = new TbConfigExample();
            List<TbConfig> config = tbConfigMapper.selectByExample(example);
            url = config.get(0).getBigDataUrl();
        } catch (Exception e){
            e.printStackTrace();
        }
        if (url == null)
            url = bigDataUploadUrl;

        String param = null;
        String ret = null;
        Long uploadStamp = null;

        System.out.println("SchoolGateRecordService: uploadSchoolGateTrafficRecords: ");
        // records is never null here, because a failed query already returned above.
        for (SchoolGateTrafficUpload record : records)
        {
            // Construct the upload params
            // deviceId : 被上传数据的serialNumber
            // userInfoId : 被上传数据的cardNumber
            // userType : 被上传数据的userIdentityType
            // flag : 原flag为-1时取1, 否则取2
            // recordTime : 刷卡时间
            try
            {
                // getFlag is unboxed into an int, so a null flag throws and ends the run like a
                // failed post.
                int direct = record.getFlag();
                if (direct == -1)
                    direct = 1;
                else
                    direct = 2;
                Date date = new Date(record.getRecordStamp());
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The upload time is taken per record, before the post is sent.
                uploadStamp = System.currentTimeMillis();
                // LinkedHashMap keeps the keys in insertion order, so the JSON fields come out in
                // that order; null fields become the text "null" through String.valueOf.
                Map<String, String> body = new LinkedHashMap<>();
                body.put("deviceId", String.valueOf(record.getSerialNumber()));
                body.put("userInfoId", String.valueOf(record.getCardNumber()));
                body.put("userName", String.valueOf(record.getUserName()));
                body.put("userType", String.valueOf(record.getUserIdentityType()));
                body.put("flag", String.valueOf(direct));
                body.put("recordTime", formatter.format(date));
                param = new ObjectMapper().writeValueAsString(body);

                // Post json data
                ret = PostUtility.sendJsonPost(url, param);
                // Any non-null reply counts as accepted, and updateByPrimaryKey writes the whole
                // record back with status 1 and the upload stamp.
                if(ret != null)
                {
                    record.setStatus(1);
                    record.setUploadStamp(uploadStamp);
                    schoolGateTrafficUploadMapper.updateByPrimaryKey(record);
                }
                else
                {
                    // A null reply or any exception stops the whole run; records already marked
                    // stay sent and the rest keep status 0 for the next call.
                    return;
                }
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

}
