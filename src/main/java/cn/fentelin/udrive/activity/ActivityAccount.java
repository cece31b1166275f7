/*
 * Shows the current remote server's address, protocol type and user, read once in initView from
 * the shared server subject, and lets the user ask to switch accounts. Tapping the switch button
 * sets RESULT_SWITCH_ACCOUNT as the activity result and finishes, so a caller that started this
 * screen for a result can react. The back icon finishes without setting a result, so the caller
 * then gets the framework default RESULT_CANCELED.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

public class ActivityAccount extends BaseActivity implements View.OnClickListener {
    /**
     * Result code sent back to the caller when the switch button is tapped; it differs from the
     * framework's RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_SWITCH_ACCOUNT = 1001;
    private TextView tv_server;
    private TextView tv_protocol;
    private TextView tv_user;
    private Button btn_switch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_account);
        initActionBar();
        initView();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View view = LayoutInflater.from(this).inflate(R.layout.action_bar_account, new RelativeLayout(this), false);
            actionBar.setCustomView(view);
            ((ImageView)view.findViewById(R.id.iv_action)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void initView() {
        tv_server = (TextView) findViewById(R.id.tv_server);
        tv_protocol = (TextView) findViewById(R.id.tv_protocol);
        tv_user = (TextView) findViewById(R.id.tv_user);
        // Precondition: a current server must exist, since its getters are called without a null
        // check.
        AbsRemoteServer server = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        tv_server.setText(server.getDisplayAddress());
        tv_protocol.setText(server.getProtocol().getTypeString());
        tv_user.setText(server.getDisplayUser());
        btn_switch = (Button) findViewById(R.id.btn_switch);
        btn_switch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_switch:
                // The result must be set before finish so it reaches the caller.
                setResult(RESULT_SWITCH_ACCOUNT);
                finish();
                break;
        }
    }
}
