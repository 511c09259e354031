package com.calvaza.ch.sm.mapper.custom;

import com.calvaza.ch.sm.po.DeviceEntranceGuardExample;
import com.calvaza.ch.sm.po.custom.DeviceIdentityCustom;
import com.calvaza.ch.sm.po.custom.IdentityCustom;

import java.util.List;

/**
 * Reads device-and-identity combinations: either a list filtered by device conditions or the
 * IdentityCustom entries for a single id.
 */
public interface DeviceIdentityCustomMapper {
    List<DeviceIdentityCustom> selectDeviceIdentity(DeviceEntranceGuardExample example);

    List<IdentityCustom> selectDeviceIdentityById(Long id);
}
