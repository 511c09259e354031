package com.calvaza.ch.eg.qrcode.po;

/**
 * Named only in QrcodeWeixiaoRecordMapper's signatures: no statement that takes it is called, so it has no
 * criteria.
 */
public class QrcodeWeixiaoRecordExample {
}
