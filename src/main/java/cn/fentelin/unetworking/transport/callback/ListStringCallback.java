/*
 * Receives a list of names, or a failure with no detail.
 */
package cn.fentelin.unetworking.transport.callback;

public interface ListStringCallback {
    void onSuccess(String[] names);

    void onFailed();
}
