package com.calvaza.ch.sm.mapper.custom;

import com.calvaza.ch.sm.po.custom.IdentityDevice;
import com.calvaza.ch.sm.po.custom.IdentityDeviceExample;
import com.calvaza.ch.sm.po.custom.UserDevice;
import com.calvaza.ch.sm.po.custom.UserDeviceExample;

import java.util.List;

/**
 * Lookups that tie users or identity types to devices, each driven by its own example type.
 */
public interface UserDeviceMapper {
    List<UserDevice> selectGroupByUidAndDid(UserDeviceExample example);

    /**
     * These are two lookups by serial number: this one pairs it with an id number, and the next
     * one pairs it with a card number.
     */
    List<UserDevice> selectUserDeviceBySerialAndIdnum(UserDeviceExample example);

    List<UserDevice> selectUserDeviceBySerialAndCardnum(UserDeviceExample example);

    /**
     * Returns IdentityDevice rows rather than UserDevice rows, and is filtered by an
     * IdentityDeviceExample.
     */
    List<IdentityDevice> selectIdentityDeviceBySerialAndIdentityType(IdentityDeviceExample example);
}
