/*
 * Exposes one static helper that obtains a random string from QStringUtil, passing the argument
 * 16.
 */
package com.calvaza.ch.sm.utilities;

/**
 * 作为基类，存放一些通用的函数
 * 1.获取随机串(cnonce)
 */
public class BaseClass 
{
	/**
	 * 
	 * @return:16位伪随机字符串
	 */
	public static String getCnonce()
	{
		return QStringUtil.getRandomString(16);
	}
}
