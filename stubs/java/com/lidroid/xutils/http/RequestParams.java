package com.lidroid.xutils.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;

/** Stand-in for xUtils 2's RequestParams (the library is not served): request headers and body. */
public class RequestParams {
	private final List<String[]> headers = new ArrayList<String[]>();
	private HttpEntity bodyEntity;

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void setBodyEntity(HttpEntity bodyEntity) {
		this.bodyEntity = bodyEntity;
	}

	public List<String[]> getHeaders() {
		return headers;
	}

	public HttpEntity getBodyEntity() {
		return bodyEntity;
	}
}
