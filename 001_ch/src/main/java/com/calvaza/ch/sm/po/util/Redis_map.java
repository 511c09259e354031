/*
 * Exposes one shared RedisUtil instance, created when the class loads, as a static constant.
 */
package com.calvaza.ch.sm.po.util;

import com.calvaza.ch.sm.utilities.RedisUtil;

public class Redis_map {
	public static final RedisUtil map 
		= new RedisUtil();
}
