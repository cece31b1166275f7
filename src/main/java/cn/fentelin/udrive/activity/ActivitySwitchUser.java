/*
 * Logs the current remote server in again, possibly with other credentials, and swaps it in as the
 * active server. A login fragment is chosen from the current server's protocol type and given that
 * server. The login button asks the fragment for a new server entity and runs login on a
 * background thread. Results arrive as messages on mHandler. On success, mHandler replaces the old
 * server in ServerContainer, makes the new one current, notifies observers and saves the list.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.controls.DropSelectorProtocol;
import cn.fentelin.udrive.fragment.FragmentLogin;
import cn.fentelin.udrive.fragment.FragmentLoginFTP;
import cn.fentelin.udrive.fragment.FragmentLoginNFS;
import cn.fentelin.udrive.fragment.FragmentLoginSAMBA;
import cn.fentelin.udrive.fragment.FragmentLoginSFTP;
import cn.fentelin.udrive.fragment.FragmentLoginWEBDAV;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import java.io.IOException;

public class ActivitySwitchUser extends BaseFragmentActivity implements View.OnClickListener
{
    /**
     * Message ids sent from the login thread to mHandler.
     */
    private static final int LOGIN_SUCCESS = 0;
    private static final int LOGIN_FAILED = 1;
    private static final int CONNECT_ERROR = 2;

    private FragmentLogin fragmentLogin;
    private Button btn_login;
    private TextView tv_type;
    private DropSelectorProtocol ds_type;
    private CommonProtocolServer server;
    /**
     * The server active when the screen opened; it is removed from ServerContainer once the new
     * login succeeds.
     */
    private CommonProtocolServer oldServer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initActionBar();
        initView();
        initFragment();
    }

    private void initActionBar()
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            View customView = inflater.inflate(R.layout.action_bar_login, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(customView);
            ImageView ivBack = customView.findViewById(R.id.iv_back);
            ivBack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
            TextView title = (TextView) customView.findViewById(R.id.tv_title);
            title.setText(R.string.account_switch);
        }
    }

    private void initView()
    {
        oldServer = (CommonProtocolServer) MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        int type = oldServer.getProtocol().getType();
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
    }

    private void initFragment()
    {
        // The protocol type code picks the matching login fragment; three codes share the FTP
        // fragment.
        int type = oldServer.getProtocol().getType();
        switch (type)
        {
            case 1300:
                fragmentLogin = new FragmentLoginSAMBA();
                break;

            case 1100:
            case 1101:
            case 1102:
                fragmentLogin = new FragmentLoginFTP();
                break;
            case 1400:
                fragmentLogin = new FragmentLoginWEBDAV();
                break;
            case 1200:
                fragmentLogin = new FragmentLoginSFTP();
                break;
            case 1500:
                fragmentLogin = new FragmentLoginNFS();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.fragment_login, fragmentLogin, "fragment");
        ft.commit();
        // Passes the current server to the fragment.
        fragmentLogin.setLoggedInServer(oldServer);
    }

    public void enableInput()
    {
        btn_login.setEnabled(true);
    }

    public void disableInput()
    {
        btn_login.setEnabled(false);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_login:
                login();
                break;
        }
    }

    private void login()
    {
        if(this.fragmentLogin == null)
        {
            return;
        }
        // The button stays disabled while a login is in progress, blocking a second submission
        // until mHandler or the null check below re-enables it.
        disableInput();
        server = (CommonProtocolServer) fragmentLogin.getServerEntity();
        if(server == null)
        {
            enableInput();
            return;
        }
        // Login does network I/O, so it runs off the main thread; only messages to mHandler carry
        // the result back to the UI.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    int status = server.login();
                    // A status of 1 counts as success; any other value is treated as a rejected
                    // login.
                    if (status == 1)
                    {
                        mHandler.sendEmptyMessage(LOGIN_SUCCESS);//success
                        finish();
                    }
                    else
                    {
                        mHandler.sendEmptyMessage(LOGIN_FAILED);//failed
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(CONNECT_ERROR);
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread that created it, so the Toasts, ServerContainer changes and input
     * re-enabling all happen on the UI thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case LOGIN_SUCCESS:
                    Toast.makeText(ActivitySwitchUser.this, R.string.account_switch_success, Toast.LENGTH_SHORT).show();
                    // The new server is added before the old one is removed and set as current,
                    // and save runs last, so the stored list already reflects the swap.
                    ServerContainer.getInstance().getServerList().add(server);
                    ServerContainer.getInstance().removeServer(oldServer, ActivitySwitchUser.this);
                    MySubjects.getInstance().getServerSubject().setCurrentServer(server);
                    MySubjects.getInstance().getServerSubject().Notify();
                    ServerContainer.getInstance().save(ActivitySwitchUser.this);
                    fragmentLogin.enableInput();
                    enableInput();
                    break;
                case LOGIN_FAILED:
                    Toast.makeText(ActivitySwitchUser.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                    fragmentLogin.enableInput();
                    enableInput();
                    break;
                case CONNECT_ERROR:
                    Toast.makeText(ActivitySwitchUser.this, R.string.connect_error, Toast.LENGTH_SHORT).show();
                    fragmentLogin.enableInput();
                    enableInput();
                    break;
            }
        }
    };
}
