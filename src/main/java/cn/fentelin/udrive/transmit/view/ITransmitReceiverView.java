package cn.fentelin.udrive.transmit.view;

import android.content.Context;

/**
 * The receiving screen: gives the presenter its context and model name, and hears back from it.
 */
public interface ITransmitReceiverView extends IView {
    Context getContext();

    String getModelName();

    void onRegistered();

    void onRegisterFailed();

    void onUnregistered();

    void onUnregisterFailed();

    void onClientConnected();

    void onClientSendFile();

    void onClientUpdateProgress();

    void onClientFinishSend();
}
