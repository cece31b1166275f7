/*
 * Builds and runs the WebDAV login form inside ActivityLogin. onCreateView inflates the layout,
 * then initView binds the widgets and may prefill them from the newest server history entry, and
 * initData then applies values given to the history constructor or read from the inherited
 * oldServer when switching accounts. Callers run checkArguments first, which validates the fields
 * and fills a default port, then prepareServer, which turns the fields into a CommonProtocolServer
 * whose host string comes from getServerAddress. Text watchers keep the alias in step with that
 * address and clamp the port, and the protocol popup rewrites the alias's scheme prefix.
 */
package cn.fentelin.udrive.fragment;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityLogin;
import cn.fentelin.udrive.model.Sever_Detail;
import cn.fentelin.udrive.popup.PopWindowSelector;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.widgets.controls.MyToggleButton;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentLoginWEBDAV extends FragmentLogin implements View.OnClickListener
{
	public EditText edt_usr;//登陆用户名
	public EditText edt_pwd;//登陆密码
	private ActivityLogin activityLogin;
	public MaterialEditText edt_server_port;//端口号
	private SharedPreferences sharedPreferences;
	private String[] protocols; // 协议列表
	public EditText edt_server_ip;//服务器地址
	private EditText edt_server_alias;//服务器别名
	private EditText edt_server_path;//服务器路径
	private MyToggleButton tg_anonymous;//匿名开关
	/**
	 * Set only by the constructors; when true, initData copies the constructor's ip, port, user
	 * and password into the form.
	 */
	private boolean isHistory = false;// 是否为第二次或更多次登陆
	private TextView tv_anonymous;
	private LinearLayout find_sever;
	private View contentView;
	private TextView tv_password;
	private TextView tv_user;
	private TextView tv_server_ip;
	private TextView tv_server_alias;
	private TextView tv_server_path;
	private HorizontalScrollView hs_address;
	/**
	 * Ports that checkArguments fills in when the port field is empty, chosen by the protocol
	 * label; getPort and setAddressAndProtocol use 80 directly instead.
	 */
	static final int DEFAULT_PORT_HTTP = 80;
	static final int DEFAULT_PORT_HTTPS = 443;
	private static final String PROTOCOL_HTTP = "http://";
	private static final String PROTOCOL_HTTPS = "https://";
	private TextView tv_protocol;
	private PopWindowSelector popWindowSelector;

	public FragmentLoginWEBDAV(){
		isHistory = false;
	}
	
	public FragmentLoginWEBDAV(String ip, int port, String user, String pwd){
		isHistory = true;
		this.ip = ip;
		// The port is kept as text so that initData can pass it straight to setText.
		this.port = port + "";
		this.user = user;
		this.password = pwd;
	}

	private String ip, port, user, password;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		contentView = inflater.inflate(R.layout.fragment_login_webdav, container, false);
		activityLogin = (ActivityLogin)getActivity();
		// initView must run before initData, because initData writes into the widgets that
		// initView binds and locks some of them.
		initView();
		initData();
		return contentView;
	}

	@Override
	protected void initView(){
		find_sever = (LinearLayout)contentView.findViewById(R.id.find_sever);
		find_sever.setOnClickListener(this);
		tv_server_ip = (TextView)contentView.findViewById(R.id.tv_server_ip);
		tv_server_alias = (TextView)contentView.findViewById(R.id.tv_server_alias);
		tv_server_path = (TextView)contentView.findViewById(R.id.tv_server_path);

		tv_protocol = (TextView)contentView.findViewById(R.id.tv_protocol);
		tv_protocol.setText(PROTOCOL_HTTP);
		tv_protocol.setOnClickListener(this);

		edt_server_ip = (EditText)contentView.findViewById(R.id.edt_server_ip);
		edt_server_ip.addTextChangedListener(new MyIPTextWatcher());
		edt_server_ip.setFocusable(true);
		edt_server_ip.setFocusableInTouchMode(true);
		edt_server_ip.setCursorVisible(true);
		edt_server_path = (EditText)contentView.findViewById(R.id.edt_server_path);
		edt_server_path.addTextChangedListener(new MyPathTextWatcher());
		edt_server_port = (MaterialEditText)contentView.findViewById(R.id.edt_server_port);
		edt_server_port.addTextChangedListener(new MyPortTextWatcher());
		edt_server_port.setFocusable(true);
		edt_server_port.setFocusableInTouchMode(true);
		edt_server_port.setCursorVisible(true);
		tg_anonymous = (MyToggleButton)contentView.findViewById(R.id.tg_anonymous);
		tg_anonymous.setOnToggleListener(new MyToggleListener());

		edt_server_alias = (EditText)contentView.findViewById(R.id.edt_server_alias);
        edt_server_alias.setSelectAllOnFocus(true);
        tv_anonymous = (TextView)contentView.findViewById(R.id.tv_anonymous);
		tv_user = (TextView)contentView.findViewById(R.id.tv_user);
		tv_password = (TextView)contentView.findViewById(R.id.tv_password);
		edt_usr = (EditText)contentView.findViewById(R.id.edt_userName);
		edt_usr.setFocusable(true);
		edt_usr.setFocusableInTouchMode(true);
		edt_usr.setCursorVisible(true);

		edt_pwd = (EditText)contentView.findViewById(R.id.edt_pwd);
		edt_pwd.setTypeface(Typeface.DEFAULT);
		edt_pwd.setTransformationMethod(new PasswordTransformationMethod());
		edt_pwd.setFocusable(true);
		edt_pwd.setFocusableInTouchMode(true);
		edt_pwd.setCursorVisible(true);
		protocols = getResources().getStringArray(R.array.network_protocol);
		popWindowSelector = new PopWindowSelector(getActivity(), Arrays.asList(protocols), tv_protocol, new MyProtocolSelectListener());
		// Must be assigned before edt_server_ip.setText below, because the IP watcher calls
		// getServerAddress, which reads this preference file.
		sharedPreferences = getActivity().getSharedPreferences("login_checkbox", Context.MODE_PRIVATE);
		boolean iscb = sharedPreferences.getBoolean("remember_ip_account", true);
		// Prefills only when the remember flag is on (it defaults to true) and the history is
		// non-empty, and then only from element 0.
		if(iscb && ServerContainer.getInstance().getServerHistory().size()>0){
			AbsRemoteServer last = (AbsRemoteServer) ServerContainer.getInstance().getServerHistory().get(0);
			Sever_Detail sever_Detail = new Sever_Detail(last);
			edt_server_port.setText(String.valueOf(sever_Detail.getPORT()));
			String fHost = sever_Detail.getHOST();
			// Any host containing "https" loses its first 8 characters and its last 7; any other
			// host loses its first 7 and its last 7.
			if(fHost.contains("https")){
				fHost = fHost.substring(8, fHost.length() - 7);
			}else{
				fHost = fHost.substring(7, fHost.length() - 7);
			}
			edt_server_ip.setText(fHost);
			edt_usr.setText(sever_Detail.getUSER());			
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * 连接失败，调用此方法，开启输入功能
	 */
	@Override
	public void enableInput()
	{
		edt_usr.setEnabled(true);
		edt_pwd.setEnabled(true);
	}

	/**
	 * 连接服务器，调用此方法，关闭输入功能
	 */
	@Override
	public void disableInput()
	{
		edt_usr.setEnabled(false);
		edt_pwd.setEnabled(false);
	}

	/**
	 * 检查输入框信息是否完整
	 * ip，用户名，密码，别名为空则会提示
	 * @return boolean
	 */
	@Override
	public boolean checkArguments()
	{
		String serverIp = edt_server_ip.getText().toString();
		String serverPath = edt_server_path.getText().toString();
		String serverAlias = edt_server_alias.getText().toString();
		String name = edt_usr.getText().toString();
		String pwd = edt_pwd.getText().toString();
		// The anonymous state comes from the activity's checkbox, not from tg_anonymous.
		boolean isAnonymous = activityLogin.anonymous_check.isChecked();

		if ((edt_server_port.getText().toString()).isEmpty()){
			if (PROTOCOL_HTTPS.equals(tv_protocol.getText().toString())){
				edt_server_port.setText(String.valueOf(DEFAULT_PORT_HTTPS));
			} else {
				edt_server_port.setText(String.valueOf(DEFAULT_PORT_HTTP));
			}
		}

		// An empty path fails with the same message as an empty host.
		if (TextUtils.isEmpty(serverIp) || TextUtils.isEmpty(serverPath)){
			Toast.makeText(getActivity(), R.string.add_server_host_empty, Toast.LENGTH_SHORT).show();
			return false;
		}

		if (TextUtils.isEmpty(serverAlias)){
			Toast.makeText(getActivity(), R.string.add_server_alias_empty, Toast.LENGTH_SHORT).show();
			return false;
		}

		// User name and password are required only when not anonymous; an anonymous login passes
		// with both empty.
		if (!isAnonymous && (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd))){
			Toast.makeText(getActivity(), R.string.add_server_account_invalid, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public AbsRemoteServer prepareServer()
	{
		String host = getServerAddress();
		// Relies on checkArguments having filled the port; an empty or non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		int port = Integer.valueOf(edt_server_port.getText().toString());
		String alias = edt_server_alias.getText().toString();
		String user = edt_usr.getText().toString();
		String pwd = edt_pwd.getText().toString();
		boolean isAnonymous = activityLogin.anonymous_check.isChecked();

		// The host passed here already holds the scheme and the path, as built by
		// getServerAddress.
		CommonProtocolServer protocolServer = new CommonProtocolServer.Builder(
			getActivity().getApplicationContext()).setHost(host).setAlias(alias).setType
			(1400).setPort(port).setUser(user).setPassword(pwd)
			.setAnonymous(isAnonymous).build();

		return protocolServer;
	}

	/**
	 * 初始化时调用
	 */
	
	private  void  initData()
	{
		//判断是否是已经登陆过通过另一个fragment登陆成功的
		if (isHistory){
			edt_server_ip.setText(ip);
			edt_server_port.setText(port);
			edt_usr.setText(user);
			edt_pwd.setText(password);
		}
		// When switching accounts, the stored host is split back into the protocol label, host
		// field and path field.
		if(isSwitchAccount && oldServer != null ){
			String address = oldServer.getHost();
			int port = oldServer.getPort();
			String alias = oldServer.getAlias();
			boolean isAnonymous = oldServer.getAccountInfo().isAnonymous();
			String user = oldServer.getAccountInfo().getUser();
			if(address.startsWith(PROTOCOL_HTTP)){ //http://
				tv_protocol.setText(PROTOCOL_HTTP);
				address = address.replaceFirst(PROTOCOL_HTTP, "");
				int position = address.indexOf("/"); //10.0.0.1/webdav

				// The host is the text before the first "/", and the path keeps that leading
				// slash.
				String ip = address.substring(0, position);
				String path = address.substring(position, address.length());
				edt_server_ip.setText(ip);
				edt_server_path.setText(path);

			}else if(address.startsWith(PROTOCOL_HTTPS)){ //https://
				tv_protocol.setText(PROTOCOL_HTTPS);
				address = address.replaceFirst(PROTOCOL_HTTPS, "");
				int position = address.indexOf("/"); //10.0.0.1/webdav

				String ip = address.substring(0, position);
				String path = address.substring(position, address.length());
				edt_server_ip.setText(ip);
				edt_server_path.setText(path);
			}else{
				// A host with no known scheme falls back to the http label and is split at its
				// first "/" unchanged.
				tv_protocol.setText(PROTOCOL_HTTP);
				address = address.replaceFirst(PROTOCOL_HTTP, "");
				int position = address.indexOf("/"); //10.0.0.1/webdav

				String ip = address.substring(0, position);
				String path = address.substring(position, address.length());
				edt_server_ip.setText(ip);
				edt_server_path.setText(path);
				
			}
			edt_server_port.setText(String.valueOf(port));
			edt_server_alias.setText(alias);
			// The user name is restored only for non-anonymous accounts; the password is never
			// restored.
			if(isAnonymous){ //匿名
				tg_anonymous.toggleValue(true);
			}else{
				tg_anonymous.toggleValue(false);
				edt_usr.setText(user);
			}
			
			// The server identity fields are locked, so only the account fields stay editable in
			// this mode.
			tv_server_ip.setEnabled(false);
			tv_server_alias.setEnabled(false);
			edt_server_ip.setEnabled(false);
			edt_server_path.setEnabled(false);
			edt_server_port.setEnabled(false);
			edt_server_alias.setEnabled(false);
		}
	}

	@Override
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.find_sever:
			discoverServer();
			break;
		case R.id.tv_protocol:
			popWindowSelector.show();
			break;
		}
	}
	
	private void discoverServer(){
		((ActivityLogin)getActivity()).discoverServer();
	}
	
	/**
	 * 获取服务器地址
	 * @return String
	 */
	public String getServerAddress()
	{
		String host = edt_server_ip.getText().toString();
		String httpHead = "https://";
		if(host.contains("https://")||host.contains("http://")){
			httpHead="";
			if (host.contains("https://")){
				Contracts.HEAD = PROTOCOL_HTTPS;
			} else {
				Contracts.HEAD = PROTOCOL_HTTP;
			}
		} else if(!sharedPreferences.getBoolean("https_check", false)){
			httpHead = "http://";
		}
		String lastTwoTmp = "";
		// 短地址或末尾两个字符不含"/"，且路径不以"/"开头时补上分隔符
		if ((host.length() <= 10 || !host.substring(host.length()-2).contains("/")) && !edt_server_path.getText().toString().startsWith("/")) {
			lastTwoTmp = "/";
		}
		String path = edt_server_path.getText().toString();

		// IPs and dotted names produce the same string; only a host without a dot gets the fixed
		// domain suffix appended before the path.
		if(matcheip(host)){ //IP
			return httpHead + host + lastTwoTmp +path;
		}
		if(host.contains(".")){ //域名
			return httpHead + host + lastTwoTmp + path;
		} else { //非域名
			return httpHead + host +".myunas.com"+lastTwoTmp+path;
		}
	}
	
	/**
	 * 获取host
	 * @return String
	 */
	public String getHostIp()
	{
		return edt_server_ip != null ? edt_server_ip.getText().toString() : "";
	}
	
	/**
	 * 判断是否为正确的ip：0-255.0-255.0-255.0-255
	 * @param l
	 * @return Boolean
	 */
	protected Boolean matcheip(String l)
	{
        return Pattern
                .compile(
                        "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\.(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\.(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\.(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)")
                .matcher(l).matches();
	}
	
	/**
	 * 判断是否含有中文，仅适合中国汉字，不包括标点
	 * @return Boolean
	 */
	protected Boolean matchid(String[] l)
	{
		String regex = "[\\u4E00-\\u9FA5]";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher("");
		
		System.out.println(m.matches());
		
		return m.matches();
	}

	@Override
	/**
	 * 本列表无需做处理，因为此显示非最后一次选择服务器
	 */
	public void setAddressAndProtocol(String address, int port)
	{
		// The port argument is ignored: the port is always reset to 80, and both credential fields
		// are cleared.
		edt_server_ip.setText(address);
		edt_server_port.setText(String.valueOf(DEFAULT_PORT_HTTP));
		edt_usr.setText("");
		edt_pwd.setText("");
	}
	
	/**
	 * 获取端口
	 * @return String
	 */
	public String getPort()
	{
		// Returns "80" for an empty field and "" before the view is bound.
		return edt_server_port != null ? (edt_server_port.getText().toString().isEmpty() ? "80" : edt_server_port.getText().toString()) : "";
	}
	
	/**
	 * 检验服务器是否被添加，webdav协议不需要判断
	 * @return Boolean
	 */
	@Override
	public boolean checkServerNotAdded(AbsRemoteServer server){
		// Always reports the server as not yet added, so no duplicate check takes place for this
		// form.
		return true;
	}

	/**
	 * Keeps the alias equal to getServerAddress while the alias still follows the address, and
	 * stops once the user has edited the alias.
	 */
	class MyIPTextWatcher implements TextWatcher {

		private boolean shouldFollowChange = false;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			// Runs against the old text: if the IP was empty, or the alias still equals the
			// address built from the old text, the alias is updated once the change is applied.
			if (!TextUtils.isEmpty(s) && !edt_server_alias.getText().toString().equals(getServerAddress()) ) {
				shouldFollowChange = false;
			} else{
				shouldFollowChange = true;
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (shouldFollowChange) {
				edt_server_alias.setText(getServerAddress());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * Same follow rule as the IP watcher, so changing the path also updates an alias that still
	 * matches the address.
	 */
	class MyPathTextWatcher implements TextWatcher {

		private boolean shouldFollowChange = false;
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			if (!TextUtils.isEmpty(s) && !edt_server_alias.getText().toString().equals(getServerAddress())) {
				shouldFollowChange = false;
			} else{
				shouldFollowChange = true;
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (shouldFollowChange) {
				edt_server_alias.setText(getServerAddress());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	class MyPortTextWatcher implements TextWatcher {

		/**
		 * Valid range 0–65535; format is read when the watcher is built, which in initView happens
		 * while the activity is attached.
		 */
		int MIN = 0, MAX = 0xFFFF;
		String format = getActivity().getString(R.string.port_beyond_range);
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count){
			if(!(s.toString()).isEmpty()) {
				int value;
				try {
					// Text too long for an int throws, and it is treated as MAX + 1 so that it is
					// clamped; for example "99999999999" becomes 65535.
					value = Integer.valueOf(s.toString());
				} catch (NumberFormatException e) {
					value = MAX + 1;
				}
				// The setText here fires this watcher again with an in-range value, so the clamp
				// runs only once; for example "70000" becomes "65535" with one toast, and "-5"
				// becomes "0".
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
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * 匿名开关监听
	 */
	class MyToggleListener implements MyToggleButton.onToggleListener {
		//匿名中的EditText和TextView不能被点击
		@Override
		public void onToggle(MyToggleButton toggleButton, boolean isAnonymous) {
			// Changes only which widgets are enabled; checkArguments and prepareServer read the
			// anonymous state from the activity's checkbox.
			if (isAnonymous) {
				tv_anonymous.setEnabled(true);
				edt_usr.setEnabled(false);
				edt_pwd.setEnabled(false);
			} else {
				tv_anonymous.setEnabled(false);
				edt_usr.setEnabled(true);
				edt_pwd.setEnabled(true);
			}
		}
	}

	/**
	 * 协议弹出框监听
	 * 点击本类的某条列表框后，会显示在TextView中
	 */
	class MyProtocolSelectListener implements PopWindowSelector.popSelectorListener {
		@Override
		public void onSelected(int position) {
			String serverAlias = edt_server_alias.getText().toString();
			switch (position) {
				case 0:
					tv_protocol.setText(PROTOCOL_HTTP);
					if (serverAlias.startsWith(PROTOCOL_HTTPS))
						edt_server_alias.setText(serverAlias.replaceFirst(PROTOCOL_HTTPS, PROTOCOL_HTTP));
					break;
				case 1:
					tv_protocol.setText(PROTOCOL_HTTPS);
					if (serverAlias.startsWith(PROTOCOL_HTTP))
						edt_server_alias.setText(serverAlias.replaceFirst(PROTOCOL_HTTP, PROTOCOL_HTTPS));
					break;
				default:
					tv_protocol.setText(PROTOCOL_HTTP);
					break;
			}
		}
	}

}
