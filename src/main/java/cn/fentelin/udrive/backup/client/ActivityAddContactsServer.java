/*
 * Lets the user enter or edit a CardDAV server account: host, port, scheme, user name, password
 * and alias. When the action bar's complete item is tapped and contacts permissions are granted,
 * add builds the server URL. It then looks up or creates an address book on a background thread
 * and posts to mHandler on the main thread, which stores the account through CardDavAccountInfoDb.
 * When the launching intent carries an "alias" extra, the fields are filled from the stored
 * account and a delete button is shown. The info field is shared by add, the worker thread and the
 * handler, so the handler reads whatever the latest add left there.
 */
package cn.fentelin.udrive.backup.client;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.backup.carddavdb.CardDavAccountInfoDb;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.view.dialog.CommonDialog;
import cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo;
import cn.fentelin.unetworking.transport.carddav.utils.CardDavService;
import cn.fentelin.unetworking.transport.util.PermissionsUtil;

public class ActivityAddContactsServer extends BaseActivity{
    private static final String TAG = "ActivityAddContactsServ";

    public static final String ACCOUNT_TYPE = "udrive.carddav";
    public static final String TAG_ALIAS = "alias";

    private ImageView httpImg;
    private ImageView httpsImg;
    private Button deleteBtn;
    /**
     * Starts true, so a new account uses http until the https option is tapped; click and
     * showAccount keep it in step with the two check images, and add reads it to pick the URL
     * prefix.
     */
    private boolean isHttp = true;
    private EditText hostEdit;
    private EditText accountEdit;
    private EditText pwdEdit;
    private EditText aliasEdit;
    private EditText portEdit;

    private CardDavService cardDavService;
    private CardDavAccountInfoDb db;
    private CommonDialog dialog;
    /**
     * Created fresh by each add call, then filled by the worker thread's service calls and read by
     * mHandler and saveAccount.
     */
    private CardDavAccountInfo info;

    public static final int REQUEST_CODE_CONTACT = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contacts_server);
        initActionBar();
        deleteBtn = (Button) findViewById(R.id.add_contacts_server_delete);
        hostEdit = (EditText) findViewById(R.id.contacts_add_server_edit_host);
        accountEdit = (EditText) findViewById(R.id.contacts_add_server_edit_user);
        pwdEdit = (EditText) findViewById(R.id.contacts_add_server_edit_pwd);
        aliasEdit = (EditText) findViewById(R.id.contacts_add_server_edit_alias);
        portEdit = (EditText) findViewById(R.id.contacts_add_server_edit_port);

        httpImg = (ImageView) findViewById(R.id.add_contact_server_img_http);
        httpsImg = (ImageView) findViewById(R.id.add_contact_server_img_https);


        db = CardDavAccountInfoDb.getInstance();
        dialog = new CommonDialog(ActivityAddContactsServer.this);
        // An alias extra means edit mode: the delete button becomes visible and the fields are
        // filled from the stored account; without it the screen starts empty for a new account.
        if(getIntent().getStringExtra("alias")!=null){
            deleteBtn.setVisibility(View.VISIBLE);
            showAccount(getIntent().getStringExtra("alias"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is required because the delete confirmation and saveAccount later read the
        // alias through getIntent, and without it they would still see the old intent's extra.
        setIntent(intent);
        if(getIntent().getStringExtra("alias")!=null){
            deleteBtn.setVisibility(View.VISIBLE);
            showAccount(getIntent().getStringExtra("alias"));
        }else{
            deleteBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Splits the stored host URL back into the scheme, host and port fields; an unknown alias
     * leaves every field as it was, and a null host stops after the text fields are filled.
     */
    private void showAccount(String aliasString) {
        CardDavAccountInfo info = db.getAccount(aliasString);
        if (info != null) {
            accountEdit.setText(info.getAccount());

            pwdEdit.setText(info.getPwd());

            aliasEdit.setText(info.getAlias());
            String host = info.getHost();
            if (host == null) {
                return ;
            }
            // Only a host starting with "https" selects https; any other prefix is shown and saved
            // as http.
            isHttp = !host.startsWith("https");
            if (host.startsWith("https")) {
                //选中https
                httpsImg.setImageResource(R.drawable.backup_selected_icon);
                httpImg.setImageResource(R.drawable.backup_unselected_icon);

            }else {
                //选中http
                httpImg.setImageResource(R.drawable.backup_selected_icon);
                httpsImg.setImageResource(R.drawable.backup_unselected_icon);

            }

            int portIndex = host.lastIndexOf(":");
            portEdit.setText(host.substring(portIndex + 1));
            int startIndex = host.lastIndexOf("/");
            hostEdit.setText(info.getHost().substring(startIndex + 1, portIndex));
        }

    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // A throwaway LinearLayout is passed as parent so the custom view's root layout params
            // are resolved, while attachToRoot false keeps it out of that layout.
            View customView = inflater.inflate(R.layout.action_bar_operator, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(customView);
            ImageView back = (ImageView) customView.findViewById(R.id.action_bar_operator_iv_back);
            back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ActivityAddContactsServer.this.finish();
                }
            });
            TextView title = (TextView) customView.findViewById(R.id.action_bar_operator_text_title);
            title.setText(R.string.settings_backup_contacts);
            TextView complete = (TextView) customView.findViewById(R.id.action_bar_operator_text_operator);
            complete.setText(R.string.actionbar_op_complete);
            complete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // When this returns true, add runs at once; otherwise add is reached only
                    // through onRequestPermissionsResult with REQUEST_CODE_CONTACT.
                    if (PermissionsUtil.checkAndRequestPermission(ActivityAddContactsServer.this,
                            REQUEST_CODE_CONTACT, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)) {
                        add();
                    }
                }

            });
        }
    }

    /**
     * Dispatches by view id; the two scheme options update isHttp and swap the selected and
     * unselected icons so the pair always shows one choice.
     */
    public void click(View v){
        switch (v.getId()){
            case R.id.add_contact_server_view_http:
                isHttp = true;
                //选中http
                httpImg.setImageResource(R.drawable.backup_selected_icon);
                httpsImg.setImageResource(R.drawable.backup_unselected_icon);
                break;
            case R.id.add_contact_server_view_https:
                isHttp = false;
                //选中https
                httpImg.setImageResource(R.drawable.backup_unselected_icon);
                httpsImg.setImageResource(R.drawable.backup_selected_icon);
                break;
            case R.id.add_contacts_server_delete:
                new DialogAlert.Builder(this, R.style.customizedEditTextDialog)
                        .setTitle(R.string.confirm_to_remove_carddav_server)
                        .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                            @Override
                            public void confirm() {
                                // The alias is read again from the current intent at confirm time,
                                // so deleting only happens in edit mode, and the screen closes
                                // afterwards.
                                String aliasString = getIntent().getStringExtra("alias");
                                if (aliasString!=null) {
                                    db.deleteAccount(aliasString);
                                    finish();
                                }
                            }
                        })
                        .show();
                break;
            default:
                break;
        }
    }

    public void add(){
        String hostString = hostEdit.getText().toString();
        String accountString = accountEdit.getText().toString();
        String pwdString = pwdEdit.getText().toString();
        String aliasString = aliasEdit.getText().toString();
        String portString = portEdit.getText().toString();

        // Any empty field ends add silently, with no message and no loading dialog.
        if (TextUtils.isEmpty(hostString)) {
            return ;
        }

        if (TextUtils.isEmpty(accountString)) {
            return ;
        }

        if (TextUtils.isEmpty(pwdString)) {
            return ;
        }

        if (TextUtils.isEmpty(aliasString)) {
            return ;
        }

        if (TextUtils.isEmpty(portString)) {
            return ;
        }

        StringBuilder builder = new StringBuilder();
        if (isHttp) {
            builder.append("http");
        }else {
            builder.append("https");
        }
        builder.append("://");
        builder.append(hostString).append(":").append(portString);

        info = new CardDavAccountInfo();
        info.setHost(builder.toString());
        info.setAccount(accountString);
        info.setPwd(pwdString);
        info.setAlias(aliasString);
        // The loading dialog stays up until mHandler dismisses it, whether the lookup succeeded or
        // not.
        dialog.showLoadingDialog();
        cardDavService = new CardDavService(info);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network calls run off the main thread; the emptiness test reads info, the
                // same object the service was built with, so creation is only tried when the
                // lookup left no address book there.
                cardDavService.getAddressBook();
                if(TextUtils.isEmpty(info.getAddressBook())){
                    cardDavService.createAddressBook();
                }
                // Message 0 is sent on every path; success or failure is decided in handleMessage
                // by checking the address book URL.
                mHandler.sendEmptyMessage(0);
            }
        }).start();

    }

    /**
     * Built without a Looper argument during activity construction, so it is bound to the main
     * thread's looper and may dismiss the dialog, show toasts and finish the activity.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            dialog.dismissLoadingDialog();
            if(TextUtils.isEmpty(info.getAddressBookUrl())){
                Toast.makeText(ActivityAddContactsServer.this, R.string.failed_get_sync_address, Toast.LENGTH_SHORT).show();
            }else {
                saveAccount(info);
            }
        }
    };

    /**
     * Repeats the null check so saving never stores an account without an address book URL, even
     * if called from elsewhere.
     */
    private void saveAccount(final CardDavAccountInfo info) {
        if (info.getAddressBookUrl() == null) {
            Toast.makeText(this, R.string.failed_get_sync_address, Toast.LENGTH_SHORT).show();
            return ;
        }

        // 以原别名保存时替换原账户
        if (info.getAlias().equals(getIntent().getStringExtra(TAG_ALIAS))) {
            db.deleteAccount(info.getAlias());
        }
        long addId = db.insertAccount(info);
        // An id of -1 is treated as a failed insert, and the screen stays open so the user can
        // retry.
        if (addId == -1) {
            Toast.makeText(this, R.string.failed_add_account, Toast.LENGTH_SHORT).show();
            return ;
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Only the contacts request is handled; on grant add is retried at once, so the user does
        // not have to tap complete again.
        switch (requestCode){
            case REQUEST_CODE_CONTACT:
                if(PermissionsUtil.checkPermissionsResult(grantResults)){
                    add();
                }
                break;
            default:
                break;
        }
    }
}
