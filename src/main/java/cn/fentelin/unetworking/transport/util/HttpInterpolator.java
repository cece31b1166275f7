/*
 * Holds the URL, headers, parameters and method mode for one request, built up with chainable
 * calls before the request is sent.
 */
package cn.fentelin.unetworking.transport.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 发起请求前base参数的插值
 */
public class HttpInterpolator {

	/**
	 * Values for mode; an unset mode is 0, so requests default to GET.
	 */
	public static final int GET = 0;
	public static final int POST = 1;
	
	private Map<String, Object> headerMap;
	private Map<String, Object> paramMap;
	private String url;
	private int mode;
	
	public HttpInterpolator(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Map<String, Object> getHeaderMap() {
		return headerMap;
	}
	
	public HttpInterpolator addHeader(String key, Object value) {
		if (key == null) {
			return this;
		}
		// Maps are created on first add, so getHeaderMap and getParamMap return null until
		// something is added; a null key is ignored and a repeated key replaces its value.
		if (headerMap == null) {
			headerMap = new HashMap<String, Object>();
		}
		headerMap.put(key, value);
		return this;
	}

	public Map<String, Object> getParamMap() {
		return paramMap;
	}

	public HttpInterpolator addParam(String key, Object value) {
		if (key == null) {
			return this;
		}
		if (paramMap == null) {
			paramMap = new HashMap<String, Object>();
		}
		paramMap.put(key, value);
		return this;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
