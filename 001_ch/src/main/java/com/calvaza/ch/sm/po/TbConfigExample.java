package com.calvaza.ch.sm.po;

/**
 * No criteria are set on it: the one config row is read whole.
 */
public class TbConfigExample {
}
