/*
 * Collects a server's host, export path and alias in an Android login fragment, and builds a
 * CommonProtocolServer whose host is the "host/path" string. onCreateView inflates the layout and
 * calls initView. initView binds the views, attaches text watchers, then calls initData, which
 * prefills the fields from the inherited oldServer when isSwitchAccount is set. checkArguments
 * validates the form, checkServerNotAdded looks the server up in the ServerContainer singleton,
 * and prepareServer builds the server object. The port is fixed at DEFAULT_PORT whatever the user
 * types.
 */
package cn.fentelin.udrive.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

public class FragmentLoginNFS extends FragmentLogin {

    private TextView tv_server_ip;
    private TextView tv_server_path;
    private TextView tv_server_alias;

    private EditText edt_server_ip;
    private EditText edt_server_port;
    private EditText edt_server_path;
    private EditText edt_server_alias;

    private HorizontalScrollView hs_address;

    private View contentView;

    /**
     * Used both by checkArguments, which writes it into the port field, and by prepareServer, so
     * the port field's contents never reach the built server.
     */
    private static final int DEFAULT_PORT = 111;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_login_nfs, container, false);

        initView();

        return contentView;
    }

    @Override
    protected void initView() {

        tv_server_ip = (TextView) contentView.findViewById(R.id.tv_server_ip);
        tv_server_path = (TextView) contentView.findViewById(R.id.tv_server_path);
        tv_server_alias = (TextView) contentView.findViewById(R.id.tv_server_alias);

        edt_server_ip = (EditText) contentView.findViewById(R.id.edt_server_ip);
        // The IP and path watchers keep the alias mirroring the address until the user edits the
        // alias separately; the port watcher clamps the port field.
        edt_server_ip.addTextChangedListener(new MyIPTextWatcher());

        edt_server_port = (EditText) contentView.findViewById(R.id.edt_server_port);
        edt_server_port.addTextChangedListener(new MyPortTextWatcher());

        edt_server_path = (EditText) contentView.findViewById(R.id.edt_server_path);
        edt_server_path.addTextChangedListener(new MyPathTextWatcher());

        edt_server_alias = (EditText) contentView.findViewById(R.id.edt_server_alias);
        // Selecting everything on focus lets the user replace an auto-filled alias by typing over
        // it.
        edt_server_alias.setSelectAllOnFocus(true);

        hs_address = (HorizontalScrollView) contentView.findViewById(R.id.hs_address);

        // Runs after the watchers are attached, so its setText calls fire them as well.
        initData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting defers the scroll until after layout, when the scroll view's content has been
        // measured, so the address row starts at its left edge.
        hs_address.post( new Runnable() {

            @Override
            public void run() {
                hs_address.fullScroll(View.FOCUS_LEFT);
            }
        });
    }

    @Override
    public void enableInput() {

        // Every field here describes the server, so in switch-account mode all of them stay
        // disabled.
        if (isSwitchAccount) {
            tv_server_ip.setEnabled(false);
            tv_server_path.setEnabled(false);
            tv_server_alias.setEnabled(false);

            edt_server_ip.setEnabled(false);
            edt_server_port.setEnabled(false);
            edt_server_path.setEnabled(false);
            edt_server_alias.setEnabled(false);
        } else {
            tv_server_ip.setEnabled(true);
            tv_server_path.setEnabled(true);
            tv_server_alias.setEnabled(true);

            edt_server_ip.setEnabled(true);
            edt_server_port.setEnabled(true);
            edt_server_path.setEnabled(true);
            edt_server_alias.setEnabled(true);
        }
    }

    @Override
    public void disableInput() {

        tv_server_ip.setEnabled(false);
        tv_server_path.setEnabled(false);
        tv_server_alias.setEnabled(false);

        edt_server_ip.setEnabled(false);
        edt_server_port.setEnabled(false);
        edt_server_path.setEnabled(false);
        edt_server_alias.setEnabled(false);
    }

    @Override
    public boolean checkArguments() {
        String ip = edt_server_ip.getText().toString();
        String path = edt_server_path.getText().toString();
        String alias = edt_server_alias.getText().toString();
        int port = DEFAULT_PORT;

        // Overwrites the port field with 111 on every check, replacing whatever the user typed.
        edt_server_port.setText(String.valueOf(port));

        if (TextUtils.isEmpty(ip)) {
            Toast.makeText(getActivity(), R.string.add_server_host_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(path)) {
            Toast.makeText(getActivity(), R.string.add_server_path_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (ip.contains("/")) {
            Toast.makeText(getActivity(), R.string.add_server_host_format_error, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(alias)) {
            Toast.makeText(getActivity(), R.string.add_server_alias_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public boolean checkServerNotAdded(AbsRemoteServer server) {
        //check whether server added already
        if (ServerContainer.getInstance().serverExists(server)) {
            Toast.makeText(getActivity(), R.string.add_server_server_exists, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public AbsRemoteServer prepareServer() {

        String host = getServerAddress();
        int type = 1500;
        int port = DEFAULT_PORT;
        String alias = edt_server_alias.getText().toString();
        String user = "";
        String psw = "";
        boolean anonymous = false;

        AbsRemoteServer server = new CommonProtocolServer.Builder(getActivity().getApplicationContext())
                .setHost(host).setAlias(alias).setType(type).setPort(port).setUser(user).setPassword(psw)
                .setAnonymous(anonymous).build();

        return server;
    }

    @Override
    public void setAddressAndProtocol(String address, int protocol) {
        // The protocol argument is ignored; setting the host may also copy it into the alias
        // through MyIPTextWatcher.
        edt_server_ip.setText(address);
    }

    private void initData() {

        if (isSwitchAccount) {
            if (oldServer != null) {
                // The saved host is expected in the host/path form that getServerAddress builds;
                // the text before the first '/' goes to the host field and the rest to the path
                // field.
                String ip = oldServer.getHost();
                int port = oldServer.getPort();
                String alias = oldServer.getAlias();

                edt_server_ip.setText(ip.substring(0, ip.indexOf('/')));
                edt_server_path.setText(ip.substring(ip.indexOf('/') + 1));
                // Set last because the two setText calls above fire the watchers, which can copy
                // the host or host/path into the alias; this line replaces that with the saved
                // alias.
                edt_server_alias.setText(alias);

                tv_server_ip.setEnabled(false);
                tv_server_alias.setEnabled(false);

                edt_server_ip.setEnabled(false);
                edt_server_alias.setEnabled(false);
            }
        }
    }

    protected String getServerAddress() {
        return edt_server_ip.getText().toString() + "/"  + edt_server_path.getText().toString();
    }

    class MyPortTextWatcher implements TextWatcher {
        int MIN = 0;
        int MAX = 65535;
        /**
         * Read when the watcher is built in initView, so the fragment must already be attached;
         * the string takes the minimum and maximum as two string arguments.
         */
        String format = getActivity().getString(R.string.port_beyond_range);

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

            if (!s.toString().isEmpty()) {
                int value;
                try {
                    value = Integer.valueOf(s.toString());
                } catch (NumberFormatException e) {
                    // Text that cannot be parsed, such as a number too large for int, is treated
                    // as MAX + 1 so the branch below clamps it to 65535.
                    value = MAX + 1;
                }

                // For example, "70000" is replaced by "65535" and a toast is shown; "-3" becomes
                // "0". setText re-enters this method with an in-range value, so the clamp stops
                // after one pass.
                if (value < MIN) {
                    edt_server_port.setText(String.valueOf(MIN));
                    Toast.makeText(getActivity(), String.format(format, String.valueOf(MIN), String.valueOf(MAX)), Toast.LENGTH_SHORT).show();
                } else if (value > MAX) {
                    edt_server_port.setText(String.valueOf(MAX));
                    Toast.makeText(getActivity(), String.format(format, String.valueOf(MIN), String.valueOf(MAX)), Toast.LENGTH_SHORT).show();
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    class MyIPTextWatcher implements TextWatcher {
        /**
         * Decided in beforeTextChanged and applied in onTextChanged for the same edit.
         */
        private boolean shouldFollowChange = false;

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

            if (shouldFollowChange == true) {

                edt_server_alias.setText(s);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

            // Compares the fields before the edit. While the alias still equals the host (both
            // empty at start), the alias copies the host. Once the user changes the alias, or the
            // path watcher turns it into host/path, the copying stops.
            if (edt_server_alias.getText().toString().equals(edt_server_ip.getText().toString())) {
                shouldFollowChange = true;
            } else {
                shouldFollowChange = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    class MyPathTextWatcher implements TextWatcher {

        private boolean shouldFollowChange = false;

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

            if (shouldFollowChange == true) {
                edt_server_alias.setText(getServerAddress());
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

            // Following continues when the path was empty before this edit, or when the alias
            // still equals the whole host/path address. For example, with host "h" and path "",
            // typing "d" sets the alias to "h/d"; the next keystroke keeps following because the
            // alias equals "h/d".
            if (!TextUtils.isEmpty(s)
                    && !edt_server_alias.getText().toString().equals(getServerAddress())) {
                shouldFollowChange = false;
            } else {
                shouldFollowChange = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

}
