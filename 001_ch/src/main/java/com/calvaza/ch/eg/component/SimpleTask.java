/*
 * Two Spring-scheduled methods, each timed by a cron expression read from a property, log the
 * current thread and time and then hand all the work to a service. One syncs visitor data and the
 * other uploads gate traffic records.
 */
package com.calvaza.ch.eg.component;

import com.calvaza.ch.eg.qrcode.service.WxQrCodeDecodeService;
import com.calvaza.ch.sm.service.SchoolGateRecordService;
import com.calvaza.ch.sm.service.UserService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SimpleTask {
    @Autowired
    private WxQrCodeDecodeService wxQrCodeDecodeService;
    @Autowired
    private SchoolGateRecordService schoolGateRecordService;
    @Autowired
    private UserService userService;

    @Scheduled(cron = "${eg.schedule.weixiao-visitor}")
    public void weiXiaoVisitor() {
        System.out.println(Thread.currentThread().getName() + ":  开始同步微校访客数据 [时间: " + new Date() + "]");
        // Any exception from the service call escapes to Spring's scheduler, because nothing here
        // catches it.
        this.wxQrCodeDecodeService.synAllVistorInfoList();
    }

    @Scheduled(cron = "${eg.schedule.school-gate-upload}")
    public void schoolGateRecordUpload() {
        System.out.println(Thread.currentThread().getName() + ":  开始上传校门数据 [时间: " + new Date() + "]");
        this.schoolGateRecordService.uploadSchoolGateTrafficRecords();
    }
}
