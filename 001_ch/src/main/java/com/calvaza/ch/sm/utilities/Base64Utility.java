/*
 * Reads a whole file into memory and returns it Base64-encoded. If the read fails, it prints the
 * path to standard error and returns null.
 */
package com.calvaza.ch.sm.utilities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * 图片转Base64串
 */
public class Base64Utility
{
	/**
	 * @param filePath 图片文件路径
	 * @return 文件内容的Base64串, 文件读取失败时为null
	 */
	public static String GetImageStr(String filePath)
	{
		// RuntimeException is caught as well, so a malformed path also yields null instead of
		// throwing.
		try {
			return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(filePath)));
		} catch (IOException | RuntimeException e) {
			System.err.println("Base64Utility: GetImageStr: read " + filePath + " failed.");
			return null;
		}
	}
}
