/*
 * Spring service with a single method that stores a request log entry through
 * SnRequestRecordMapper.insertSelective and reports success as a boolean instead of throwing.
 */
package com.calvaza.ch.sm.service;

import com.calvaza.ch.sm.mapper.SnRequestRecordMapper;
import com.calvaza.ch.sm.po.SnRequestRecord;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SnRequestRecordService {

    @Autowired
    private SnRequestRecordMapper snRequestRecordMapper;

    /**
     * Copies each argument onto a new SnRequestRecord, storing appkey in the appid field; no
     * argument is checked, so null values go straight to insertSelective.
     */
    public boolean insertRecord(String appkey,
                                String qrcode,
                                String cardNumber,
                                String userName,
                                String responseValue,
                                Long timestamp,
                                int status,
                                String interfaceName,
                                String message,
                                String profession,
                                String classname,
                                String sfzh)
    {
        SnRequestRecord record = new SnRequestRecord();
        record.setAppid(appkey);
        record.setCardNumber(cardNumber);
        record.setUserName(userName);
        record.setProfession(profession);
        record.setClassname(classname);
        record.setResponseValue(responseValue);
        record.setInterfaceName(interfaceName);
        record.setQrcode(qrcode);
        record.setStatus(status);
        record.setTimestamp(timestamp);
        record.setMessage(message);
        record.setSfzh(sfzh);

        // Stays true unless the insert throws, in which case the key fields and the stack trace
        // are printed and false is returned.
        boolean ret = true;

        try
        {
            snRequestRecordMapper.insertSelective(record);
        }
        catch (Exception e)
        {
            ret = false;
            System.err.println("SnRequestRecordService:insertRecord:");
            System.err.println("    >        appkey = " + appkey);
            System.err.println("    >    cardNumber = " + cardNumber);
            System.err.println("    > interfaceName = " + interfaceName);
            System.err.println("    >        qrCode = " + qrcode);
            System.err.println("    >        status = " + status);
            System.err.println("    >     timestamp = " + timestamp);
            System.err.println("    >       message = " + message);
            e.printStackTrace();
        }

        return ret;
    }
}
