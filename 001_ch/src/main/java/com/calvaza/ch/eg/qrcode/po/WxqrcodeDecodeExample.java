package com.calvaza.ch.eg.qrcode.po;

/**
 * Named only in WxqrcodeDecodeMapper's signatures: no statement that takes it is called, so it has no
 * criteria.
 */
public class WxqrcodeDecodeExample {
}
