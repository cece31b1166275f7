/*
 * Collects a server's host, port, alias and account in an Android login fragment, and builds a
 * CommonProtocolServer from them. onCreateView inflates the layout and calls initView. initView
 * binds the views, attaches the port and host watchers and the anonymous toggle listener, then
 * calls initData, which prefills the fields from the inherited oldServer when isSwitchAccount is
 * set. checkArguments validates the form, checkServerNotAdded consults the ServerContainer
 * singleton, and prepareServer builds the server object. The anonymous toggle decides whether the
 * user and password fields are editable and required, both in enableInput and in MyToggleListener.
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
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.widgets.controls.MyToggleButton;

public class FragmentLoginSAMBA extends FragmentLogin {

    private TextView tv_server_ip;
    private TextView tv_server_alias;
    private TextView tv_anonymous;
    private TextView tv_user;
    private TextView tv_password;

    private EditText edt_server_ip;
    private EditText edt_server_port;
    private EditText edt_server_alias;
    private EditText edt_usr;
    private EditText edt_pwd;
    /**
     * Its value selects anonymous login; enableInput, MyToggleListener and checkArguments all
     * branch on it.
     */
    private MyToggleButton tg_anonymous;

    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_login_samba, container, false);

        initView();

        return contentView;
    }

    @Override
    protected void initView() {
        tv_server_ip = (TextView) contentView.findViewById(R.id.tv_server_ip);
        tv_server_alias = (TextView) contentView.findViewById(R.id.tv_server_alias);

        edt_server_ip = (EditText) contentView.findViewById(R.id.edt_server_ip);
        edt_server_ip.addTextChangedListener(new MyIPTextWatcher());

        edt_server_port = (EditText) contentView.findViewById(R.id.edt_server_port);
        edt_server_port.addTextChangedListener(new MyPortTextWatcher());

        tg_anonymous = (MyToggleButton) contentView.findViewById(R.id.tg_anonymous);
        tg_anonymous.setOnToggleListener(new MyToggleListener());

        edt_server_alias = (EditText) contentView.findViewById(R.id.edt_server_alias);
        // Selecting everything on focus lets the user replace an auto-filled alias by typing over
        // it.
        edt_server_alias.setSelectAllOnFocus(true);

        tv_anonymous = (TextView) contentView.findViewById(R.id.tv_anonymous);
        tv_user = (TextView) contentView.findViewById(R.id.tv_user);
        tv_password = (TextView) contentView.findViewById(R.id.tv_password);

        edt_usr = (EditText) contentView.findViewById(R.id.edt_userName);

        edt_pwd = (EditText) contentView.findViewById(R.id.edt_pwd);

        edt_pwd.setTypeface(Typeface.DEFAULT);
        edt_pwd.setTransformationMethod(new PasswordTransformationMethod());

        // Runs after the watchers are attached, so its setText calls fire them as well.
        initData();
    }

    @Override
    public void enableInput() {

        // In switch-account mode only the server fields are locked; the toggle and the credential
        // fields stay usable, so the account can be changed.
        if (isSwitchAccount) {
            tv_server_ip.setEnabled(false);
            tv_server_alias.setEnabled(false);

            edt_server_ip.setEnabled(false);
            edt_server_port.setEnabled(false);
            edt_server_alias.setEnabled(false);
        } else {
            tv_server_ip.setEnabled(true);
            tv_server_alias.setEnabled(true);

            edt_server_ip.setEnabled(true);
            edt_server_port.setEnabled(true);
            edt_server_alias.setEnabled(true);
        }

        tg_anonymous.setEnabled(true);

        // Same field states as MyToggleListener, so calling enableInput matches what the toggle
        // last set.
        if (tg_anonymous.getToggleValue()) {//anonymous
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

    @Override
    public void disableInput() {
        tv_server_ip.setEnabled(false);
        tv_server_alias.setEnabled(false);

        edt_server_ip.setEnabled(false);
        edt_server_port.setEnabled(false);
        edt_server_alias.setEnabled(false);

        edt_usr.setEnabled(false);
        edt_pwd.setEnabled(false);

        tg_anonymous.setEnabled(false);
        tv_user.setEnabled(false);
        tv_password.setEnabled(false);
    }

    @Override
    public boolean checkArguments() {
        String ip = edt_server_ip.getText().toString();
        String alias = edt_server_alias.getText().toString();
        String usr = "";
        String pwd = "";
        boolean anonymous = tg_anonymous.getToggleValue();

        // An empty port is filled with 445 because prepareServer parses this field with
        // Integer.valueOf, which throws on empty text. The port watcher keeps any non-empty text
        // in the range 0–65535.
        String port = edt_server_port.getText().toString();
        if (port.isEmpty()) {
            edt_server_port.setText("445");
        }

        if (TextUtils.isEmpty(ip)) {
            Toast.makeText(getActivity(), R.string.add_server_host_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(alias)) {
            Toast.makeText(getActivity(), R.string.add_server_alias_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        // User and password are read only for a non-anonymous login, and both must be non-empty; a
        // user with a blank password fails here.
        if (anonymous == false) {//非匿名登录
            usr = edt_usr.getText().toString();
            pwd = edt_pwd.getText().toString();

            if (TextUtils.isEmpty(usr) || TextUtils.isEmpty(pwd)) {
                Toast.makeText(getActivity(), R.string.add_server_account_invalid, Toast.LENGTH_SHORT).show();
                return false;
            }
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

        String host = edt_server_ip.getText().toString();
        int type = 1300;
        // Relies on the field holding digits, which checkArguments and the port watcher provide.
        int port = Integer.valueOf(edt_server_port.getText().toString());
        String alias = edt_server_alias.getText().toString();
        // Credentials are passed even when anonymous is set; the anonymous flag goes to the
        // builder separately.
        String user = edt_usr.getText().toString();
        String psw = edt_pwd.getText().toString();
        boolean anonymous = tg_anonymous.getToggleValue();

        AbsRemoteServer server = new CommonProtocolServer.Builder(getActivity().getApplicationContext())
                .setHost(host).setAlias(alias).setType(type).setPort(port).setUser(user).setPassword(psw)
                .setAnonymous(anonymous).build();

        return server;
    }

    @Override
    public void setAddressAndProtocol(String address, int protocol) {
        // The protocol argument is ignored; the port is reset to 445 and the credentials are
        // cleared, and the host may also be copied into the alias by MyIPTextWatcher.
        edt_server_ip.setText(address);
        edt_server_port.setText(String.valueOf(445));
        edt_usr.setText("");
        edt_pwd.setText("");
    }

    private void initData() {

        if (isSwitchAccount) {
            if (oldServer != null) {
                String ip = oldServer.getHost();
                int port = oldServer.getPort();
                String alias = oldServer.getAlias();
                // Only the user name is restored, not the password, so a non-anonymous switch
                // fails checkArguments until the password is typed again.
                boolean anonymous = oldServer.getAccountInfo().isAnonymous();
                String user = oldServer.getAccountInfo().getUser();

                edt_server_ip.setText(ip);
                edt_server_port.setText(String.valueOf(port));
                // Set after the host, so the saved alias replaces whatever MyIPTextWatcher copied
                // in from setting the host.
                edt_server_alias.setText(alias);

                if (anonymous) {
                    tg_anonymous.toggleValue(true);
                } else {
                    tg_anonymous.toggleValue(false);
                    edt_usr.setText(user);
                }

                tv_server_ip.setEnabled(false);
                tv_server_alias.setEnabled(false);

                edt_server_ip.setEnabled(false);
                edt_server_port.setEnabled(false);
                edt_server_alias.setEnabled(false);
            }
        }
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
                    // Unparseable text, including numbers that overflow int, becomes MAX + 1 and
                    // is clamped to 65535 below.
                    value = MAX + 1;
                }

                // For example, "99999" is replaced by "65535" with a toast. The setText call
                // re-enters with an in-range value, so the clamping ends after one pass.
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

            // Compared before the edit: while the alias equals the host (both empty at start),
            // each host edit is copied into the alias. Once the user makes the alias differ, later
            // host edits leave it alone.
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

    class MyToggleListener implements MyToggleButton.onToggleListener {

        @Override
        public void onToggle(MyToggleButton btn, boolean isOn) {

            if (isOn) {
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
}
