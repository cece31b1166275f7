/*
 * Callback for an HTTP operation: success and failure must be handled, while progress updates are
 * ignored unless overridden.
 */
package cn.fentelin.unetworking.transport.util;

public abstract class HttpCallback <T> {

	public abstract void onSuccess(T t);
	
	public abstract void onFailure(String err);
	
	public void onProgressChange(int percent, long currentdone, long target, long speed) {
	}
	
	
}
