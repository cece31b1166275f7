/*
 * Contract for a plain request, a file upload and a download into a stream, each described by an
 * HttpInterpolator and reporting through an HttpCallback.
 */
package cn.fentelin.unetworking.transport.util;

import java.io.File;
import java.io.OutputStream;

public interface HttpHandler {

	void request(HttpInterpolator httpParam, HttpCallback callback);

	void upload(HttpInterpolator httpParam, HttpCallback callback, File sourceFile, long partSize);
	
	void download(HttpInterpolator downloadParam, HttpCallback callback, OutputStream oStream, long partSize);
	
}
