/*
 * Unchecked exception that only carries a message and an optional cause.
 */
package com.lorrenex.xtranslator.config;

public class LicenseNotActivatedException extends RuntimeException {
	public LicenseNotActivatedException(String message) {
		super(message);
	}
	
	public LicenseNotActivatedException(String message, Throwable cause) {
		super(message, cause);
	}
}
