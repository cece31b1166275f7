/*
 * Browses the local network through NsdManager for services of the shared quick-transfer type.
 * Only names with the shared prefix are kept; each is resolved to a host and port and listed for
 * single selection. Discovery and resolve callbacks never touch the list directly: they pack name,
 * address and port into a Message for mHander. The handler then changes serverList and
 * selectedServerIndex and refreshes the adapter. Discovery starts in onCreate after the views and
 * adapter exist, and stops in onDestroy with the same listener.
 */
package cn.fentelin.udrive.transmit.activity;

import android.app.ActionBar;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityQuickTransmitSend extends BaseActivity implements View.OnClickListener {
    final String ADDRESS_FORMAT = "%1s:%2d";
    private static final String KEY_SERVER_NAME = "KEY_SERVER_NAME";
    private static final String KEY_SERVER_ADDRESS = "KEY_SERVER_ADDRESS";
    private static final String KEY_SERVER_PORT = "KEY_SERVER_PORT";
    /**
     * Two distinct what codes let handleMessage tell a resolved service from a lost one.
     */
    private static final int WHAT_SERVICE_FOUND = 0x4FE2B;
    private static final int WHAT_SERVICE_LOST = 0x4FE2C;

    TextView tv_header_server;
    ListView lv_servers;
    TextView tv_header_file;
    HorizontalScrollView hs_file;
    TextView tv_file_path;
    Button btn_send;

    NsdManager nsdManager;
    List<NSDServer> serverList = new ArrayList<>();
    /**
     * -1 means nothing is selected; otherwise it is an index into serverList and must be kept in
     * step when entries are removed.
     */
    int selectedServerIndex = -1;
    NSDServerAdapter adapter_server;

    /**
     * A Handler built with no looper binds to the creating thread's looper; as an activity field,
     * that is the main thread, so list and adapter changes run there.
     */
    Handler mHander = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == WHAT_SERVICE_FOUND){
                String name = msg.getData().getString(KEY_SERVER_NAME);
                String address = msg.getData().getString(KEY_SERVER_ADDRESS);
                int port = msg.getData().getInt(KEY_SERVER_PORT);
                NSDServer server = new NSDServer();
                server.name = name;
                server.address = address;
                server.port = port;
                // Appends without looking for an entry with the same name, so a name resolved
                // twice is listed twice.
                serverList.add(server);
                adapter_server.notifyDataSetChanged();
            } else if (msg.what == WHAT_SERVICE_LOST) {
                String name = msg.getData().getString(KEY_SERVER_NAME);
                // Walks backwards so that removing an entry does not shift indices still to be
                // visited; every entry with the name is removed.
                for (int i = serverList.size() - 1; i >= 0; i--) {
                    if (serverList.get(i).name.equals(name)) {
                        serverList.remove(i);
                        // Keeps the selection pointing at the same server: with 3 selected,
                        // removing index 1 gives 2, removing index 3 gives -1, and removing index
                        // 5 leaves 3.
                        if (selectedServerIndex >= i) selectedServerIndex = selectedServerIndex == i ? -1 : selectedServerIndex - 1;
                    }
                }
                adapter_server.notifyDataSetChanged();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmit_send);
        initActionBar();
        initView();
        // Runs after initView so that adapter_server exists before any handler message can use it.
        discoverService();
    }

    @Override
    protected void onDestroy() {
        // Stops discovery before the activity goes away, so discovery callbacks stop reaching this
        // activity's handler once it is destroyed.
        stopDiscovery();
        super.onDestroy();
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
        tv_header_server = (TextView) findViewById(R.id.tv_header_server);
        tv_header_server.setText("选择服务器");
        lv_servers = (ListView) findViewById(R.id.lv_servers);
        adapter_server = new NSDServerAdapter();
        lv_servers.setAdapter(adapter_server);
        lv_servers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the selected row clears the selection; tapping any other row moves the
                // selection there, so at most one server is selected.
                selectedServerIndex = selectedServerIndex == position ? -1 : position;
                adapter_server.notifyDataSetChanged();
            }
        });

        tv_header_file = (TextView) findViewById(R.id.tv_header_file);
        tv_header_file.setText("选择文件");
        hs_file = (HorizontalScrollView) findViewById(R.id.hs_file);
        tv_file_path = (TextView) findViewById(R.id.tv_file_path);
        btn_send = (Button) findViewById(R.id.btn_send);

        btn_send.setOnClickListener(this);
    }

    class NSDServerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return serverList.size();
        }

        @Override
        public Object getItem(int i) {
            return serverList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // Rows are recycled: a new row is inflated only when no old view is handed in, and its
            // child views are cached in the tag.
            ViewHolder holder = null;
            if (view == null) {
                view = LayoutInflater.from(ActivityQuickTransmitSend.this).inflate(R.layout.item_quick_trans_server, null);
                ImageView iv_select = (ImageView) view.findViewById(R.id.iv_select);
                TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
                TextView tv_address = (TextView) view.findViewById(R.id.tv_address);
                holder = new ViewHolder();
                holder.iv_select = iv_select;
                holder.tv_name = tv_name;
                holder.tv_address = tv_address;
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            NSDServer server = serverList.get(i);
            // Only the row at selectedServerIndex gets a selected icon, so -1 leaves every row
            // unselected.
            holder.iv_select.setSelected(selectedServerIndex == i);
            holder.tv_name.setText(server.name);
            holder.tv_address.setText(String.format(ADDRESS_FORMAT, server.address, server.port));

            return view;
        }

        class ViewHolder {
            ImageView iv_select;
            TextView tv_name;
            TextView tv_address;
        }
    }

    /**
     * One resolved peer, named by its service name with the prefix removed.
     */
    class NSDServer {
        String name;
        String address;
        int port;
    }

    private void discoverService() {
        nsdManager = (NsdManager) getApplicationContext().getSystemService(Context.NSD_SERVICE);
        // The same listener object must later be passed to stopServiceDiscovery for this discovery
        // to be stopped.
        nsdManager.discoverServices(ActivityQuickTransmit.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, nsDisListener);
    }

    NsdManager.DiscoveryListener nsDisListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Toast.makeText(getApplicationContext(), "Start Discovery Failed", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Toast.makeText(getApplicationContext(), "Stop Discovery Failed", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            Toast.makeText(getApplicationContext(), "Discovery Started", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Toast.makeText(getApplicationContext(), "Discovery Stopped", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            // This toast appears for any lost service; the prefix check only decides whether the
            // list is updated.
            Toast.makeText(getApplicationContext(), "Service Lost", Toast.LENGTH_SHORT).show();
            if (serviceInfo.getServiceName().startsWith(ActivityQuickTransmit.SERVICE_NAME_PREFIX)) {
                Message msg = mHander.obtainMessage(WHAT_SERVICE_LOST);
                // getData creates the Bundle on first use. replaceFirst takes a regex, but the
                // prefix holds only plain letters and underscores, and startsWith has just
                // matched, so exactly the leading prefix is removed.
                msg.getData().putString(KEY_SERVER_NAME, serviceInfo.getServiceName().replaceFirst(ActivityQuickTransmit.SERVICE_NAME_PREFIX, ""));
                msg.sendToTarget();
            }
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            if (serviceInfo.getServiceName().startsWith(ActivityQuickTransmit.SERVICE_NAME_PREFIX)) {
                Toast.makeText(getApplicationContext(), "Service Found", Toast.LENGTH_SHORT).show();
                // A fresh listener is created per resolve request instead of sharing one across
                // concurrent resolves.
                nsdManager.resolveService(serviceInfo, new MyResolveListener());
            }
        }
    };


    class MyResolveListener implements NsdManager.ResolveListener {
        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Toast.makeText(getApplicationContext(), "Resolve failed", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            // Same name stripping as in onServiceLost, so found and lost entries match by this
            // key.
            String installationIdByServer = serviceInfo.getServiceName().replaceFirst(ActivityQuickTransmit.SERVICE_NAME_PREFIX, "");

            // Textual IP of the resolved host, shown beside the port in each row.
            String ip = serviceInfo.getHost().getHostAddress();
            int port = serviceInfo.getPort();
            // Sends the same keys as the lost path, but in a new Bundle set on the message rather
            // than through getData.
            Message msg = mHander.obtainMessage();
            Bundle data = new Bundle();
            data.putString(KEY_SERVER_NAME, installationIdByServer);
            data.putString(KEY_SERVER_ADDRESS, ip);
            data.putInt(KEY_SERVER_PORT, port);
            msg.what = WHAT_SERVICE_FOUND;
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    private void stopDiscovery() {
        // nsdManager is assigned only in discoverService, so the null check covers a destroy that
        // happens before it was set.
        if (nsdManager != null) {
            nsdManager.stopServiceDiscovery(nsDisListener);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:

                break;
        }
    }
}
