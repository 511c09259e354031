/*
 * Checks a password against a fixed pattern; null fails.
 */
package com.calvaza.ch.sm.utilities;

import java.util.regex.Pattern;

/**
 * 密码策略: 至少包含大小写英文字母、数字、特殊符号, 密码长度大于8位, 小于20位
 */
public class PwdDefind
{
	/**
	 * .{9,19} allows lengths 9 to 19, so "Abcdef1!x" passes and "Abcdef1!" (8 characters) fails.
	 */
	private static final Pattern POLICY =
			Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[^a-zA-Z0-9]).{9,19}$");

	public static boolean vertify(String password)
	{
		return password != null && POLICY.matcher(password).matches();
	}
}
