/*
 * Entry screen for quick transfer that opens either the sending or the receiving screen from its
 * two buttons. It also holds the service type and name prefix that the send screen uses to browse
 * for peers and to filter them.
 */
package cn.fentelin.udrive.transmit.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;

public class ActivityQuickTransmit extends BaseActivity implements View.OnClickListener {
    /**
     * DNS-SD service type that the send screen passes to NSD discovery; the type ends with the
     * protocol label and a trailing dot.
     */
    public static final String SERVICE_TYPE = "_http._tcp.";
    /**
     * The send screen keeps only services whose names start with this prefix, and removes it to
     * get the name it lists.
     */
    public static final String SERVICE_NAME_PREFIX = "UDRIVE_QUICK_TRANSM";

    private Button btn_send;
    private Button btn_receive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmit);
        initActionBar();
        initView();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Inflating against a throwaway parent with attachToRoot false lets the root's layout
            // params resolve without attaching the view anywhere.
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
        btn_send = (Button) findViewById(R.id.btn_send);
        btn_receive = (Button) findViewById(R.id.btn_receive);

        btn_send.setOnClickListener(this);
        btn_receive.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons register this listener; each starts a new activity, and this screen
        // stays on the back stack beneath it.
        switch (v.getId()) {
            case R.id.btn_send:
                Intent toSendIntent = new Intent(this, ActivityQuickTransmitSend.class);
                startActivity(toSendIntent);
                break;

            case R.id.btn_receive:
                Intent toReceiveIntent = new Intent(this, ActivityQuickTransmitReceive.class);
                startActivity(toReceiveIntent);
                break;
        }
    }
}
