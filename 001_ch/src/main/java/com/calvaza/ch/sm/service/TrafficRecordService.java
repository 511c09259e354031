/*
 * Spring service that inserts traffic records and counts them per device through
 * TrafficRecordMapper. Unlike the other services, a failed insert is rethrown to the caller, while
 * a failed count comes back as zero. Both methods build their mapper arguments fresh on each call
 * and keep no state between calls.
 */
package com.calvaza.ch.sm.service;

import com.calvaza.ch.sm.mapper.TrafficRecordMapper;
import com.calvaza.ch.sm.po.TrafficRecord;
import com.calvaza.ch.sm.po.TrafficRecordExample;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrafficRecordService
{
    @Autowired
    private TrafficRecordMapper trafficRecordMapper;

    /**
     * A failed insert prints the record and throws on to the caller.
     */
    public void insertTrafficRecord(Long idDevice,
                                    Long idGroup,
                                    String cardNumber,
                                    String userName,
                                    String identityType,
                                    Long stampRecord,
                                    Integer state,
                                    String serialNumber,
                                    String message,
                                    String interfaceName,
                                    String profession,
                                    String classname)
    {
        // Copies every argument onto a new TrafficRecord with no id set and inserts it with
        // insertSelective.
        TrafficRecord trafficRecord = new TrafficRecord();
        trafficRecord.setIdDevice(idDevice);
        trafficRecord.setIdGroup(idGroup);
        trafficRecord.setCardNumber(cardNumber);
        trafficRecord.setUserName(userName);
        trafficRecord.setProfession(profession);
        trafficRecord.setClassname(classname);
        trafficRecord.setIdentityType(identityType);
        trafficRecord.setStampRecord(stampRecord);
        trafficRecord.setState(state);
        trafficRecord.setSerialNumber(serialNumber);
        trafficRecord.setMessage(message);
        trafficRecord.setInterfaceName(interfaceName);

        try
        {
            trafficRecordMapper.insertSelective(trafficRecord);
        }
        catch (Exception e)
        {
            System.err.println("TrafficRecordService: insertTrafficRecord:");
            System.err.println("    > " + trafficRecord.toString());
            // Rethrowing a caught Exception from a method with no throws clause compiles because
            // the try block can only throw unchecked exceptions.
            throw e;
        }
    }

    public Long getTrafficRecordCountById(Long deviceId)
    {
        Long count = null;

        TrafficRecordExample example = new TrafficRecordExample();
        // Counts records whose device id equals deviceId; the example is built outside the try, so
        // errors here reach the caller.
        example.createCriteria().andIdDeviceEqualTo(deviceId);

        try
        {
            count = trafficRecordMapper.countByExample(example);
        }
        catch (Exception e)
        {
            System.err.println(e.getMessage());
            // A failed count returns 0, the same value as a device with no records, and only the
            // exception message is printed.
            return 0L;
        }

        return count;
    }
}
