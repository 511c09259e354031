package com.calvaza.ch.sm.mapper.custom;

import com.calvaza.ch.sm.po.DeviceEntranceGuardExample;
import com.calvaza.ch.sm.po.custom.DeviceGroupCustom;
import com.calvaza.ch.sm.po.custom.GroupCustom;

import java.util.List;

/**
 * Reads device-and-group combinations: either a list filtered by device conditions or the
 * GroupCustom entries for one id.
 */
public interface DeviceGroupCustomMapper {
    /**
     * Takes a DeviceEntranceGuardExample, so the only filters available are the device columns.
     */
    List<DeviceGroupCustom> selectDeviceGroup(DeviceEntranceGuardExample example);

    List<GroupCustom> selectDeviceGroupById(Long id);
}
