/*
 * Receiving screen that creates a TransmitReceiverPresenter with itself as the view. It asks the
 * presenter to register a service when the window gains focus and to unregister it on destroy. The
 * presenter's register and unregister outcomes come back as toasts, and the header shows the
 * device model once registration succeeds.
 */
package cn.fentelin.udrive.transmit.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.transmit.presenter.TransmitReceiverPresenter;
import cn.fentelin.udrive.transmit.view.ITransmitReceiverView;

public class ActivityQuickTransmitReceive extends BaseActivity implements ITransmitReceiverView {
    private TextView tv_header;
    private TransmitReceiverPresenter transmitReceiverPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmit_receive);
        initActionBar();
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // The presenter is created in onCreate, so it is non-null here; unregistering comes before
        // super.onDestroy while the activity is still usable as a context.
        transmitReceiverPresenter.unregisterService();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs or after coming back from another screen, so registerService
        // can run more than once in one lifetime of this activity.
        if (hasFocus) {
            transmitReceiverPresenter.registerService();
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View view = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);

            ImageView iv_action = (ImageView) view.findViewById(R.id.iv_action);
            iv_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish(); //返回上一层
                }
            });
        }
    }

    private void initView() {
        tv_header = (TextView) findViewById(R.id.tv_header);
    }

    private void initData() {
        transmitReceiverPresenter = new TransmitReceiverPresenter(this);
    }

    @Override
    public String getModelName() {
        // The device model reported by the platform; it is also the first line of the header once
        // registered.
        return Build.MODEL;
    }

    @Override
    public void onRegistered() {
        Toast.makeText(getApplicationContext(), "Service Registered", Toast.LENGTH_SHORT).show();
        // Header reads the model on one line and the waiting-for-connection text on the next.
        tv_header.setText(Build.MODEL + "\n等待连接");
    }

    @Override
    public void onRegisterFailed() {
        Toast.makeText(getApplicationContext(), "Registration Failed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUnregistered() {
        Toast.makeText(getApplicationContext(), "Service Unregistered", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUnregisterFailed() {
        Toast.makeText(getApplicationContext(), "unregister Failed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public Context getContext() {
        // Returns the activity itself rather than the application context.
        return ActivityQuickTransmitReceive.this;
    }

    @Override
    public void onClientConnected() {

    }

    @Override
    public void onClientSendFile() {

    }

    @Override
    public void onClientUpdateProgress() {

    }

    @Override
    public void onClientFinishSend() {

    }
}
