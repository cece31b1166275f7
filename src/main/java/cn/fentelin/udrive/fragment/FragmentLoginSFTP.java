/*
 * A form screen that collects a host, port, display alias and account for a server of protocol
 * type 1200, then turns the entries into a server object. onCreateView inflates the layout and
 * calls initView, which wires the widgets and then initData, which, when switching accounts on an
 * existing server, pre-fills and locks the host, port and alias fields. The host calling it is
 * expected to run checkArguments before prepareServer, because checkArguments writes port 22 into
 * an empty port field and prepareServer parses that field as an integer. Watchers keep the port
 * within 0–65535 and let the alias track the host.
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

public class FragmentLoginSFTP extends FragmentLogin {

	/**
	 * Used when the port field is left empty and whenever setAddressAndProtocol resets the form.
	 */
	private static final int DEFAULT_SFTP_PORT = 22;

	/**
	 * Root of the inflated layout; every findViewById in initView runs on it, so it must be
	 * assigned before initView is called.
	 */
	private View contentView;
	private TextView tv_server_ip;
	private EditText edt_server_ip;
	private TextView tv_server_alias;
	private EditText edt_server_port;
	private EditText edt_server_alias;
	private MyToggleButton tg_anonymous;
	private TextView tv_user;
	private EditText edt_usr;
	private TextView tv_password;
	private EditText edt_pwd;
	private TextView tv_anonymous;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_login_sftp, container, false);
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
		edt_server_alias.setSelectAllOnFocus(true);
		tv_anonymous = (TextView) contentView.findViewById(R.id.tv_anonymous);
		tv_user = (TextView) contentView.findViewById(R.id.tv_user);
		tv_password = (TextView) contentView.findViewById(R.id.tv_password);
		edt_usr = (EditText) contentView.findViewById(R.id.edt_userName);
		edt_pwd = (EditText) contentView.findViewById(R.id.edt_pwd);
		// Sets the default typeface and then masks the typed characters, so the password field
		// looks like the other fields.
		edt_pwd.setTypeface(Typeface.DEFAULT);
		edt_pwd.setTransformationMethod(new PasswordTransformationMethod());
		initData();
	}

	@Override
	public void enableInput() {
		// In account-switch mode, host, port and alias stay locked so that only the credentials of
		// the existing server can change.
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
		// The anonymous toggle decides which group is editable, the same split that
		// MyToggleListener applies when the toggle changes.
		if (tg_anonymous.getToggleValue()) {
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
		String serverName = edt_server_alias.getText().toString();
		String user = edt_usr.getText().toString();
		String password = edt_pwd.getText().toString();// 密码可以是任意字符
		boolean isAnonymousVisitor = tg_anonymous.getToggleValue();
		// Fills an empty port before the checks run, so a form rejected for another reason still
		// shows 22 afterwards.
		if (edt_server_port.getText().toString().isEmpty()) {
			edt_server_port.setText(String.valueOf(DEFAULT_SFTP_PORT));
		}
		
		if (TextUtils.isEmpty(ip)) {
			Toast.makeText(getActivity(), R.string.add_server_host_empty, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (TextUtils.isEmpty(serverName)) {
			Toast.makeText(getActivity(), R.string.add_server_alias_empty, Toast.LENGTH_SHORT).show();
			return false;
		}
		// Credentials are required only for non-anonymous access, and then both user and password
		// must be non-empty.
		if (!isAnonymousVisitor && (TextUtils.isEmpty(user) || TextUtils.isEmpty(password))) {
			Toast.makeText(getActivity(), R.string.add_server_account_invalid, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	@Override
	public boolean checkServerNotAdded(AbsRemoteServer server) {
		// Returns false and shows a toast when the container already holds an equal server, and
		// true otherwise.
		if (ServerContainer.getInstance().serverExists(server)) {
			Toast.makeText(getActivity(), R.string.add_server_server_exists, Toast.LENGTH_SHORT).show();

			return false;
		}
		return true;
	}

	@Override
	public AbsRemoteServer prepareServer() {
		String ip = edt_server_ip.getText().toString();
		// Throws on an empty or non-numeric field; the port watcher keeps numeric text in range,
		// and checkArguments fills an empty field.
		int port = Integer.valueOf(edt_server_port.getText().toString());
		String serverName = edt_server_alias.getText().toString();// 用来显示的name
		String user = edt_usr.getText().toString();
		String password = edt_pwd.getText().toString();
		boolean isAnonymousVisitor = tg_anonymous.getToggleValue();

		// 1200 is the SFTP protocol type
		return new CommonProtocolServer.Builder(getActivity().getApplicationContext()).setHost(ip)
				.setAlias(serverName).setType(1200).setPort(port).setUser(user).setPassword(password)
				.setAnonymous(isAnonymousVisitor).build();
	}

	private void initData() {
		if (isSwitchAccount && oldServer != null) {
			String ip = oldServer.getHost();
			int port = oldServer.getPort();
			String alias = oldServer.getAlias();
			boolean isAnonymousVisitor = oldServer.getAccountInfo().isAnonymous();
			String user = oldServer.getAccountInfo().getUser();
			edt_server_ip.setText(ip);
			edt_server_port.setText(String.valueOf(port));
			// The alias is set after the host on purpose: setting the host fires MyIPTextWatcher,
			// which copies the host into the still-empty alias, and this line then overwrites it
			// with the stored alias.
			edt_server_alias.setText(alias);
			if (isAnonymousVisitor) {
				tg_anonymous.toggleValue(true);
			} else {
				tg_anonymous.toggleValue(false);
				// Only the user name is restored; the password stays empty, so a non-anonymous
				// switch fails checkArguments until it is typed again.
				edt_usr.setText(user);
			}
			tv_server_ip.setEnabled(false);
			tv_server_alias.setEnabled(false);
			edt_server_ip.setEnabled(false);
			edt_server_port.setEnabled(false);
			edt_server_alias.setEnabled(false);

		}

	}

	@Override
	public void setAddressAndProtocol(String ip, int protocol) {
		edt_server_ip.setText(ip);
		// Whatever protocol is passed, the port goes back to 22 and the credentials are cleared;
		// setting the host can also update the alias through MyIPTextWatcher.
		edt_server_port.setText(String.valueOf(DEFAULT_SFTP_PORT));
		edt_usr.setText("");
		edt_pwd.setText("");
	}

	class MyPortTextWatcher implements TextWatcher {
		int MIN = 0;
		int MAX = 65535;

		/**
		 * Read when the watcher is constructed in initView, so the fragment must already be
		 * attached to an activity.
		 */
		String format = getActivity().getString(R.string.port_beyond_range);

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!s.toString().isEmpty()) {
				int port;
				try {
					// Text that is not a valid int, for example "99999999999", which overflows, is
					// treated as MAX + 1 and clamped to 65535.
					port = Integer.valueOf(s.toString());
				} catch (NumberFormatException e) {
					port = MAX + 1;
				}
				if (port < MIN) {
					// setText here fires this watcher again, but the clamped text is in range, so
					// the second pass changes nothing. Example: typing "70000" gives 70000 >
					// 65535, so the field becomes "65535" and the range toast appears.
					edt_server_port.setText(String.valueOf(MIN));
					Toast.makeText(getActivity(), String.format(format, String.valueOf(MIN), String.valueOf(MAX)),
							Toast.LENGTH_SHORT).show();
				} else if (port > MAX) {
					edt_server_port.setText(String.valueOf(MAX));
					Toast.makeText(getActivity(), String.format(format, String.valueOf(MIN), String.valueOf(MAX)),
							Toast.LENGTH_SHORT).show();
				}
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	class MyIPTextWatcher implements TextWatcher {

		/**
		 * Set in beforeTextChanged and read in onTextChanged within the same edit.
		 */
		private boolean shouldFollowChange = false;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (shouldFollowChange) {
				// Example: host "10.0" with alias "10.0", then typing "1" makes the alias "10.01";
				// with alias "home" the equality fails and the alias is left alone.
				edt_server_alias.setText(s);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// the alias follows the address only while the user has not changed it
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
		public void onToggle(MyToggleButton toggleButton, boolean on) {
			// Anonymous on disables the user and password fields and their labels; off enables
			// them again.
			if (on) {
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
