/*
 * Lists the saved login history from ServerContainer and reacts to the adapter's row callbacks. A
 * tap returns the picked server's identifier and closes the screen. Modify opens ActivityLogin on
 * that entry with auto-login off. Delete removes the entry from the shared history, saves it and
 * redraws the list.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterServerHistory;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

/**
 * 登录历史: the servers logged in to before (ServerContainer's history). Picking one returns 3334 with
 * "SEVER_INDEX" = its identifier, which ActivityDiscoverServer2 hands on to ActivityLogin.
 */
public class ActivitySeverHistory extends BaseActivity implements AdapterServerHistory.OnItemClick {

    private static final String TAG = "ActivitySeverHistory";

    // what ActivityDiscoverServer2.onActivityResult waits for
    private static final int RESULT_SERVER_PICKED = 3334;

    private AdapterServerHistory adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sever_history);
        initActionBar();
        RecyclerView rv_history = findViewById(R.id.rv_server_history);
        rv_history.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the history list and this activity as its OnItemClick listener, so
        // every row action comes back to the methods below.
        adapter = new AdapterServerHistory(this, ServerContainer.getInstance().getServerHistory(), this);
        rv_history.setAdapter(adapter);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View view = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);
            view.findViewById(R.id.iv_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.server_history_title);
        }
    }

    @Override
    public void onClick(AbsRemoteServer server, int pos) {
        Intent data = new Intent();
        // The result carries the server's identifier, not the row position pos.
        data.putExtra("SEVER_INDEX", server.getServerIdentifier());
        setResult(RESULT_SERVER_PICKED, data);
        finish();
    }

    @Override
    public void openMenu() {
        Log.d(TAG, "openMenu");
    }

    // the login form, filled from this history entry (ActivityLogin reads "index" into the history)
    @Override
    public void onItemModify(AbsRemoteServer server) {
        Intent intent = new Intent(this, ActivityLogin.class);
        // The position is found by indexOf, which compares with equals; an entry no longer in the
        // history gives -1.
        intent.putExtra("index", ServerContainer.getInstance().getServerHistory().indexOf(server));
        intent.putExtra(ActivityLogin.AUTO_LOGIN, false);
        startActivity(intent);
    }

    @Override
    public void onItemDeleted(AbsRemoteServer server) {
        // The entry is removed from the shared history and saved with this context before the
        // adapter is told to redraw, so storage and screen agree.
        ServerContainer.getInstance().getServerHistory().remove(server);
        ServerContainer.getInstance().save(this);
        adapter.notifyDataSetChanged();
    }
}
