/*
 * Builds the FTP form of the login screen: it reads and checks the host, port, alias, security
 * protocol and account fields, then turns them into a CommonProtocolServer. When isSwitchAccount
 * is set, initData fills the form from oldServer and locks the connection fields, so only the
 * account part can change. Listeners keep the form consistent: the alias follows the IP while the
 * two match, the port is clamped to 0–65535, and the anonymous toggle switches the user and
 * password fields off or on. prepareServer parses the port text directly, so it depends on
 * checkArguments having filled an empty port first.
 */
package cn.fentelin.udrive.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.controls.DropSelectorSecurityProtocol;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.widgets.controls.MyToggleButton;

public class FragmentLoginFTP extends FragmentLogin {
    private View contentView;

    private TextView tv_server_ip, tv_server_alias, tv_secure_protocol, tv_anonymous, tv_user, tv_password;
    private EditText edt_server_ip, edt_server_port, edt_server_alias, edt_usr, edt_pwd;
    private MyToggleButton tg_anonymous;
    private DropSelectorSecurityProtocol ds_security_protocol;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in contentView because initView and everything it calls look
        // up their widgets through it.
        contentView = inflater.inflate(R.layout.fragment_login_ftp, container, false);
        initView();
        return contentView;
    }

    @Override
    protected void initView() {
        tv_server_ip = contentView.findViewById(R.id.tv_server_ip);
        tv_server_alias = contentView.findViewById(R.id.tv_server_alias);
        tv_secure_protocol = contentView.findViewById(R.id.tv_secure_protocol);

        edt_server_ip = contentView.findViewById(R.id.edt_server_ip);
        edt_server_ip.addTextChangedListener(new MyIPTextWatcher());

        edt_server_port = contentView.findViewById(R.id.edt_server_port);
        edt_server_port.addTextChangedListener(new MyPortTextWatcher());

        tg_anonymous = contentView.findViewById(R.id.tg_anonymous);
        tg_anonymous.setOnToggleListener(new MyToggleListener());

        edt_server_alias = contentView.findViewById(R.id.edt_server_alias);
        edt_server_alias.setSelectAllOnFocus(true);
        ds_security_protocol = contentView.findViewById(R.id.ds_security_protocol);
        ds_security_protocol.setSelectedIndex(0);

        tv_anonymous = contentView.findViewById(R.id.tv_anonymous);
        tv_user = contentView.findViewById(R.id.tv_user);
        tv_password = contentView.findViewById(R.id.tv_password);
        edt_usr = contentView.findViewById(R.id.edt_userName);

        edt_pwd = contentView.findViewById(R.id.edt_pwd);
        // The typeface is reset to the default so the field keeps the normal font while the
        // transformation masks the typed characters.
        edt_pwd.setTypeface(Typeface.DEFAULT);
        edt_pwd.setTransformationMethod(new PasswordTransformationMethod());

        // initData runs only after every widget is bound, since it writes into them.
        initData();
    }

    @Override
    public void enableInput() {
        // In switch-account mode the connection fields stay locked even when input is re-enabled.
        // Only the toggle and the account fields become usable again.
        if (isSwitchAccount) {
            tv_server_ip.setEnabled(false);
            tv_server_alias.setEnabled(false);
            tv_secure_protocol.setEnabled(false);

            edt_server_ip.setEnabled(false);
            edt_server_port.setEnabled(false);
            edt_server_alias.setEnabled(false);
            ds_security_protocol.setEnabled(false);
        } else {
            tv_server_ip.setEnabled(true);
            tv_server_alias.setEnabled(true);
            tv_secure_protocol.setEnabled(true);

            edt_server_ip.setEnabled(true);
            edt_server_port.setEnabled(true);
            edt_server_alias.setEnabled(true);
            ds_security_protocol.setEnabled(true);
        }

        tg_anonymous.setEnabled(true);
        // These states mirror MyToggleListener, so re-enabling input restores the same fields the
        // toggle would.
        if (tg_anonymous.getToggleValue()) {
            tv_anonymous.setEnabled(true);
            edt_usr.setEnabled(false);
            edt_pwd.setEnabled(false);
            tv_user.setEnabled(false);
            tv_password.setEnabled(false);
        } else {
            tv_anonymous.setEnabled(false);
            edt_usr.setEnabled(true);
            edt_pwd.setEnabled(true);
            tv_user.setEnabled(true);
            tv_password.setEnabled(true);
        }
    }

    @Override
    public void disableInput() {
        tv_server_ip.setEnabled(false);
        edt_server_ip.setEnabled(false);
        edt_server_port.setEnabled(false);
        tv_server_alias.setEnabled(false);
        edt_server_alias.setEnabled(false);
        tv_secure_protocol.setEnabled(false);
        ds_security_protocol.setEnabled(false);
        tv_anonymous.setEnabled(false);
        tg_anonymous.setEnabled(false);
        tv_user.setEnabled(false);
        edt_usr.setEnabled(false);
        tv_password.setEnabled(false);
        edt_pwd.setEnabled(false);
    }

    @Override
    public boolean checkArguments() {
        /** Get arguments */
        String ip = edt_server_ip.getText().toString();
        String alias = edt_server_alias.getText().toString();
        String usr = edt_usr.getText().toString();
        String pwd = edt_pwd.getText().toString();
        boolean anonymous = tg_anonymous.getToggleValue();

        // Check Port
        if (TextUtils.isEmpty(edt_server_port.getText().toString())) {
            // An empty port is written back as 21 before any other check, so it stays in the field
            // even when a later check fails. The value is in range, so MyPortTextWatcher does not
            // change it.
            edt_server_port.setText("21");
        }

        // Check IP
        if (TextUtils.isEmpty(ip)) {
            Toast.makeText(getActivity(), R.string.add_server_host_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Check Alias
        if (TextUtils.isEmpty(alias)) {
            Toast.makeText(getActivity(), R.string.add_server_alias_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Check account
        if (!anonymous && (TextUtils.isEmpty(usr) || TextUtils.isEmpty(pwd))) {
            Toast.makeText(getActivity(), R.string.add_server_account_invalid, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public boolean checkServerNotAdded(AbsRemoteServer server) {
        ServerContainer serverContainer = ServerContainer.getInstance();
        // Duplicate detection is left to ServerContainer.serverExists. A match shows a toast and
        // blocks the add.
        if (serverContainer.serverExists(server)) {
            Toast.makeText(getActivity(), R.string.add_server_server_exists, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public CommonProtocolServer prepareServer() {
        String ip = edt_server_ip.getText().toString();
        // Integer.valueOf throws on empty text. MyPortTextWatcher keeps typed values numeric and
        // within 0–65535, and checkArguments fills an empty port.
        int port = Integer.valueOf(edt_server_port.getText().toString());
        String alias = edt_server_alias.getText().toString();
        // Protocol types by selector index: 0 -> 1100, 1 -> 1101, 2 -> 1102
        int protocolType = 1100;
        switch (ds_security_protocol.getSelectedIndex()) {
            case 1:
                protocolType = 1101;
                break;
            case 2:
                protocolType = 1102;
                break;
        }
        String usr = edt_usr.getText().toString();
        String pwd = edt_pwd.getText().toString();
        boolean isAnonymous = tg_anonymous.getToggleValue();

        // The application context is used, so the built server does not hold a reference to this
        // fragment's activity.
        return new CommonProtocolServer.Builder(getActivity().getApplicationContext())
                .setHost(ip)
                .setAlias(alias)
                .setType(protocolType)
                .setPort(port)
                .setUser(usr)
                .setPassword(pwd)
                .setAnonymous(isAnonymous)
                .build();
    }

    class MyToggleListener implements MyToggleButton.onToggleListener {

        @Override
        public void onToggle(MyToggleButton toggleButton, boolean isOpen) {
            if (isOpen) {
                tv_anonymous.setEnabled(true);
                tv_user.setEnabled(false);
                tv_password.setEnabled(false);
                edt_usr.setEnabled(false);
                edt_pwd.setEnabled(false);
            } else {
                tv_anonymous.setEnabled(false);
                tv_user.setEnabled(true);
                tv_password.setEnabled(true);
                edt_usr.setEnabled(true);
                edt_pwd.setEnabled(true);
            }
        }
    }

    class MyIPTextWatcher implements TextWatcher {
        /**
         * Set before each edit of the IP field and read during it, so the alias copies the IP only
         * while the two were equal just before the change.
         */
        private boolean shouldFollowChange = false;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (shouldFollowChange) {
                edt_server_alias.setText(s);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // For example, if both fields hold "192.168.1" and "0" is typed, the alias becomes
            // "192.168.10". Once the alias is edited to "home", they differ and it stops
            // following. Two empty fields also count as equal.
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

    class MyPortTextWatcher implements TextWatcher {
        int MIN = 0, MAX = 65535;
        /**
         * The message format is loaded when the watcher is constructed in initView, so the
         * fragment must already be attached to an activity.
         */
        String format = getActivity().getString(R.string.port_beyond_range);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().isEmpty()) {
                return;
            }
            int port;
            try {
                port = Integer.valueOf(s.toString());
            } catch (NumberFormatException e) {
                // Text that fails to parse, such as "99999999999" beyond int range or a lone "-",
                // is treated as above MAX, so the field is reset to 65535.
                port = MAX + 1;
            }
            // setText here re-enters this watcher with an in-range value, which passes both
            // checks, so the correction does not loop. For example, "70000" becomes 65535 with a
            // toast.
            if (port < MIN) {
                edt_server_port.setText(String.valueOf(MIN));
                Toast.makeText(getActivity(), String.format(format, String.valueOf(MIN), String.valueOf(MAX)), Toast.LENGTH_SHORT).show();
            } else if (port > MAX) {
                edt_server_port.setText(String.valueOf(MAX));
                Toast.makeText(getActivity(), String.format(format, String.valueOf(MIN), String.valueOf(MAX)), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    private void initData() {
        if (isSwitchAccount) {
            // With no oldServer, the form is left blank and editable.
            if (null == oldServer) {
                return;
            }

            String ip = oldServer.getHost();
            int port = oldServer.getPort();
            String alias = oldServer.getAlias();
            int protocolType = oldServer.getProtocol().getType();
            boolean isAnonymous = oldServer.getAccountInfo().isAnonymous();
            String usr = oldServer.getAccountInfo().getUser();

            edt_server_ip.setText(ip);
            edt_server_port.setText(String.valueOf(port));
            edt_server_alias.setText(alias);

            // Only the user name is restored. The password field stays empty for the user to fill
            // in again.
            if (isAnonymous) {
                tg_anonymous.toggleValue(true);
            } else {
                /** Not equals anonymous */
                tg_anonymous.toggleValue(false);
                edt_usr.setText(usr);
            }

            tv_server_ip.setEnabled(false);
            tv_server_alias.setEnabled(false);
            tv_secure_protocol.setEnabled(false);

            edt_server_ip.setEnabled(false);
            edt_server_port.setEnabled(false);
            edt_server_alias.setEnabled(false);

            // Maps the stored protocol type back to a selector index, the inverse of
            // prepareServer. Unknown types fall through the default case to index 0.
            int selectIndex = 0;
            switch (protocolType) {
                default:
                case 1100:
                    break;
                case 1101:
                    selectIndex = 1;
                    break;
                case 1102:
                    selectIndex = 2;
                    break;
            }
            ds_security_protocol.setSelectedIndex(selectIndex);
            ds_security_protocol.setEnabled(false);
        }
    }

    @Override
    public void setAddressAndProtocol(String server, int protocolType) {
        // Setting the IP fires MyIPTextWatcher, so the alias follows it if the two fields matched
        // before.
        edt_server_ip.setText(server);
        // Protocol type 1102 uses port 990, everything else port 21
        edt_server_port.setText(protocolType == 1102 ? "990" : "21");
        // Selects index 2 for 1102, 1 for 1101 and 0 for any other type, matching the index
        // mapping used in prepareServer.
        ds_security_protocol.setSelectedIndex(protocolType == 1102 ? 2 : (protocolType == 1101 ? 1 : 0));

        // Account fields are cleared so no credentials from a previous address carry over to the
        // new one.
        edt_usr.setText("");
        edt_pwd.setText("");
    }
}
