/*
 * Publishes this device as a DNS-SD service over Android's NsdManager and owns the socket whose
 * port is advertised. The expected order is openSocket, then registerService with the returned
 * port, and later closeSocket and unregisterService. registerService stores the NsdManager and the
 * platform listener in fields, and unregisterService needs both of them. The same platform
 * listener carries both outcomes: registration results go to the listener passed at registration,
 * and unregistration results go to whichever listener unregisterService stored last.
 */
package cn.fentelin.udrive.transmit.model;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import cn.fentelin.udrive.ReceiveFileSocket;

import java.io.IOException;

public class TransmitReceiverModel implements IModel {
    private NsdManager nsdManager;
    private ReceiveFileSocket receiveFileSocket;
    //注销时必须传入注册时使用的同一个监听器
    private NsdManager.RegistrationListener registrationListener;
    /**
     * Set only by unregisterService; it stays null until then, so the unregister callbacks check
     * it before use.
     */
    private ServiceRegisterListener unregisterListener;

    //注册一个服务在网络上(本机作为服务器)
    public void registerService(Context context, String modelName, int port,final ServiceRegisterListener listener){
        NsdServiceInfo serviceInfo=new NsdServiceInfo();
        // The fixed prefix plus the caller's model name forms the advertised name.
        String serviceName="UDRIVE_QUICK_TRANSM"+modelName;
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setServiceType("_http._tcp.");
        serviceInfo.setPort(port);
        nsdManager= (NsdManager) context.getApplicationContext()
                .getSystemService(Context.NSD_SERVICE);
        registrationListener=new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
                listener.onSuccess();
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo nsdServiceInfo, int i) {
                listener.onFailed();
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo nsdServiceInfo) {
                if (unregisterListener!=null){
                    unregisterListener.onSuccess();
                }
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo nsdServiceInfo, int i) {
                if (unregisterListener!=null){
                    unregisterListener.onFailed();
                }
            }
        };
        // The result arrives later through registrationListener, not as a return value.
        nsdManager.registerService(serviceInfo,NsdManager.PROTOCOL_DNS_SD,registrationListener);
    }

    //关闭本机的ReceiverSocket
    public void closeSocket(){
        if (receiveFileSocket!=null){
            try {
                receiveFileSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //关闭网络中注册的服务
    public void unregisterService(final ServiceRegisterListener listener){
        // A no-op if registerService never ran, and no callback fires in that case.
        if (nsdManager!=null && registrationListener!=null){
            // Stored before the call so the unregister callbacks can find it.
            unregisterListener=listener;
            nsdManager.unregisterService(registrationListener);
        }
    }

    //建立服务器
    public int openSocket(){
        // Stays 0 if construction throws; the presenter treats any port not above 0 as failure and
        // skips registration.
        int port=0;
        try {
            receiveFileSocket=new ReceiveFileSocket(0);
            port=receiveFileSocket.getLocalPort();
        } catch (IOException e) {
        }
        return port;
    }

    public void acceptFile(){
    }

    public void rejectFile(){
    }

    public void contineReceive(){
    }

    public void quitReceive(){
    }
}
