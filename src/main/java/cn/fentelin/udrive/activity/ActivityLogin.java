/*
 * Runs a login screen that turns the typed server address, port, path, alias and credentials into
 * a remote server and checks what it can reach on a background thread before opening the main
 * screen. login() reduces the typed host into Contracts.BASIC_URL and Contracts.PORT and gets a
 * server from getServerEntity. checkIsNew then posts MSG_LOGIN_NEW, whose handler starts LoginNew.
 * That worker sorts root entries into mFileList by permission and posts a result code back to
 * handleMessageInfo. The isLogin flag is set in login() and cleared by each result case or by
 * Back, so results that arrive later are dropped; server, server_anonymous and mFileList are
 * shared between the UI and the worker.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.model.Sever_Detail;
import cn.fentelin.udrive.popup.PopWindowSelector;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.CancelableThread;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.FolderAuthorizedList;
import cn.fentelin.udrive.util.ScreenUtil;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.SoftKeyboardUtil;
import cn.fentelin.udrive.util.ToastUtils;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.widgets.controls.MyToggleButton;

import com.githang.statusbar.StatusBarCompat;
import com.owncloud.android.lib.common.utils.SharedPreferencesUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityLogin extends BaseFragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "ActivityLogin";
    /**
     * Request code passed by discoverServer and matched again in onActivityResult.
     */
    public static final int REQUEST_DISCOVER = 0x8392;
    public static final int RESULT_LOGIN = 124;
    private static final String PROTOCOL_HTTP = "http://";
    private static final String PROTOCOL_HTTPS = "https://";
    static final int DEFAULT_PORT_HTTP = 80;
    static final int DEFAULT_PORT_HTTPS = 443;
    /**
     * Result codes that the worker posts to commHandler and handleMessageInfo dispatches;
     * LOGIN_SUCCESS_ATUO replaces LOGIN_SUCCESS when the remember_login_check preference is true.
     */
    protected static final int LOGIN_SUCCESS = 0x00000000;
    protected static final int LOGIN_FAILED = 0x00000001;
    protected static final int LOGIN_ACCOUNT_ERROR = 0x00000002;
    protected static final int CONNECT_ERROR = 0x00000003;
    protected static final int LOGIN_SUCCESS_ATUO = 0x00000004;
    protected static final int LOGIN_ACCOUNT_UNAUTHORIZED = 0x00000005;
    /**
     * Posted by checkIsNew once the built URL passes validation; its handler starts the worker.
     */
    private static final int MSG_LOGIN_NEW = 111;
    public EditText edt_usr;
    public EditText edt_pwd;
    public EditText edt_server_ip;
    public MaterialEditText edt_server_port;
    private EditText edt_server_alias;
    private EditText edt_server_path;
    private LinearLayout find_sever;
    private TextView login_set;
    private Button btn_login;
    private MyToggleButton tg_anonymous;
    private AlertDialog dialog;
    public CheckBox anonymous_check;
    public CheckBox remember_login;
    private FrameLayout layout_loading;
    /**
     * Non-null only while a login worker exists; the worker clears it when it ends, and Back
     * cancels it first.
     */
    private CancelableThread cmdThread;
    /**
     * Guest copy of server made in check_server_permission1; it becomes the current server on
     * success when the anonymous box is ticked.
     */
    protected AbsRemoteServer server_anonymous;
    /**
     * Kept between attempts: login() builds a new one only when this is null. It is reset on a
     * failed check and on Back, and onActivityResult may set it from history.
     */
    protected AbsRemoteServer server;
    private String[] protocols;

    private TextView tv_protocol;
    private PopWindowSelector popWindowSelector;
    /**
     * Set together with ip, port, user and password by selectProtocol when the launching Intent
     * names a history index; initView then copies them into the fields.
     */
    private boolean isHistory = false;
    private String ip, port, user, password;

    public static final String AUTO_LOGIN = "AUTO_LOGIN";
    public static final String TAG_TYPE = "TYPE";
    public static final String TAG_ADDRESS = "TAG_ADDRESS";
    public static final String KEY_REQUEST_PROTOCOLS = "KEY_REQUEST_PROTOCOLS";
    /**
     * change2CN and change2COM set this, and login() resets it to 0 once a host is accepted, so
     * the suffix chooser starts on the first option again.
     */
    private int anywhereType = 0; // 0是cn，1是com；

    //清除记录
    private void clearcheck() {
        // Runs after every failed result, so the next launch finds the preference false and does
        // not try to log in by itself with the same values.
        SharedPreferencesUtils.getinstance(BaseApplication.getThis()).setBooleanValue("remember_login_check", false);//记住账户密码选择
        remember_login.setChecked(false);
    }

    //跳转主界面
    private void gotomain() {
    	// Hands the list built by check_server_permission1 to FolderAuthorizedList before the main
    	// activity starts; the handler finishes this activity right after.
    	FolderAuthorizedList.setFileList_authorized(mFileList);
        Intent intent = new Intent(ActivityLogin.this, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    //loading界面
    private void showLoading() {
        // The overlay has this activity as its click listener, and onClick does nothing for its
        // id, so taps on it are taken instead of reaching the form.
        layout_loading.setVisibility(View.VISIBLE);
        // Dims the window to half alpha while loading; hideLoading puts it back to 1.0.
        ScreenUtil.setBackgroundAlpha(0.5f, this);
    }

    private void hideLoading() {
        layout_loading.setVisibility(View.GONE);
        ScreenUtil.setBackgroundAlpha(1.0f, this);
    }

    //保存勾选框状态
    private void save_checkbox_state() {
        // Called only from the LOGIN_SUCCESS case, so both preferences change only after a manual
        // login succeeds.
        Log.e("ActivityLogin", "login check:" + remember_login.isChecked() + "");
        SharedPreferencesUtils.getinstance(BaseApplication.getThis()).setBooleanValue("remember_login_check", remember_login.isChecked());//记住账户密码选择

        SharedPreferencesUtils.getinstance(BaseApplication.getThis()).setBooleanValue("anonymous_check", anonymous_check.isChecked());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isinitStatusBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        // Must run before initView, because initView can call login(), which reaches commHandler
        // through checkIsNew.
        initHandler();
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.color_7682ba), false);

        initActionBar();
        initView();
    }

    private void checkIsNew() {
        if (SharedPreferencesUtils.getinstance(BaseApplication.getThis()).getBooleanValue("https_check", false)) {
            if ("http://".equals(Contracts.HEAD)) {
                hideLoading();
                enableInput();
                ToastUtils.showIsShort("登录设置与输入地址协议冲突，请确认后在登录");
                return;
            }
        } else if ("https://".equals(Contracts.HEAD)) {
            hideLoading();
            enableInput();
            ToastUtils.showIsShort("登录设置与输入地址协议冲突，请确认后在登录");
            return;
        }

        // Matches, in any letter case, an http, https or ftp scheme with a colon and slashes, then
        // host segments, a path and an optional query; it is applied to the URL returned by
        // Contracts.getUrl("").
        String regex = "^([hH][tT]{2}[pP]:/*|[hH][tT]{2}[pP][sS]:/*|[fF][tT][pP]:/*)(([A-Za-z0-9-~]+).)+([A-Za-z0-9-~\\/])+(\\?{0,1}(([A-Za-z0-9-~]+\\={0,1})([A-Za-z0-9-~]*)\\&{0,1})*)$";
        if (!Pattern.matches(regex, Contracts.getUrl(""))) {
            hideLoading();
            enableInput();
            ToastUtils.showIsShort("服务器地址错误，请重新输入");
            return;
        }

        // Validation passed; the check itself starts from handleMessageInfo, not from here.
        commHandler.sendEmptyMessage(MSG_LOGIN_NEW);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Persists the ServerContainer history when the screen is destroyed.
        ServerContainer.getInstance().save(this);
    }

    //创建匿名服务器
    private AbsRemoteServer new_anonymous_Sever(AbsRemoteServer server) {
        // Copies host, alias and port from the given server through Sever_Detail with an empty
        // user and password and the anonymous flag on. Listing through this copy tells which root
        // entries a guest can reach, and these are then compared with the real account.
        Sever_Detail sever_Detail = new Sever_Detail(server);
        CommonProtocolServer anonymous_server = new CommonProtocolServer.Builder(getApplicationContext()).setHost(sever_Detail.getHOST()).setAlias(sever_Detail.getALIAS()).setType(1400).setPort(sever_Detail.getPORT())
                .setUser("").setPassword("").setAnonymous(true).build();
        return anonymous_server;
    }

    //去ActionBar
    private void initActionBar() {
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.hide();
        }
    }

    //初始化界面内容
    private void initView() {
        // HEAD is set from the preference before any field exists, so getServerAddress and
        // checkIsNew start from the configured scheme.
        if (SharedPreferencesUtils.getinstance(BaseApplication.getThis()).getBooleanValue("https_check", false)) {
            Contracts.HEAD = "https://";
        } else {
            Contracts.HEAD = "http://";
        }

        layout_loading = (FrameLayout) findViewById(R.id.layout_loading);
        layout_loading.setOnClickListener(this);

        anonymous_check = (CheckBox) findViewById(R.id.anonymous);
        anonymous_check.setOnCheckedChangeListener(this);

        remember_login = (CheckBox) findViewById(R.id.remember_login);
        remember_login.setOnCheckedChangeListener(this);

        login_set = (TextView) findViewById(R.id.login_set);
        login_set.setOnClickListener(this);

        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);

        find_sever = (LinearLayout) findViewById(R.id.find_sever);
        find_sever.setOnClickListener(this);

        tv_protocol = (TextView) findViewById(R.id.tv_protocol);
        // Starts at http; checkArguments reads this text only to choose the default port when the
        // port field is empty.
        tv_protocol.setText(PROTOCOL_HTTP);
        tv_protocol.setOnClickListener(this);

        edt_server_ip = (EditText) findViewById(R.id.edt_server_ip);
        // The watcher copies the computed address into the alias field for as long as the user has
        // not edited the alias.
        edt_server_ip.addTextChangedListener(new MyIPTextWatcher());
        edt_server_ip.setFocusable(true);
        edt_server_ip.setFocusableInTouchMode(true);
        edt_server_ip.setCursorVisible(true);

        edt_server_path = (EditText) findViewById(R.id.edt_server_path);
        edt_server_path.addTextChangedListener(new MyPathTextWatcher());

        edt_server_port = (MaterialEditText) findViewById(R.id.edt_server_port);
        edt_server_port.addTextChangedListener(new MyPortTextWatcher());
        edt_server_port.setFocusable(true);
        edt_server_port.setFocusableInTouchMode(true);
        edt_server_port.setCursorVisible(true);

        tg_anonymous = (MyToggleButton) findViewById(R.id.tg_anonymous);
        tg_anonymous.setOnToggleListener(new MyToggleListener());

        edt_server_alias = (EditText) findViewById(R.id.edt_server_alias);
        edt_server_alias.setSelectAllOnFocus(true);

        edt_usr = (EditText) findViewById(R.id.edt_userName);
        edt_usr.setFocusable(true);
        edt_usr.setFocusableInTouchMode(true);
        edt_usr.setCursorVisible(true);

        edt_pwd = (EditText) findViewById(R.id.edt_pwd);
        // Keeps the default typeface on the password field while the transformation masks its
        // characters.
        edt_pwd.setTypeface(Typeface.DEFAULT);
        edt_pwd.setTransformationMethod(new PasswordTransformationMethod());
        edt_pwd.setFocusable(true);
        edt_pwd.setFocusableInTouchMode(true);
        edt_pwd.setCursorVisible(true);

        mLlSelectCom = (LinearLayout) findViewById(R.id.ll_select_com);
        mLlSelectCn = (LinearLayout) findViewById(R.id.ll_select_cn);
        mIvCom = (ImageView) findViewById(R.id.iv_com);
        mIvCn = (ImageView) findViewById(R.id.iv_cn);
        mTvCom = (TextView) findViewById(R.id.tv_com);
        mTvCn = (TextView) findViewById(R.id.tv_cn);

        mLlIpShow = (LinearLayout) findViewById(R.id.ll_ip_show);
        mLlSelectCom.setOnClickListener(this);
        mLlSelectCn.setOnClickListener(this);
        mLlIpShow.setOnClickListener(this);

        // This preference decides password prefill, the checkbox state, the stored port and
        // whether auto-login is tried.
        boolean isChecked = SharedPreferencesUtils.getinstance(BaseApplication.getThis()).getBooleanValue("remember_login_check", false);
        protocols = getResources().getStringArray(R.array.network_protocol);
        // The selector writes the chosen entry of the network_protocol array back into
        // tv_protocol.
        popWindowSelector = new PopWindowSelector(this, Arrays.asList(protocols), tv_protocol, new PopWindowSelector.popSelectorListener() {
            @Override
            public void onSelected(int position) {
                tv_protocol.setText(protocols[position]);
            }
        });
        Log.e("ActivityLogin", "remember_login_check:" + isChecked);

        //ip地址显示
        if (SharedPreferencesUtils.getinstance(BaseApplication.getThis()).getBooleanValue("remember_ip_account", true) && ServerContainer.getInstance().getServerHistory().size() > 0) {
            Sever_Detail detail = new Sever_Detail((AbsRemoteServer) ServerContainer.getInstance().getServerHistory().get(0));
            edt_server_port.setText(String.valueOf(detail.getPORT()));
            String IP = detail.getHOST();
            String ip;
            if (IP.contains("https")) {
                ip = IP.substring(8, IP.length() - 7);
            } else {
                ip = IP.substring(7, IP.length() - 7);
            }
            edt_server_ip.setText(ip);
            edt_usr.setText(detail.getUSER());

            // The stored password is shown only when the remember box was ticked; otherwise the
            // field is emptied.
            if (isChecked && !TextUtils.isEmpty(detail.getPASSWORD())) {
                edt_pwd.setText(detail.getPASSWORD());
            } else {
                edt_pwd.setText("");
            }
        }

        // Defaults to true, so a launch without this extra may log in by itself.
        boolean autoLogin = getIntent().getBooleanExtra(AUTO_LOGIN, true);
        // Must come before the isHistory block below, which reads the fields this call fills.
        selectProtocol();

        if (isChecked) {
            remember_login.setChecked(true);
            // Restores the port saved by an earlier login, with "80" when none was stored.
            Contracts.PORT = SharedPreferencesUtils.getinstance(BaseApplication.getThis()).getStringValue("remember_login_PORT", "80");
        }
        // An entry chosen through the Intent index replaces the values prefilled from history
        // index 0.
        if (isHistory) {
            edt_server_ip.setText(ip);
            edt_server_port.setText(port);
            edt_usr.setText(user);
            edt_pwd.setText(password);
        }

        // Auto-login needs the remember preference, AUTO_LOGIN true, and a non-empty address, user
        // and password; if any is missing, the overlay is just hidden.
        if (isChecked && autoLogin && !TextUtils.isEmpty(edt_server_ip.getText().toString()) && !TextUtils.isEmpty(edt_usr.getText().toString()) && !TextUtils.isEmpty(edt_pwd.getText().toString())) {
            login();
        } else {
            hideLoading();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The Intent extra stays set, so each time the window regains focus the address is
            // written again, the port is reset and the credentials are cleared.
            String address = getIntent().getStringExtra(TAG_ADDRESS);
            if (!TextUtils.isEmpty(address)) {
                setAddressAndProtocol(address);
            }
        }
    }

    //设置点击事件
    @Override
    public void onClick(View v) {
        // Read and trimmed before the switch; only the suffix cases below use it.
        String ip = edt_server_ip.getText().toString().trim();
        switch (v.getId()) {
            case R.id.login_set:
                login_set();
                break;
            case R.id.btn_login:
                login();
                break;
            case R.id.find_sever:
                discoverServer();
                break;
            case R.id.tv_protocol:
                popWindowSelector.show();
                break;
            case R.id.ll_select_cn:
                // Marks the .cn option, hides the chooser and appends the fixed .cn host suffix to
                // the bare name typed so far.
                change2CN();
                mLlIpShow.setVisibility(View.GONE);
                edt_server_ip.setText(String.format("%s.myunas.cn", ip));
                break;
            case R.id.ll_select_com:
                change2COM();
                mLlIpShow.setVisibility(View.GONE);
                edt_server_ip.setText(String.format("%s.myunas.com", ip));
                break;
            case R.id.ll_ip_show:
                mLlIpShow.setVisibility(View.GONE);
                // Applies whichever suffix anywhereType currently selects; any value other than 0
                // or 1 leaves the field unchanged.
                if (anywhereType == 0) {
                    edt_server_ip.setText(String.format("%s.myunas.cn", ip));
                } else if (anywhereType == 1) {
                    edt_server_ip.setText(String.format("%s.myunas.com", ip));
                }
                break;
            default:
                break;
        }
    }

    //跳转设置界面
    private void login_set() {
        Intent intent = new Intent(ActivityLogin.this, ActivityLoginSet.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    // 执行登录操作
    private void login() {
        String IP = edt_server_ip.getText().toString();
        if (TextUtils.isEmpty(IP)) {
            return;
        }
        if (!matcheip(IP) && !matcheUrl(IP) && !IP.contains(".")) {
            mLlIpShow.setVisibility(View.VISIBLE);
            SoftKeyboardUtil.hideSoftKeyboard(this);
            if (anywhereType == 0) {
                change2CN();
            } else {
                change2COM();
            }
            return;
        } else {
            mLlIpShow.setVisibility(View.GONE);
            anywhereType = 0;
        }
        // Must be set before any result can arrive, or every handler case would ignore it.
        isLogin = true;
        disableInput();
        // Reuses a server left from an earlier attempt or set by onActivityResult; it is built
        // from the fields only when none exists.
        if (server == null) {
            server = getServerEntity();
        }
        // getServerEntity has already shown the reason and re-enabled input.
        if (server == null) {
            enableInput();
            return;
        }

        showLoading();
        String ip = "";
        // getServerAddress is used whenever the field has text, and it may also change
        // Contracts.HEAD; otherwise the built server's host is used.
        if (!"".equals(getHostIp())) {
            ip = getServerAddress();
        } else {
            ip = ((CommonProtocolServer) server).getHost();
        }

        try {
            if (ip.contains("https")) {
                ip = ip.substring(8);
            } else if (ip.contains("http")) {
                ip = ip.substring(7);
            }
            if (ip.contains("/")) {
                ip = ip.substring(0, ip.indexOf("/"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A remembered port takes priority over the field; otherwise the field's port (or "80") is
        // used and also stored for later.
        if (SharedPreferencesUtils.getinstance(BaseApplication.getThis()).getBooleanValue("remember_login_check", false)) {
            Contracts.PORT = SharedPreferencesUtils.getinstance(BaseApplication.getThis()).getStringValue("remember_login_PORT", "80");
        } else {
            Contracts.PORT = getPort();
            SharedPreferencesUtils.getinstance(BaseApplication.getThis()).setStringValue("remember_login_PORT", Contracts.PORT);
        }
        // A port written in the host overrides both sources above.
        if (ip.contains(":")) {
            Contracts.PORT = ip.substring(ip.indexOf(":") + 1);
            ip = ip.substring(0, ip.indexOf(":"));
        }
        Contracts.BASIC_URL = ip;

        // checkIsNew reads HEAD, BASIC_URL and PORT, so it must run after they are set.
        checkIsNew();

    }

    private void LoginNew() {
        cmdThread = new CancelableThread(new CancelableThread.CancelableRunnable() {
            @Override
            public void run() {
                // isCancelled() is evaluated once for the argument, so the checks inside the call
                // see that single value, while the checks after it here read the current state.
                if (check_server_permission1(isCancelled(), server) == true) {
                    if (SharedPreferencesUtils.getinstance(BaseApplication.getThis()).getBooleanValue("remember_login_check", false)) {
                        if (!this.isCancelled())
                            commHandler.sendEmptyMessage(LOGIN_SUCCESS_ATUO);
                    } else {
                        if (!this.isCancelled())
                            commHandler.sendEmptyMessage(LOGIN_SUCCESS);
                    }
                } else {
                    // The failing check has already posted its own result; dropping server makes
                    // the next attempt rebuild it from the fields, for example with the anonymous
                    // flag after the dialog.
                    server = null;
                }
                cmdThread = null;
            }
        });
        cmdThread.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Cancels a running worker and drops server. While a login is pending it also clears
        // isLogin so late results are ignored, and returns false without calling super.onKeyDown,
        // so this press stops the login and does not go through the default Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            enableInput();
            if (cmdThread != null) {
                cmdThread.cancel();
                hideLoading();
                server = null;
                enableInput();
                cmdThread = null;
            }
            if (isLogin) {
                isLogin = false;
                hideLoading();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Filled on the worker thread by check_server_permission1 and read by gotomain on success.
     */
    public List<AbsFile> mFileList = new ArrayList<AbsFile>();

    /**
     * Lists the root through the guest copy and splits the entries whose names do not start with a
     * dot into guest-accessible ones (mFileList) and the rest. The anonymous box and the list
     * sizes then choose a result; each false return has already posted its failure code.
     */
    private Boolean check_server_permission1(boolean is_cancel, AbsRemoteServer server) {
        if (mFileList != null)
            mFileList.clear();
        List<AbsFile> anonymous_Fileslist = new ArrayList<AbsFile>();
        server_anonymous = new_anonymous_Sever(server);
        SmartPath rootpath = server.getRootDir().copy();
        AbsFile[] abslist = server_anonymous.listFiles(rootpath, null);
        List<AbsFile> FileList = new ArrayList<AbsFile>(Arrays.asList(abslist));
        if (is_cancel)
            return false;

        // An empty root listing counts as a failed login.
        if (FileList.size() == 0) {
            commHandler.sendEmptyMessage(LOGIN_FAILED);
            return false;
        } else {
            for (AbsFile commonFile : FileList) {
            	Log.e("ActivityLogin",commonFile.getFullPath().nameString());
                if (is_cancel)
                    return false;
                // Hidden entries go into neither list but still count in FileList. With ".trash",
                // "pub" and "home", where a guest can open only "pub", the sizes are 3, 1 and 1.
                if (commonFile.getFileName().startsWith(".")) {
                    continue;
                }
                Boolean huoqu = server_anonymous.haspermission(commonFile.getFullPath());
                if (huoqu) {
                    mFileList.add(commonFile);
                } else {
                    anonymous_Fileslist.add(commonFile);
                }
            }

            // Anonymous mode needs at least one guest-accessible entry. The others are then
            // appended without setting their permission flags, so guest entries come first.
            if (anonymous_check.isChecked()) {
                if (mFileList.size() == 0) {
                    commHandler.sendEmptyMessage(LOGIN_FAILED);
                    return false;
                } else {
                    mFileList.addAll(anonymous_Fileslist);
                    return true;
                }
            } else {
                // Equal sizes mean every listed entry is guest-accessible, which needs there to be
                // no hidden entries. For example, 2 of 2 guest entries reports the account as
                // unauthorized, and that result offers anonymous login.
                if (FileList.size() == mFileList.size()) { //" 该用户无访问权限。"
                	Log.e("ActivityLogin",FileList.size()+":"+mFileList.size());
                    commHandler.sendEmptyMessage(LOGIN_ACCOUNT_UNAUTHORIZED);
                    return false;
                } else if (FileList.size() == anonymous_Fileslist.size()) {
                    for (AbsFile commonFile : anonymous_Fileslist) {
                        if (is_cancel)
                            return false;
                        if (commonFile.getFileName().startsWith(".")) {
                            continue;
                        }
                        Boolean huoqu = server.haspermission(commonFile.getFullPath());
                        if (huoqu) {
                            commonFile.setPermission(true);
                        } else {
                            commonFile.setPermission(false);
                        }
                        mFileList.add(commonFile);
                    }
                    if (mFileList.size() > 0) {
                        return true;
                    } else {
                        commHandler.sendEmptyMessage(LOGIN_ACCOUNT_ERROR);
                        return false;
                    }
                } else {
                    // Mixed case: the account must add something beyond the guest entries. With
                    // ".trash", "pub" and "home" where only "pub" is guest-accessible, num is 1;
                    // "home" is added, giving size 2, not 1, so the result is true.
                    int num_anonymouse_permission = mFileList.size();
                    for (AbsFile commonFile : anonymous_Fileslist) {
                        if (is_cancel)
                            return false;
                        if (commonFile.getFileName().startsWith(".")) {
                            continue;
                        }
                        Boolean huoqu = server.haspermission(commonFile.getFullPath());
                        if (huoqu) {
                            commonFile.setPermission(true);
                        } else {
                            commonFile.setPermission(false);
                        }
                        mFileList.add(commonFile);
                    }

                    if (num_anonymouse_permission == mFileList.size()) {//" 该用户无访问权限。"
                        commHandler.sendEmptyMessage(LOGIN_ACCOUNT_UNAUTHORIZED);
                        return false;
                    } else {
                        return true;
                    }

                }

            }
        }
    }

    /**
     * True when both lists have the same size and every name in the first appears in the second;
     * two empty lists give true. Only one direction is checked, so ["a","a"] against ["a","b"]
     * also gives true.
     */
    private boolean compareAbsFiles(List<AbsFile> FileList, List<AbsFile> anonymous_Fileslist) {
        Boolean Havepermission = false;
        if (FileList.size() == anonymous_Fileslist.size()) {
            if (FileList.size() == 0) {
                return true;
            } else {
                for (AbsFile file1 : FileList) {
                    Havepermission = false;
                    for (AbsFile file2 : anonymous_Fileslist) {
                        if (file1.getFullPath().nameString().equals(file2.getFullPath().nameString())) {
                            Havepermission = true;
                            break;
                        }
                    }
                    if (!Havepermission)
                        return Havepermission;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    //Intent的index默认值-1，如果index不是-1，返回结果就获得账户信息，强行给四个变量赋值
    private void selectProtocol() {
        // An index of -1, the default, means no history entry was chosen. Otherwise the host is
        // cut down the same way as in login() and the account's fields are kept for initView.
        if (this.getIntent().getIntExtra("index", -1) != -1) {
            CommonProtocolServer s = (CommonProtocolServer) ServerContainer.getInstance().getServerHistory().get(this.getIntent().getIntExtra("index", -1));
            String ip = s.getHost();

            if (ip.contains("https")) {
                ip = ip.substring(8);
            } else if (ip.contains("http")) {
                ip = ip.substring(7);
            }

            if (ip.contains("/")) {
                ip = ip.substring(0, ip.indexOf("/"));
            }
            this.isHistory = true;
            this.ip = ip;
            this.port = s.getPort() + "";
            this.user = s.getAccountInfo().getUser();
            this.password = s.getAccountInfo().getPassword();
        }
    }

    //打开服务器发现界面
    public void discoverServer() {
        Intent i = new Intent(this, ActivityDiscoverServer2.class);
        // Asks the discovery screen for servers on port 80 only.
        i.putExtra(KEY_REQUEST_PROTOCOLS, new int[]{80});
        startActivityForResult(i, REQUEST_DISCOVER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The returned address is applied only when KEY_PROTOCOL is positive; this fills the
        // fields and does not log in.
        if (REQUEST_DISCOVER == requestCode && 371111 == resultCode) {
            String address = data.getStringExtra("KEY_ADDRESS");
            int protocol = data.getIntExtra("KEY_PROTOCOL", -1);
            if (protocol > 0) {
                setAddressAndProtocol(address);
            }
        }
        // Stores the history entry whose identifier matches as this.server, so login() reuses it
        // rather than building from the fields. Seven characters are cut from each end of its host
        // for the field. login() runs even when nothing matches.
        if (REQUEST_DISCOVER == requestCode && 2 == resultCode) {//已存在，并自动登录
            String index = data.getStringExtra("SEVER_INDEX");
            for (AbsRemoteServer server : ServerContainer.getInstance().getServerHistory()) {
                if (server.getServerIdentifier().equals(index)) {
                    this.server = server;
                    Sever_Detail detail = new Sever_Detail(this.server);
                    String address = detail.getHOST().substring(7, detail.getHOST().length() - 7);
                    setAddressAndProtocol(address);
                    break;
                }
            }
            login();
        }

        // The base class gets the result after this screen has handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isLogin = false;

    /**
     * While the toggle is on, the credential fields cannot be edited.
     */
    class MyToggleListener implements MyToggleButton.onToggleListener {

        @Override
        public void onToggle(MyToggleButton v, boolean on) {
            if (on) {
                edt_usr.setEnabled(false);
                edt_pwd.setEnabled(false);
            } else {
                edt_usr.setEnabled(true);
                edt_pwd.setEnabled(true);
            }
        }

    }

    //匿名登录与记住密码互斥
    @Override
    public void onCheckedChanged(CompoundButton v, boolean on) {
        // Unticking anonymous re-enables the credential fields and button; ticking remember clears
        // anonymous and ticking anonymous clears remember.
        switch (v.getId()) {
            case R.id.anonymous:
                if (on) {
                    remember_login.setChecked(false);
                } else {
                    enableInput();
                }
                break;
            case R.id.remember_login:
                if (on && anonymous_check.isChecked()) {
                    anonymous_check.setChecked(false);
                }
                break;
        }
    }

    @Override
    public void handleMessageInfo(Message msg) {
        // Every result case returns early when isLogin is false, which is how results after Back
        // are discarded.
        super.handleMessageInfo(msg);
        switch (msg.what) {
            case MSG_LOGIN_NEW:
                Log.e(TAG, "checkIsNew: new");
                LoginNew();
                Contracts.isNew = true;
                Contracts.Depth = 1;
                break;

            case LOGIN_SUCCESS://登录成功

                // 存储IP和账号等信息
            {
                if (isLogin == false)
                    return;
                isLogin = false;
                Log.e("TAGG", "1111");
                // Stores the real server in history even when the guest copy becomes the current
                // server.
                ServerContainer.getInstance().saveServerHistory(this, server);
                Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
                enableInput();

                // Finds the first list entry with the same identifier and removes it only when
                // Sever_Detail says the details are equal, then appends this server. With equal
                // details the entry moves to the end; when the details differ, both stay.
                if (!TextUtils.isEmpty(server.saveToString())) {
                    AbsRemoteServer delserver = server;
                    // This loop variable hides the field; after the loop, server again means the
                    // field.
                    for (AbsRemoteServer server : ServerContainer.getInstance().getServerList()) {//遍历服务器历史记录
                        if (server.getServerIdentifier().equals(delserver.getServerIdentifier())) {
                            Sever_Detail serverdetail2 = new Sever_Detail(server);
                            Sever_Detail detail = new Sever_Detail(delserver);
                            if (serverdetail2.isequals(detail)) {
                                // The break that follows stops iteration right after the removal.
                                ServerContainer.getInstance().getServerList().remove(server);
                            }
                            break;
                        }
                    }
                    // In anonymous mode the guest copy built during the check becomes the current
                    // server.
                    if (anonymous_check.isChecked()) {
                        Log.e("TAGG", "set 111");
                        MySubjects.getInstance().getServerSubject().setCurrentServer(server_anonymous);
                    } else {
                        Log.e("TAGG", "set 222");
                        MySubjects.getInstance().getServerSubject().setCurrentServer(server);
                    }

                    MySubjects.getInstance().getServerSubject().Notify();
                    ServerContainer.getInstance().getServerList().add(delserver);
                }

                // Only the manual path saves the checkbox states, before leaving the screen.
                save_checkbox_state();
                gotomain();

                this.finish();
            }
            break;
            case LOGIN_FAILED:
                if (isLogin == false)
                    return;
                isLogin = false;
                hideLoading();
                clearcheck();
                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                enableInput();
                break;
            case LOGIN_ACCOUNT_ERROR:
                if (isLogin == false)
                    return;
                isLogin = false;
                hideLoading();
                clearcheck();
                enableInput();
                ToastUtils.showIsShort("登录失败，请重新输入");
                break;
            case CONNECT_ERROR:
                if (isLogin == false)
                    return;
                isLogin = false;
                hideLoading();
                clearcheck();
                Toast.makeText(this, R.string.connect_error, Toast.LENGTH_SHORT).show();
                enableInput();

                break;
            // The remembered path skips the list replacement and the checkbox save, and always
            // uses the real server.
            case LOGIN_SUCCESS_ATUO://自动登录
            {
                if (isLogin == false)
                    return;
                isLogin = false;

                ServerContainer.getInstance().saveServerHistory(this, server);
                Log.e("TAGG", "set 333");
                MySubjects.getInstance().getServerSubject().setCurrentServer(server);
                MySubjects.getInstance().getServerSubject().Notify();

                Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
                enableInput();

                gotomain();

                this.finish();
            }

            break;
            case LOGIN_ACCOUNT_UNAUTHORIZED:
                if (isLogin == false)
                    return;
                isLogin = false;
                hideLoading();
                clearcheck();
                enableInput();

                // Offers to retry as a guest. Confirming ticks anonymous, which also clears
                // remember, and calls login() again; server was dropped on this failure, so it is
                // rebuilt with the anonymous flag.
                AlertDialog.Builder build = new AlertDialog.Builder(this);
                View view_dialog = View.inflate(this, R.layout.clear_cache_text_alert, null);
                build.setView(view_dialog);
                build.setCancelable(true);
                TextView alert_title = (TextView) view_dialog.findViewById(R.id.alert_title);
                TextView alert_information = (TextView) view_dialog.findViewById(R.id.alert_information);
                Button btn_cancel = (Button) view_dialog.findViewById(R.id.btn_cancel);
                Button btn_comfirm = (Button) view_dialog.findViewById(R.id.btn_comfirm);
                final AlertDialog.Builder builder = build;
                btn_cancel.setText(R.string.no);
                btn_comfirm.setText(R.string.yes);
                alert_title.setText(R.string.alert_window_tips);
                alert_information.setText(R.string.login_account_error);

                btn_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // dialog is assigned below, before the dialog is shown, so it is set by
                        // the time a button can be clicked.
                        dialog.dismiss();

                    }
                });

                btn_comfirm.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        anonymous_check.setChecked(true);
                        login();
                    }
                });
                dialog = builder.create();
                dialog.show();
                // The size is set after show(), when the dialog window exists.
                dialog.getWindow().setLayout(ScreenUtil.dp2px(this, 310), ScreenUtil.dp2px(this, 243));
                enableInput();

                break;

        }
    }

    /**
     * Only the credential fields and the login button change; the address, port, path and alias
     * fields stay editable during a login.
     */
    public void enableInput() {
        edt_usr.setEnabled(true);
        edt_pwd.setEnabled(true);
        btn_login.setEnabled(true);
    }

    public void disableInput() {
        edt_usr.setEnabled(false);
        edt_pwd.setEnabled(false);
        btn_login.setEnabled(false);
    }

    /**
     * Fills an empty port first, then needs non-empty host, path and alias, plus user and password
     * unless anonymous is ticked. An empty path also shows the host-empty message.
     */
    public boolean checkArguments() {

        String srv_hostIp = edt_server_ip.getText().toString();
        String srv_path = edt_server_path.getText().toString();
        String srv_alias = edt_server_alias.getText().toString();
        String usr_user = edt_usr.getText().toString();
        String usr_password = edt_pwd.getText().toString();
        boolean anonymous = anonymous_check.isChecked();

        if (edt_server_port.getText().toString().isEmpty()) {

            if (PROTOCOL_HTTPS.equals(tv_protocol.getText().toString())) {
                edt_server_port.setText(String.valueOf(DEFAULT_PORT_HTTPS));
            } else {
                edt_server_port.setText(String.valueOf(DEFAULT_PORT_HTTP));
            }
        }

        if (TextUtils.isEmpty(srv_hostIp) || TextUtils.isEmpty(srv_path)) {
            Toast.makeText(this, R.string.add_server_host_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(srv_alias)) {
            Toast.makeText(this, R.string.add_server_alias_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!anonymous) {

            if (TextUtils.isEmpty(usr_user) || TextUtils.isEmpty(usr_password)) {
                Toast.makeText(this, R.string.add_server_account_invalid, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    /**
     * Integer.valueOf relies on checkArguments having filled an empty port and on
     * MyPortTextWatcher replacing any non-numeric text with 65535.
     */
    public AbsRemoteServer prepareServer() {
        String ip = getServerAddress();
        int port = Integer.valueOf(edt_server_port.getText().toString());
        String alias = edt_server_alias.getText().toString();
        String usr_name = edt_usr.getText().toString();
        String usr_password = edt_pwd.getText().toString();
        boolean isAnonymous = anonymous_check.isChecked();
        CommonProtocolServer server = new CommonProtocolServer.Builder(getApplicationContext()).setHost(ip).setAlias(alias).setType(1400).setPort(port).setUser(usr_name).setPassword(usr_password)
                .setAnonymous(isAnonymous).build();

        return server;
    }

    public String getServerAddress() {
        String hostIp = edt_server_ip.getText().toString();
        String protocol = PROTOCOL_HTTP;
        if (hostIp.contains("https://") || hostIp.contains("http://")) {//输入地址自带协议
            if (hostIp.contains("https://")) {
                Contracts.HEAD = PROTOCOL_HTTPS;
            } else {
                Contracts.HEAD = PROTOCOL_HTTP;
            }
            protocol = "";
        } else if (SharedPreferencesUtils.getinstance(BaseApplication.getThis()).getBooleanValue("https_check", false)) {
            protocol = PROTOCOL_HTTPS;
        }
        String suffix = "";
        // For hosts longer than 10 characters, only the last two are checked for a slash; shorter
        // hosts always get one.
        if (hostIp.length() > 10) {
            if (!hostIp.substring(hostIp.length() - 2).contains("/"))
                suffix = "/";
        } else {
            suffix = "/";
        }

        if (matcheip(hostIp)) {
            hostIp = protocol + hostIp + suffix + edt_server_path.getText().toString();
        } else {
            if (hostIp.contains(".")) {
                hostIp = protocol + hostIp + suffix + edt_server_path.getText().toString();
            } else {
                // A name with no dot that is not IPv4, such as "box1", gets the fixed .com host
                // suffix before the separator.
                hostIp = protocol + hostIp + ".myunas.com" + suffix + edt_server_path.getText().toString();
            }
        }
        return hostIp;
    }

    /**
     * Returns the raw field text, or an empty string before the field is bound; login() uses the
     * empty case to fall back to the server's host.
     */
    public String getHostIp() {
        if (edt_server_ip != null) {
            return edt_server_ip.getText().toString();
        }
        return "";
    }

    protected Boolean matcheip(String IP) {
        String regex = "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\." + "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\."
                + "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\." + "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(IP);
        return m.matches();
    }

    //URL验证
    protected Boolean matcheUrl(String IP) {
        // Removes a leading scheme, then needs 3 to 255 characters of letters, digits and hyphens
        // in at least two dot-separated labels of up to 63 characters. "nas.example.org" passes;
        // "box1" (no dot) and "host:8080" (colon) fail.
        if (IP.startsWith(PROTOCOL_HTTPS)) {
            IP = IP.replace(PROTOCOL_HTTPS, "");
        } else if (IP.startsWith(PROTOCOL_HTTP)) {
            IP = IP.replace(PROTOCOL_HTTP, "");
        }
        String regex = "^(?=^.{3,255}$)[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(IP);
        return m.matches();
    }

    /**
     * Resets the port to 80 and empties the credentials; the protocol label is left unchanged.
     */
    public void setAddressAndProtocol(String address) {
        edt_server_ip.setText(address);
        edt_server_port.setText(String.valueOf(DEFAULT_PORT_HTTP));
        edt_usr.setText("");
        edt_pwd.setText("");
    }

    /**
     * Gives "80" for an empty field, and an empty string before the field is bound.
     */
    public String getPort() {
        if (edt_server_port != null) {
            return edt_server_port.getText().toString().isEmpty() ? "80" : edt_server_port.getText().toString();
        }
        return "";
    }

    /**
     * com的logo
     */
    private ImageView mIvCom;
    /**
     * cn 的logo
     */
    private ImageView mIvCn;
    private TextView mTvCom;
    private TextView mTvCn;
    private LinearLayout mLlSelectCom;
    private LinearLayout mLlSelectCn;
    private LinearLayout mLlIpShow;

    /**
     * 切换到com服务器
     */
    private void change2COM() {
        // Selects the .com option: shows only its logo and highlights its label.
        anywhereType = 1;
        mIvCom.setVisibility(View.VISIBLE);
        mIvCn.setVisibility(View.GONE);
        mTvCom.setTextColor(getResources().getColor(R.color.dark_blue));
        mTvCn.setTextColor(getResources().getColor(R.color.light_grey));
    }

    /**
     * 切换到cn服务器
     */
    private void change2CN() {
        anywhereType = 0;
        mIvCom.setVisibility(View.GONE);
        mIvCn.setVisibility(View.VISIBLE);
        mTvCom.setTextColor(getResources().getColor(R.color.light_grey));
        mTvCn.setTextColor(getResources().getColor(R.color.dark_blue));
    }

    class MyIPTextWatcher implements TextWatcher {
        /**
         * Decided before each edit: follow when the address was empty or the alias still equals
         * the address computed from the old text. The alias tracks the address until the user
         * types an alias of their own.
         */
        private boolean shouldFollowChange = false;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (shouldFollowChange) {
                edt_server_alias.setText(getServerAddress());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            if (TextUtils.isEmpty(s) || edt_server_alias.getText().toString().equals(getServerAddress())) {
                shouldFollowChange = true;
            } else {
                shouldFollowChange = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * 路径输入
     */
    class MyPathTextWatcher implements TextWatcher {
        /**
         * Same rule as the address watcher, so editing the path also updates an alias the user has
         * not changed.
         */
        private boolean shouldFollowChange = false;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (shouldFollowChange) {
                edt_server_alias.setText(getServerAddress());
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            if (TextUtils.isEmpty(s) || edt_server_alias.getText().toString().equals(getServerAddress())) {
                shouldFollowChange = true;
            } else {
                shouldFollowChange = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * 端口
     */
    class MyPortTextWatcher implements TextWatcher {
        /**
         * Clamps the port to 0 through 65535. Non-numeric text counts as above the maximum, so
         * "abc" or "70000" becomes "65535" and "-5" becomes "0", with a toast each time; the
         * rewritten value is in range, so the watcher's second pass does nothing.
         */
        int MIN = 0;
        int MAX = 65535;
        /**
         * The format string receives the minimum and maximum as its two arguments.
         */
        String format = getString(R.string.port_beyond_range);

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (!s.toString().isEmpty()) {
                int i;
                try {
                    i = Integer.valueOf(s.toString());
                } catch (NumberFormatException e) {
                    i = MAX + 1;
                }
                if (i < MIN) {
                    edt_server_port.setText(String.valueOf(MIN));
                    Toast.makeText(ActivityLogin.this, String.format(format, String.valueOf(MIN), String.valueOf(MAX)), Toast.LENGTH_SHORT).show();
                } else if (i > MAX) {
                    edt_server_port.setText(String.valueOf(MAX));
                    Toast.makeText(ActivityLogin.this, String.format(format, String.valueOf(MIN), String.valueOf(MAX)), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {


        }
    }

    /**
     * Returns null after a failed validation, whose toast is already shown, or if prepareServer
     * gives null; input is re-enabled in both cases.
     */
    public AbsRemoteServer getServerEntity() {
        if (!checkArguments()) {
            enableInput();
            return null;
        }
        AbsRemoteServer server = prepareServer();
        if (server == null) {
            Toast.makeText(this, "ERROR", Toast.LENGTH_SHORT).show();
            enableInput();
            return null;
        }
        return server;
    }
}
