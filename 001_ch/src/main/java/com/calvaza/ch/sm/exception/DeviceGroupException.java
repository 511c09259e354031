package com.calvaza.ch.sm.exception;

/**
 * Unchecked, so that a transaction that throws it rolls back; the message is the JSON reply.
 */
public class DeviceGroupException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DeviceGroupException(String message) {
		super(message);
	}
}
