package com.lidroid.xutils.exception;

/** Stand-in for xUtils 2's HttpException (the library is not served): why a request failed. */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
