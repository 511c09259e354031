/*
 * Handles door-open requests from access-control devices that post a device id and a scanned QR
 * code, and decides whether the holder may pass. Both POST handlers read the raw request body, cut
 * out the device id and QR text, decode the QR through the campus code service, and look up name,
 * profession and class by card number. A pass is granted first by an identity-type rule on the
 * device, otherwise by a card-to-device pairing. Every decision after decoding is written as one
 * traffic record, and the handler answers 200 for a pass and 404 for every refusal or error.
 */
package com.calvaza.ch.eg.api.device.controller;

import com.calvaza.ch.eg.qrcode.service.WeiXiaoQrCodeService;
import com.calvaza.ch.sm.po.custom.IdentityDevice;
import com.calvaza.ch.sm.po.custom.ResultQrCode;
import com.calvaza.ch.sm.po.custom.UserDevice;
import com.calvaza.ch.sm.po.custom.WeiXiaoSerialNumber;
import com.calvaza.ch.sm.service.SchoolGateRecordService;
import com.calvaza.ch.sm.service.TrafficRecordService;
import com.calvaza.ch.sm.service.UserDeviceService;
import com.calvaza.ch.sm.service.WeixiaoSerialNumberService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class Qx5000Controller {

    /**
     * Services injected by Spring field injection; each handler uses them in the same sequence:
     * decode, enrich, check identity rule, check pairing, then record.
     */
    @Autowired
    private WeiXiaoQrCodeService weiXiaoQrCodeService;
    @Autowired
    private TrafficRecordService trafficRecordService;
    @Autowired
    private UserDeviceService userDeviceService;
    @Autowired
    private WeixiaoSerialNumberService weixiaoSerialNumberService;
    @Autowired
    private SchoolGateRecordService schoolGateRecordService;


    /**
     * Mapped without a method restriction, so any HTTP method on "test" runs the school gate
     * upload synchronously on the request thread and then answers with a fixed string.
     */
    @RequestMapping("test")
    @ResponseBody
    public String testSchoolGateUpload() {
        schoolGateRecordService.uploadSchoolGateTrafficRecords();
        return "123";
    }

    /**
     * Variant for devices whose body carries one trailing character after the QR code; apart from
     * body parsing it follows the same decision chain as qx5000OpenDoorByQrCode2.
     */
    @PostMapping("qx5000/openDoorByQrCode1")
    @ResponseBody
    public ResponseEntity<Object> qx5000OpenDoorByQrCode1(HttpServletRequest request) {
        System.out.println("qx5000OpenDoorByQrCode1:");
        // The scoped block reads the whole body into a string before any parsing, so the reader
        // and buffer do not leak into the rest of the method.
        String param; {
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bufferedReader = null;
            try {
                InputStream inputStream = request.getInputStream();
                if (inputStream != null) {
                    // InputStreamReader is built without a charset, so the body is decoded with
                    // the platform default charset rather than the request's declared encoding.
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    char[] charBuffer = new char[128];
                    int bytesRead;
                    // read returns -1 at end of stream, which ends the loop; each pass appends
                    // only the count actually read, so a short final chunk is not padded with
                    // stale buffer content.
                    while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
                        stringBuilder.append(charBuffer, 0, bytesRead);
                    }
                }
            } catch (IOException ex) {
                System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode1:");
                System.err.println("    > error: 读取参数失败.");
                return new ResponseEntity(HttpStatus.NOT_FOUND);
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode1:");
                        System.err.println("    > error: 关闭缓存读取器失败.");
                        return new ResponseEntity(HttpStatus.NOT_FOUND);
                    }
                }
            }
            param = stringBuilder.toString();
        }
        // toString never yields null, so an empty body passes here and is instead rejected by the
        // format check below, because indexOf then returns -1.
        if (param == null) {
            System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode1:");
            System.err.println("    > error: 参数为空.");
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        System.out.println(param);
        // body: id=<deviceId>&qr=<qrCode>, the last character is dropped
        int head = param.indexOf("id=");
        int tail = param.indexOf("&qr=");
        int len = param.length();
        // Requires both markers in order and at least one character after "&qr=" besides the
        // dropped last one. Example: "id=D1&qr=ABC" plus a newline has len 13, head 0, tail 5;
        // tail+4 is 9, not above 12, so it passes.
        if (head < 0 || tail < head + 3 || tail + 4 > len - 1) {
            System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode1:");
            System.err.println("    > error: 参数格式错误.");
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        String deviceId = param.substring(head + 3, tail);
        // Continuing the example, substring(3, 5) gives "D1" and substring(9, 12) gives "ABC",
        // leaving out the trailing newline at index 12.
        String qrCode = param.substring(tail + 4, len - 1);
        // Catches an empty device id such as "id=&qr=X", and a QR part of exactly one character,
        // e.g. "id=D1&qr=A" with len 10 gives substring(9, 9), which is empty.
        if (qrCode == null || qrCode.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode1: ");
            System.err.println("    >   qrCode = " + qrCode);
            System.err.println("    > deviceId = " + deviceId);
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        // One timestamp is taken before decoding, so every record written in this request carries
        // the same time, regardless of how long the lookups take.
        Long stampRecord = System.currentTimeMillis();
        String interfaceName = "Qx5000Controller.qx5000OpenDoorByQrCode1";
        // A null result is the only decode failure seen here; it is recorded with every identity
        // field null and only the device id and message filled.
        ResultQrCode resultQrCode = weiXiaoQrCodeService.campusCode(qrCode);
        if(resultQrCode == null) {
            System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode1: ");
            System.err.println("    >   qrCode = " + qrCode);
            System.err.println("    > deviceId = " + deviceId);
            trafficRecordService.insertTrafficRecord(
                    null,
                    null,
                    null,
                    null,
                    null,
                    stampRecord,
                    0,
                    deviceId,
                    "QX5000:无效二维码或解析失败",
                    interfaceName,
                    null,
                    null
            );
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        String cardNumber = resultQrCode.getCardNumber();
        String userName = null;
        String profession = null;
        String classname = null;
        // Name, profession and class are optional extras: a missing card number or unknown card
        // leaves them null, and the decision continues with them unset.
        if(cardNumber != null) {
            WeiXiaoSerialNumber wxsn = weixiaoSerialNumberService.getSerialNumberByCardNumber(cardNumber);
            if(wxsn != null) {
                userName = wxsn.getName();
                profession = wxsn.getProfession();
                classname = wxsn.getClassname();
            }
        }
        // The identity type is required even for card-based access, because it is checked before
        // the card number; a request without it is refused even if a pairing for the card exists.
        String identityType =  resultQrCode.getIdentityType();
        if(identityType == null || identityType.isEmpty()) {
            System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode1: ");
            System.err.println("    >     qrCode = " + qrCode);
            System.err.println("    >   deviceId = " + deviceId);
            System.err.println("    > cardNumber = " + cardNumber);
            System.err.println("    >   userName = " + userName);
            trafficRecordService.insertTrafficRecord(
                    null,
                    null,
                    cardNumber,
                    userName,
                    null,
                    stampRecord,
                    0,
                    deviceId,
                    "QX5000:微校返回的用户身份类型为空.",
                    interfaceName,
                    profession,
                    classname
            );
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        // The device-wide identity rule is tried before any card check, so a QR with a null card
        // number can still be granted here; only the first matching rule's getIdDevice value is
        // recorded.
        List<IdentityDevice> identityDevices = userDeviceService.selectIdentityDeviceBySerialAndIdentityType(
                deviceId,
                identityType);
        if (identityDevices != null && identityDevices.size() > 0) {
            trafficRecordService.insertTrafficRecord(
                    identityDevices.get(0).getIdDevice(),
                    null,
                    cardNumber,
                    userName,
                    identityType,
                    stampRecord ,
                    1,
                    deviceId,
                    "QX5000:允许通过,设备允许此类型微校身份用户通过.",
                    interfaceName,
                    profession,
                    classname);
            return new ResponseEntity(HttpStatus.OK);
        }
        // Reached only when no identity rule matched; without a card number the pairing lookup
        // below cannot run, so the request is refused.
        if(cardNumber == null) {
            System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode1: ");
            System.err.println("    >     qrCode = " + qrCode);
            System.err.println("    >   deviceId = " + deviceId);
            System.err.println("    > cardNumber = " + cardNumber);
            System.err.println("    >   userName = " + userName);
            trafficRecordService.insertTrafficRecord(
                    null,
                    null,
                    cardNumber,
                    userName,
                    identityType,
                    stampRecord,
                    0,
                    deviceId,
                    "QX5000:解析得到的微校卡号为空.",
                    interfaceName,
                    profession,
                    classname);
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        // Note the argument order: this lookup takes the card number first and the device id
        // second, the reverse of the identity-type lookup above.
        List<UserDevice> userDevices = userDeviceService.selectUserDeviceBySerialAndCardnum(
                cardNumber,
                deviceId);
        if (userDevices == null || userDevices.size() == 0) {
            System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode1: ");
            System.err.println("    > error: no user device pair");
            System.err.println("    > card_number = " + cardNumber);
            System.err.println("    >   device_id = " + deviceId);
            System.err.println("    >    userName = " + userName);
            trafficRecordService.insertTrafficRecord(
                    null,
                    null,
                    cardNumber,
                    userName,
                    identityType,
                    stampRecord,
                    0,
                    deviceId,
                    "QX5000:用户无权通过此门禁.",
                    interfaceName,profession,classname
            );
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        // When several pairings match, only the first one supplies the getDeviceId and getGroupId
        // values written into the pass record.
        UserDevice userDevice = userDevices.get(0);
        trafficRecordService.insertTrafficRecord(
                userDevice.getDeviceId(),
                userDevice.getGroupId(),
                cardNumber,
                userName,
                identityType,
                stampRecord,
                1,
                deviceId,
                "QX5000:允许通过,此用户有权通过此门禁设备.",
                interfaceName,profession,classname
        );
        return new ResponseEntity(HttpStatus.OK);
    }

    /**
     * Variant for devices that send the QR code up to the last character of the body; its
     * decisions, records and responses match qx5000OpenDoorByQrCode1 except for the interface
     * name.
     */
    @PostMapping("qx5000/openDoorByQrCode2")
    @ResponseBody
    public ResponseEntity<Object> qx5000OpenDoorByQrCode2(HttpServletRequest request) {
        System.out.println("qx5000OpenDoorByQrCode2:");
        // Same body reading as the first handler, including default-charset decoding and the close
        // failure returning 404.
        String param; {
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bufferedReader = null;
            try {
                InputStream inputStream = request.getInputStream();
                if (inputStream != null) {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    char[] charBuffer = new char[128];
                    int bytesRead;
                    while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
                        stringBuilder.append(charBuffer, 0, bytesRead);
                    }
                }
            } catch (IOException ex) {
                System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode2:");
                System.err.println("    > error: 读取参数失败.");
                return new ResponseEntity(HttpStatus.NOT_FOUND);
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode2:");
                        System.err.println("    > error: 关闭缓存读取器失败.");
                        return new ResponseEntity(HttpStatus.NOT_FOUND);
                    }
                }
            }
            param = stringBuilder.toString();
        }
        // The added isEmpty test rejects an empty body here with the empty-parameter message
        // rather than the format message.
        if (param == null || param.isEmpty()) {
            System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode2:");
            System.err.println("    > error: 参数为空.");
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        System.out.println(param);
        // body: id=<deviceId>&qr=<qrCode>
        int head = param.indexOf("id=");
        int tail = param.indexOf("&qr=");
        int len = param.length();
        // Looser than the first handler: it does not require anything after "&qr=", so "id=D1&qr="
        // passes this test and is rejected only by the empty check below.
        if (head < 0 || tail < head + 3) {
            System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode2:");
            System.err.println("    > error: 参数格式错误.");
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        String deviceId = param.substring(head + 3, tail);
        // Takes everything to the end of the body; for "id=D1&qr=ABC" with len 12 this is
        // substring(9, 12), giving "ABC", and any trailing newline would stay in the QR text.
        String qrCode = param.substring(tail + 4, len);
        if (qrCode == null || qrCode.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode2: ");
            System.err.println("    >     qrCode = " + qrCode);
            System.err.println("    >   deviceId = " + deviceId);
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        // Shared timestamp for all records of this request, taken before the decode call as in the
        // first handler.
        Long stampRecord = System.currentTimeMillis();
        String interfaceName = "Qx5000Controller.qx5000OpenDoorByQrCode2";
        ResultQrCode resultQrCode = weiXiaoQrCodeService.campusCode(qrCode);
        // Decode failure is recorded with only device id, message and interface name filled, then
        // answered with 404.
        if(resultQrCode == null) {
            System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode2: ");
            System.err.println("    >     qrCode = " + qrCode);
            System.err.println("    >   deviceId = " + deviceId);
            trafficRecordService.insertTrafficRecord(
                    null,
                    null,
                    null,
                    null,
                    null,
                    stampRecord,
                    0,
                    deviceId,
                    "QX5000:无效二维码或解析失败",
                    interfaceName,null,null
            );
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        String cardNumber = resultQrCode.getCardNumber();
        String userName = null;
        String profession = null;
        String classname = null;
        // Optional enrichment by card number; an unknown card leaves name, profession and class
        // null without refusing the request.
        if(cardNumber != null) {
            WeiXiaoSerialNumber wxsn = weixiaoSerialNumberService.getSerialNumberByCardNumber(cardNumber);
            if(wxsn != null) {
                userName = wxsn.getName();
                profession = wxsn.getProfession();
                classname = wxsn.getClassname();
            }
        }
        String identityType =  resultQrCode.getIdentityType();
        // Missing identity type refuses the request before either access rule is tried, and the
        // record stores null as the identity type.
        if(identityType == null || identityType.isEmpty()) {
            System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode2: ");
            System.err.println("    >     qrCode = " + qrCode);
            System.err.println("    >   deviceId = " + deviceId);
            System.err.println("    > cardNumber = " + cardNumber);
            System.err.println("    >   userName = " + userName);
            trafficRecordService.insertTrafficRecord(
                    null,
                    null,
                    cardNumber,
                    userName,
                    null,
                    stampRecord,
                    0,
                    deviceId,
                    "QX5000:微校返回的用户身份类型为空.",
                    interfaceName,
                    profession,
                    classname
            );
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        List<IdentityDevice> identityDevices = userDeviceService.selectIdentityDeviceBySerialAndIdentityType(
                deviceId,
                identityType);
        // Identity rule wins first: a device that accepts this identity type grants passage
        // without looking at the card number at all.
        if (identityDevices != null && identityDevices.size() > 0) {
            trafficRecordService.insertTrafficRecord(
                    identityDevices.get(0).getIdDevice(),
                    null,
                    cardNumber,
                    userName,
                    identityType,
                    stampRecord ,
                    1,
                    deviceId,
                    "QX5000:允许通过,设备允许此类型微校身份用户通过.",
                    interfaceName,
                    profession,
                    classname);
            return new ResponseEntity(HttpStatus.OK);
        }
        // With no identity rule and no card number there is nothing left to match, so the request
        // is refused and recorded.
        if(cardNumber == null) {
            System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode2: ");
            System.err.println("    >     qrCode = " + qrCode);
            System.err.println("    >   deviceId = " + deviceId);
            System.err.println("    > cardNumber = " + cardNumber);
            System.err.println("    >   userName = " + userName);
            trafficRecordService.insertTrafficRecord(
                    null,
                    null,
                    cardNumber,
                    userName,
                    identityType,
                    stampRecord,
                    0,
                    deviceId,
                    "QX5000:解析得到的微校卡号为空.",
                    interfaceName,
                    profession,
                    classname);
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        // Card number first, device id second, as in the first handler; an empty or null result
        // means no pairing for this card on this device.
        List<UserDevice> userDevices = userDeviceService.selectUserDeviceBySerialAndCardnum(
                cardNumber,
                deviceId);
        if (userDevices == null || userDevices.size() == 0) {
            System.err.println("Qx5000Controller: qx5000OpenDoorByQrCode2: ");
            System.err.println("    > error: no user device pair");
            System.err.println("    > card_number = " + cardNumber);
            System.err.println("    >    userName = " + userName);
            System.err.println("    >   device_id = " + deviceId);
            trafficRecordService.insertTrafficRecord(
                    null,
                    null,
                    cardNumber,
                    userName,
                    identityType,
                    stampRecord,
                    0,
                    deviceId,
                    "QX5000:用户无权通过此门禁.",
                    interfaceName,
                    profession,
                    classname
            );
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        // The first pairing supplies the device and group values of the pass record; the seventh
        // argument is 1 here and 0 on every refusal.
        UserDevice userDevice = userDevices.get(0);
        trafficRecordService.insertTrafficRecord(
                userDevice.getDeviceId(),
                userDevice.getGroupId(),
                cardNumber,
                userName,
                identityType,
                stampRecord,
                1,
                deviceId,
                "QX5000:允许通过,此用户有权通过此门禁设备.",
                interfaceName,
                profession,classname
        );
        return new ResponseEntity(HttpStatus.OK);
    }

}
