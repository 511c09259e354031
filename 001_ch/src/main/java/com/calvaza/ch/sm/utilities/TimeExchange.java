package com.calvaza.ch.sm.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间转换
 */
public class TimeExchange
{
	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * @return 当前时间戳(毫秒)
	 */
	public static Long getTime()
	{
		return System.currentTimeMillis();
	}

	/**
	 * @return 昨天此刻, 格式 yyyy-MM-dd HH:mm:ss
	 */
	public static String getYesDay()
	{
		return new SimpleDateFormat(PATTERN).format(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000));
	}

	/**
	 * @return 毫秒时间戳转成 yyyy-MM-dd HH:mm:ss, null 转成空串
	 */
	public static String TimestampLongToString(Long stamp)
	{
		return stamp == null ? "" : new SimpleDateFormat(PATTERN).format(new Date(stamp));
	}
}
