/*
 * Holds the status code, body text and headers of one HTTP exchange, all set once through the
 * constructor.
 */
package cn.fentelin.unetworking.transport.util.sugarsyncutil;

import org.apache.commons.httpclient.Header;

public class HttpResponse {

	private Integer httpStatusCode;
	
	private String responseBody;
	
	private Header[] headers;	

	public HttpResponse(Integer httpStatusCode, String responseBody, Header[] headers) {
		this.httpStatusCode = httpStatusCode;
		this.responseBody = responseBody;
		this.headers = headers;
	}

	public Integer getHttpStatusCode() {
		return httpStatusCode;
	}

	public String getResponseBody() {
		return responseBody;
	}
	
	public Header[] getHeaders(){
		return headers;
	}
	
	/**
	 * Returns the first header whose name matches exactly, case included, or null; headers must be
	 * non-null or the loop throws.
	 */
	public Header getHeader(String headerName){
		for (Header header : headers) {
			if (header.getName().equals(headerName)) {
				return header;
			}
		}
		return null;
	}
}
