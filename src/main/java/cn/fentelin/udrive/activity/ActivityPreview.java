/*
 * Shows a screen for one remote server that arrives as a string extra in the launching intent.
 * onCreate sets the layout, rebuilds the server into mServer, then installs a custom action-bar
 * view.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

public class ActivityPreview extends BaseActivity {
    /**
     * The string stored under this key is what AbsRemoteServer.loadFromString turns back into a
     * server.
     */
    public static final String KEY_SERVER_STR = "KEY_SERVER_STR";
    /**
     * Stays null when the extra is missing or empty.
     */
    private AbsRemoteServer mServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_server);

        initData();
        initActionBar();
        initView();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LayoutInflater inflaterlayout = LayoutInflater.from(this);
            // Inflating against a throwaway LinearLayout with attachToRoot false resolves the
            // root's layout params without adding the view to that parent.
            View customView = inflaterlayout.inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            // Passing only DISPLAY_SHOW_CUSTOM clears the other display flags, so the custom view
            // is all the bar shows.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(customView);
            TextView tv_title = (TextView) customView.findViewById(R.id.tv_title);
        }
    }

    private void initData() {
        String serverStr = getIntent().getStringExtra(KEY_SERVER_STR);
        if (!TextUtils.isEmpty(serverStr)) {
            mServer = AbsRemoteServer.loadFromString(this, serverStr);
        }
    }

    private void initView() {

    }
}
