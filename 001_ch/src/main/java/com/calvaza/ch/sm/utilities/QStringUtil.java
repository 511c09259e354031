/*
 * Two independent helpers: random alphanumeric strings drawn from one shared SecureRandom, and
 * replacement of backslash-u escape sequences with the characters they name.
 */
package com.calvaza.ch.sm.utilities;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class QStringUtil
{
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Pattern UNICODE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

	/**
	 * @return 指定长度的伪随机字母数字串
	 */
	public static String getRandomString(int length)
	{
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is chosen uniformly from the 62 in CHARS. Length 0 returns "", and a
			// negative length throws when the StringBuilder is created.
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * 把 \\uXXXX 转义还原成字符; null 原样返回
	 */
	public static String decodeUnicode(String str)
	{
		if (str == null) {
			return null;
		}
		Matcher m = UNICODE.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// Example: the six characters backslash, u, 0, 0, 4, 1 become "A". quoteReplacement
			// keeps a decoded '$' or '\' from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
