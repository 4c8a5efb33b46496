package com.lidroid.xutils.http;

/** Stand-in for xUtils 2's HttpHandler (the library is not served): after cancel() no callback runs. */
public class HttpHandler {
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
