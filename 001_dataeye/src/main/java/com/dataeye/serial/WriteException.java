package com.dataeye.serial;

/**
 * Thrown by TaggedWriter when a value cannot be written.
 */
public class WriteException extends RuntimeException {

	/**
	 * Unchecked, so writeTo methods need not declare it.
	 */
	public WriteException(String message) {
		super(message);
	}
}
