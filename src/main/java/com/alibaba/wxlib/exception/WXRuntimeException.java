/*
 * Unchecked exception that carries only a message.
 */
package com.alibaba.wxlib.exception;

public class WXRuntimeException extends RuntimeException {
	public WXRuntimeException(String message) {
		super(message);
	}
}
