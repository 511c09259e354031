/*
 * Reads passage records for devices whose name starts with 校车 through
 * SchoolCarRecordMapper.selectSchoolCarRecords, with filters built on a
 * TrafficRecordDetailExample. It returns a full unfiltered list, a filtered list, or a filtered
 * page. The two filtered methods build identical criteria and both require state 1, so a change to
 * one filter block has to be made in the other as well. A failed query is logged and returns null.
 */
package com.calvaza.ch.sm.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.mapper.custom.SchoolCarRecordMapper;
import com.calvaza.ch.sm.po.TrafficRecordDetailExample;
import com.calvaza.ch.sm.po.custom.SchoolCarRecord;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SchoolCarRecordService
{

    @Autowired
    private SchoolCarRecordMapper schoolCarRecordMapper;

    public List<SchoolCarRecord> getSchoolCarRecords()
    {
        List<SchoolCarRecord> schoolCarRecords = null;
        try
        {
            TrafficRecordDetailExample example = new TrafficRecordDetailExample();
            TrafficRecordDetailExample.Criteria criteria = example.createCriteria();
            // Prefix match only; unlike the two filtered methods, this one does not require state
            // 1.
            criteria.andDeviceNameLike("校车%");
            schoolCarRecords = schoolCarRecordMapper.selectSchoolCarRecords(example);
        }
        catch (Exception e)
        {
            System.err.println("SchoolCarRecordService: getSchoolCarRecords: ");
            System.err.println("    > get SchoolCarRecord failed.");
            e.printStackTrace();
            return null;
        }
        return schoolCarRecords;
    }

    public List<SchoolCarRecord>
    getSchoolCarRecordsByParams(String cardNumber,
                                       String userName,
                                       Long time1,
                                       Long time2,
                                       String profession,
                                       String classname)
    {
        List<SchoolCarRecord> schoolCarRecords = null;
        try
        {
            TrafficRecordDetailExample example = new TrafficRecordDetailExample();
            TrafficRecordDetailExample.Criteria criteria = example.createCriteria();

            // Non-empty strings become substring LIKE filters on differently named columns:
            // userName matches device name, profession matches group name and classname matches
            // identity name.
            if (cardNumber != null && !cardNumber.isEmpty())
                criteria.andCardNumberLike("%" + cardNumber + "%");
            if (userName != null && !userName.isEmpty())
                criteria.andDeviceNameLike("%" + userName + "%");
            if (profession != null && !profession.isEmpty())
                criteria.andGroupNameLike("%" + profession + "%");
            if (classname != null && !classname.isEmpty())
                criteria.andIdentityNameLike("%" + classname + "%");
            // time2 without time1 is ignored; time1 alone gives timestamp >= time1, and both give
            // BETWEEN, which includes both ends, so 1000 and 2000 keep records stamped exactly
            // 1000 or 2000.
            if (time1 != null)
            {
                if (time2 == null)
                    criteria.andTimestampGreaterThanOrEqualTo(time1);
                else
                    criteria.andTimestampBetween(time1, time2);
            }

            // Always added after the optional filters and ANDed with them, so a userName of "A1"
            // requires device name LIKE '%A1%' and LIKE '校车%' together.
            criteria.andDeviceNameLike("校车%");
            criteria.andStateEqualTo(1);

            schoolCarRecords = schoolCarRecordMapper.selectSchoolCarRecords(example);
        }
        catch (Exception e)
        {
            System.err.println("SchoolCarRecordService: getSchoolCarRecordsByParams: ");
            System.err.println("    > get SchoolCarRecord failed.");
            e.printStackTrace();
            return null;
        }
        return schoolCarRecords;
    }

    /**
     * Same filters as getSchoolCarRecordsByParams, with pageCurrent as the page number and
     * pageSize as rows per page.
     */
    public PageInfo<SchoolCarRecord>
    getSchoolCarRecordPageListByParams(Integer pageSize,
                            Integer pageCurrent,
                            String cardNumber,
                            String userName,
                            Long time1,
                            Long time2,
                            String profession,
                            String classname)
    {
        PageInfo<SchoolCarRecord> pageInfo = null;
        List<SchoolCarRecord> schoolCarRecords = null;
        // startPage binds to the next query on this thread, which must stay the
        // selectSchoolCarRecords call below.
        PageHelper.startPage(pageCurrent, pageSize);
        try
        {
            TrafficRecordDetailExample example = new TrafficRecordDetailExample();
            TrafficRecordDetailExample.Criteria criteria = example.createCriteria();

            if (cardNumber != null && !cardNumber.isEmpty())
                criteria.andCardNumberLike("%" + cardNumber + "%");
            if (userName != null && !userName.isEmpty())
                criteria.andDeviceNameLike("%" + userName + "%");
            if (profession != null && !profession.isEmpty())
                criteria.andGroupNameLike("%" + profession + "%");
            if (classname != null && !classname.isEmpty())
                criteria.andIdentityNameLike("%" + classname + "%");
            if (time1 != null)
            {
                if (time2 == null)
                    criteria.andTimestampGreaterThanOrEqualTo(time1);
                else
                    criteria.andTimestampBetween(time1, time2);
            }

            criteria.andDeviceNameLike("校车%");
            criteria.andStateEqualTo(1);

            schoolCarRecords = schoolCarRecordMapper.selectSchoolCarRecords(example);
        }
        catch (Exception e)
        {
            System.err.println("SchoolCarRecordService: getSchoolCarRecordPageListByParams: ");
            System.err.println("    > get SchoolCarRecord failed.");
            e.printStackTrace();
            // A failed query gives null rather than an empty page.
            return null;
        }

        // 包装分页插件对象, 内部包含返回的相关分页信息
        pageInfo = new PageInfo<>(schoolCarRecords);
        return pageInfo;
    }


}
