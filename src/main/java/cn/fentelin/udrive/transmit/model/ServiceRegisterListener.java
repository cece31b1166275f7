/*
 * Two-outcome callback the model uses to report register or unregister results.
 */
package cn.fentelin.udrive.transmit.model;

public interface ServiceRegisterListener {
    void onSuccess();
    void onFailed();
}
