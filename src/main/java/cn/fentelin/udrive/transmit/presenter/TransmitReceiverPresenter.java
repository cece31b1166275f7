/*
 * Connects a receiver screen to TransmitReceiverModel. Public methods check that the model and
 * view exist and then call the model. The model's callbacks turn outcomes into integer message
 * codes sent to a Handler bound to the main looper, and that Handler maps each code to a method on
 * the view. Because the view is held weakly, a view collected before a message arrives simply gets
 * no call. registerService opens the socket first and advertises its port, while unregisterService
 * closes the socket and then withdraws the advertisement.
 */
package cn.fentelin.udrive.transmit.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.fentelin.udrive.transmit.model.ServiceRegisterListener;
import cn.fentelin.udrive.transmit.model.TransmitReceiverModel;
import cn.fentelin.udrive.transmit.view.ITransmitReceiverView;
import cn.fentelin.udrive.transmit.view.IView;

import java.lang.ref.WeakReference;

public class TransmitReceiverPresenter extends BasePresenter {
    //公共的消息表示码

    private static final int WHAT_REGISTERED=1;                 //socket注册成功
    private static final int WHAT_REGISTER_FAILED=2;            //socket注册失败
    private static final int WHAT_UNREGISTERED=3;               //socket注销成功
    private static final int WHAT_UNREGISTER_FAILED=4;          //socket注销失败

    //接收发送方的回馈表示码

    private static final int WHAT_CLIENT_CONNECTED=5;            //有发送放连接了服务器
    private static final int WHAT_CLIENT_SEND_FILE=6;            //有发送放正准备发送文件数据
    private static final int WHAT_CLIENT_UPDATE_PROGRESS=7;      //发送方正在更新传输进度
    private static final int WHAT_CLIENT_FINISH_SEND=8;          //发送方的文件发送完成

    /**
     * Created on the main looper, so every view callback below runs on the main thread whichever
     * thread sent the message.
     */
    private Handler mHandler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // If the view has been collected the message is dropped without any callback.
            if (iViewWeakReference.get()!=null){
                switch (msg.what){
                    case WHAT_REGISTERED:
                        ((ITransmitReceiverView)iViewWeakReference.get()).onRegistered();
                        break;
                    case WHAT_REGISTER_FAILED:
                        ((ITransmitReceiverView)iViewWeakReference.get()).onRegisterFailed();
                        break;
                    case WHAT_UNREGISTERED:
                        ((ITransmitReceiverView)iViewWeakReference.get()).onUnregistered();
                        break;
                    case WHAT_UNREGISTER_FAILED:
                        ((ITransmitReceiverView)iViewWeakReference.get()).onUnregisterFailed();
                        break;
                    case WHAT_CLIENT_CONNECTED:
                        ((ITransmitReceiverView)iViewWeakReference.get()).onClientConnected();
                        break;
                    case WHAT_CLIENT_SEND_FILE:
                        ((ITransmitReceiverView)iViewWeakReference.get()).onClientSendFile();
                        break;
                    case WHAT_CLIENT_UPDATE_PROGRESS:
                        ((ITransmitReceiverView)iViewWeakReference.get()).onClientUpdateProgress();
                        break;
                    case WHAT_CLIENT_FINISH_SEND:
                        ((ITransmitReceiverView)iViewWeakReference.get()).onClientFinishSend();
                        break;
                        // Codes outside 1–8 reach no view method.
                        default:break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The view is cast to IView so it fits the base class's WeakReference<IView> field;
     * handleMessage later casts it back to ITransmitReceiverView.
     */
    public TransmitReceiverPresenter(ITransmitReceiverView iTransmitReceiverView){
        iModel=new TransmitReceiverModel();
        iViewWeakReference=new WeakReference<>((IView)iTransmitReceiverView);
    }

    //宣称自己是一个服务器在网络上
    public void registerService(){
        if (iModel!=null && iViewWeakReference!=null && iViewWeakReference.get()!=null){
            // The socket must exist before registration because its port is what gets advertised.
            int port=((TransmitReceiverModel)iModel).openSocket();
            // openSocket returns 0 on failure, so a failed socket means no registration and no
            // view callback at all.
            if (port>0){
                ITransmitReceiverView itransmitReceiverView=(ITransmitReceiverView)iViewWeakReference.get();
                Context context=itransmitReceiverView.getContext();
                String modelName=itransmitReceiverView.getModelName();
                ((TransmitReceiverModel)iModel).registerService(context, modelName, port, new ServiceRegisterListener() {
                    @Override
                    public void onSuccess() {
                        mHandler.sendEmptyMessage(WHAT_REGISTERED);
                    }

                    @Override
                    public void onFailed() {
                        mHandler.sendEmptyMessage(WHAT_REGISTER_FAILED);
                    }
                });
            }
        }
    }

    //注销服务
    public void unregisterService(){
        if (iModel!=null && iViewWeakReference!=null && iViewWeakReference.get()!=null){
            ((TransmitReceiverModel) iModel).closeSocket();
            ((TransmitReceiverModel) iModel).unregisterService(new ServiceRegisterListener() {
                @Override
                public void onSuccess() {
                    mHandler.sendEmptyMessage(WHAT_UNREGISTERED);
                }

                @Override
                public void onFailed() {
                    mHandler.sendEmptyMessage(WHAT_UNREGISTER_FAILED);
                }
            });
        }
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
