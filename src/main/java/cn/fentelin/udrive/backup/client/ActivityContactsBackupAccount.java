/*
 * Shows two kinds of contact backup targets in one list: CardDAV accounts from
 * CardDavAccountInfoDb, then accounts on other servers from ContactAccountInfoDb. CardDavAdapter
 * is built from the two lists this activity owns, and onResume refills them from both databases.
 * Adding an account on another server goes through a server picker started for a result;
 * onActivityResult builds a ContactAccountInfo from the returned extras, rejects duplicates,
 * stores it and appends it. A long press deletes an entry after confirmation, and the backup
 * button hands the selected alias or account id to ActivityContactsBackup.
 */
package cn.fentelin.udrive.backup.client;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.backup.adapter.CardDavAdapter;
import cn.fentelin.udrive.backup.carddavdb.CardDavAccountInfoDb;
import cn.fentelin.udrive.backup.carddavdb.ContactAccountInfoDb;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.view.CardDavListView;
import cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactAccountInfo;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.util.PermissionsUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivityContactsBackupAccount extends BaseActivity {
    private CardDavListView lv;
    private CardDavAccountInfoDb accountInfoDb;
    private ContactAccountInfoDb contactAccountInfoDb;
    /**
     * CardDAV accounts take the first positions in the combined list; deleteServer relies on this
     * order.
     */
    private List<CardDavAccountInfo> accountInfos;
    /**
     * Accounts on other servers, placed after every CardDAV account in the combined list.
     */
    private List<ContactAccountInfo> otherAccountInfos;
    private CardDavAdapter cardDavAdapter;
    private static final String TAG = "ContactsBackupA";
    private static final int REQUEST_PERMISSION_CODE = 100;
    /**
     * Request code for the server picker; onActivityResult acts only on results carrying it.
     */
    private static final int REQUEST_BACKUP_SERVER = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_backup_account);
        lv = (CardDavListView) findViewById(R.id.contacts_list);
        initActionBar();
        // The lists are created before the adapter and later refilled in place rather than
        // reassigned, so the adapter keeps working on these same instances.
        accountInfos = new ArrayList<CardDavAccountInfo>();
        otherAccountInfos = new ArrayList<ContactAccountInfo>();
        cardDavAdapter = new CardDavAdapter(accountInfos,otherAccountInfos,this);
        lv.setAdapter(cardDavAdapter);
        accountInfoDb = CardDavAccountInfoDb.getInstance();
        contactAccountInfoDb = ContactAccountInfoDb.getInstance();
        initListener();
    }

    private void initListener(){
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter records the selection; click later reads it back through
                // getSelectedServer or getSelectedOtherServer.
                cardDavAdapter.onItemSelect(position);
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Nothing is deleted on the long press itself; deleteServer runs only from the
                // dialog's confirm callback, using the pressed position.
                new DialogAlert.Builder(ActivityContactsBackupAccount.this,R.style.customizedEditTextDialog)
                        .setTitle(R.string.confirm_to_remove_carddav_server)
                        .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                            @Override
                            public void confirm() {
                                deleteServer(position);
                            }
                        })
                        .show();
                return false;
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Both lists are cleared first so that reloading on every resume does not duplicate
        // entries, for example after returning from ActivityAddContactsServer.
        accountInfos.clear();
        otherAccountInfos.clear();
        List<CardDavAccountInfo> cardDavAccountInfos = accountInfoDb.getAccountList();
        accountInfos.addAll(cardDavAccountInfos);

        List<ContactAccountInfo> contactAccountInfos = contactAccountInfoDb.getAccountList();
        otherAccountInfos.addAll(contactAccountInfos);
        cardDavAdapter.notifyDataSetChanged();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflating against a throwaway LinearLayout with attachToRoot false gives the custom
            // view layout params without attaching it anywhere.
            View custom = inflater.inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(custom);
            ImageView action = custom.findViewById(R.id.iv_action);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            TextView title = custom.findViewById(R.id.tv_title);
            title.setText(R.string.settings_backup_contacts);
        }
    }

    public void click(View view){
        switch (view.getId()){
            case R.id.contacts_add_server:
                startActivity(new Intent(ActivityContactsBackupAccount.this, ActivityAddContactsServer.class));
                break;

            case R.id.contacts_add_other_server:
                Intent intent = new Intent(this, ActivityBackupServer.class);
                intent.putExtra("tag_model", 1);
                // The picker's answer arrives in onActivityResult under REQUEST_BACKUP_SERVER.
                startActivityForResult(intent, REQUEST_BACKUP_SERVER);
                break;

            case R.id.contacts_backup:
                // If the contacts permissions are not yet granted, the method returns without
                // starting a backup, so the user has to tap again after granting.
                if(!PermissionsUtil.checkAndRequestPermission(this, REQUEST_PERMISSION_CODE, Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS)) {
                    return;
                }

                Intent backupIntent = new Intent(this, ActivityContactsBackup.class);
                String alias = cardDavAdapter.getSelectedServer();
                // A selected CardDAV alias takes precedence. Only when the alias is empty is the
                // other-server selection used, and with neither selected a toast is shown instead.
                if(!TextUtils.isEmpty(alias)){
                    backupIntent.putExtra("alias",alias);
                    startActivity(backupIntent);
                }else {
                    ContactAccountInfo contactAccountInfo = cardDavAdapter.getSelectedOtherServer();
                    if(contactAccountInfo==null){
                        Toast.makeText(this, R.string.contact_no_server,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The numeric id is passed as a string, for example 7 becomes "7".
                    backupIntent.putExtra("id",contactAccountInfo.getId()+"");
                    startActivity(backupIntent);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request with result code 4000 is handled; any other result is ignored.
        if (requestCode == REQUEST_BACKUP_SERVER && resultCode == 4000) {
            int index = data.getIntExtra("KEY_SERVER_INDEX", 0);
            String server_name_path = data.getStringExtra("KEY_NAME_PATH");
            String server_id_path = data.getStringExtra("KEY_ID_PATH");
            String modelName = data.getStringExtra("KEY_MODEL_NAME");
            String modelId = data.getStringExtra("KEY_MODEL_ID");
            // The returned index selects the server from ServerContainer's list and falls back to
            // 0 when the extra is absent.
            AbsRemoteServer server = (AbsRemoteServer) ServerContainer.getInstance().getServerList().get(index);
            ContactAccountInfo contactAccountInfo = new ContactAccountInfo();
            // The server is stored in its serialized form, together with the chosen name and id
            // paths and the model fields.
            contactAccountInfo.setServerString(server.saveToString());
            server.getDisplayUser();
            contactAccountInfo.setNamePath(server_name_path);
            contactAccountInfo.setIdPath(server_id_path);
            contactAccountInfo.setModelName(modelName);
            contactAccountInfo.setModelId(modelId);
            contactAccountInfo.setDisplayMsg(server.getDisplayAddress());
            // Duplicates are detected with ContactAccountInfo.equals against the in-memory list,
            // which onResume keeps aligned with the database.
            for(int i=0;i<otherAccountInfos.size();i++){
                if(contactAccountInfo.equals(otherAccountInfos.get(i))){
                    Toast.makeText(this, R.string.save_carddav_server_conflict, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // A result of -1 means the insert failed. Any other value becomes the account's id,
            // narrowed to int, and is what deleteServer later uses to delete the row.
            long res = contactAccountInfoDb.insertAccount(contactAccountInfo);
            if (res == -1) {
                Toast.makeText(this, R.string.failed_save_carddav_server, Toast.LENGTH_SHORT).show();
            } else {
                contactAccountInfo.setId((int)res);
                otherAccountInfos.add(contactAccountInfo);
                cardDavAdapter.notifyDataSetChanged();
            }
        }
    }

    private void deleteServer(int position){
        // Positions below the CardDAV count address accountInfos, and the rest are shifted into
        // otherAccountInfos. For example, with 3 CardDAV accounts, position 4 maps to
        // otherAccountInfos index 1.
        if(position<accountInfos.size()){
            CardDavAccountInfo accountInfo = accountInfos.get(position);

            // CardDAV accounts are deleted by alias. The in-memory entry is removed only after the
            // database delete succeeds, so the list and the database stay in step.
            long res = accountInfoDb.deleteAccount(accountInfo.getAlias());
            if(res != -1){
                accountInfos.remove(position);
                cardDavAdapter.notifyDataSetChanged();
            }else {
                Toast.makeText(this, R.string.failed_delete_carddav_server,Toast.LENGTH_SHORT).show();
            }
        }else {
            ContactAccountInfo contactAccountInfo = otherAccountInfos.get(position - accountInfos.size());
            // Accounts on other servers are deleted by their id rendered as a string, the same
            // form click passes to the backup screen.
            long res = contactAccountInfoDb.deleteAccount(contactAccountInfo.getId()+"");
            if(res != -1){
                otherAccountInfos.remove(position - accountInfos.size());
                cardDavAdapter.notifyDataSetChanged();
            }else {
                Toast.makeText(this, R.string.failed_delete_carddav_server,Toast.LENGTH_SHORT).show();
            }

        }
    }
}
