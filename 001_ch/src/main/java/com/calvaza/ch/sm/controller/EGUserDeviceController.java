/*
 * Answers whether a user may pass a device, looked up three ways: by user and device ids, by ID
 * number and device serial, or by card number and device serial. Each endpoint rejects missing
 * input, asks UserDeviceService for matching user-device rows, logs them and grants passage when
 * at least one exists. Denials carry only an error key, while success adds result success with an
 * empty error, so callers must test for result rather than for the error key.
 */
package com.calvaza.ch.sm.controller;

import com.calvaza.ch.sm.po.custom.UserDevice;
import com.calvaza.ch.sm.service.UserDeviceService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EGUserDeviceController {

    @Autowired
    private UserDeviceService userDeviceService;

    @RequestMapping(value = "/canUserPassDeviceByIDs")
    @ResponseBody
    public String canUserPassDeviceByIDs(HttpSession session, HttpServletRequest request, Long userId, Long deviceId) {

        // Ids come from request parameters; if either is absent, the parameter-null reply is
        // returned without a lookup.
        if (userId == null || deviceId == null) {
            return "{\"error\":\"parameter is null.\"}";
        }

        // Any non-empty list counts as permission; how many rows match, or which group they belong
        // to, does not change the reply.
        List<UserDevice> userDevices = userDeviceService.selectGroupByUidAndDid(userId, deviceId);

        //若userDevices为空，判定为非法用户

        if (userDevices == null || userDevices.size() == 0) {
            return "{\"error\":\"no user device pair.\"}";
        }

        /*验证通过*/
        System.out.println("EGUserDeviceController: canUserPassDeviceByIDs: ");
        for (UserDevice ud :userDevices) {
            System.out.println("    > [" + ud.getUserId() + ", " + ud.getGroupId() + ", " + ud.getDeviceId() + "]");
        }

        return "{\"result\":\"success\",\"error\":\"\"}";
    }

    @RequestMapping(value = "/canUserPassDeviceByIdAndSerial")
    @ResponseBody
    public String canUserPassDeviceByIdAndSerial(HttpSession session, HttpServletRequest request, String idNum, String deviceSerial) {

        // Unlike the id-based check, blank strings count as missing here and give the same
        // parameter-null reply.
        if (idNum == null || idNum.equals("") || deviceSerial == null || deviceSerial.equals("")) {
            return "{\"error\":\"parameter is null.\"}";
        }

        List<UserDevice> userDevices = userDeviceService.selectUserDeviceBySerialAndIdnum(idNum, deviceSerial);

        //若userDevices为空，判定为非法用户

        if (userDevices == null || userDevices.size() == 0) {
            // A null or empty list means no pairing for this ID number and serial, so passage is
            // refused.
            return "{\"error\":\"no user device pair.\"}";
        }

        /*验证通过*/
        System.out.println("EGUserDeviceController: canUserPassDeviceByIdAndSerial: ");
        for (UserDevice ud :userDevices) {
            System.out.println("    > [" + ud.getUserId() + ", " + ud.getGroupId() + ", " + ud.getDeviceId() + "]");
        }

        return "{\"result\":\"success\",\"error\":\"\"}";

    }

    @RequestMapping(value = "/canUserPassDeviceBySerialAndCardnum")
    @ResponseBody
    public String canUserPassDeviceBySerialAndCardnum(HttpSession session, HttpServletRequest request, String cardNum, String deviceSerial) {

        if (cardNum == null || cardNum.equals("") || deviceSerial == null || deviceSerial.equals("")) {
            return "{\"error\":\"parameter is null.\"}";
        }

        // Same flow as canUserPassDeviceByIdAndSerial, except that the device serial is matched
        // against a card number instead of an ID number.
        List<UserDevice> userDevices = userDeviceService.selectUserDeviceBySerialAndCardnum(cardNum, deviceSerial);

        //若userDevices为空，判定为非法用户

        if (userDevices == null || userDevices.size() == 0) {
            return "{\"error\":\"no user device pair.\"}";
        }

        /*验证通过*/
        System.out.println("EGUserDeviceController: canUserPassDeviceBySerialAndCardnum: ");
        for (UserDevice ud :userDevices) {
            System.out.println("    > [" + ud.getUserId() + ", " + ud.getGroupId() + ", " + ud.getDeviceId() + "]");
        }

        return "{\"result\":\"success\",\"error\":\"\"}";

    }

}
