/*
 * Shows the share links that ShareLinkDb returns for Contracts.BASIC_URL and the current remote
 * server's display user, split across two tabs by link type, and lets the user select links to
 * copy or delete. initrecycle splits the rows into listUpload and listDownload, each paired by
 * index with a Boolean flag list (selectUpload, selectDownload), and each tab's AdapterBackupShare
 * renders one pair. Item taps, select-all, cancel and tab switches update those flags and the
 * shared counter num. Refinsh then derives the title, the select-all label and the bottom
 * copy/delete bar from num. Deleting removes the chosen rows locally first and then posts their
 * uuids to the server; currentTabIndex decides which pair every handler works on.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterBackupShare;
import cn.fentelin.udrive.database.ShareLinkDb;
import cn.fentelin.udrive.dialog.DialogAlert1;
import cn.fentelin.udrive.dialog.DialogShareDetails;
import cn.fentelin.udrive.model.ShareLink;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.TextUtil;
import cn.fentelin.udrive.util.ToastUtils;
import cn.fentelin.udrive.view.dialog.CommonDialog;

import com.alibaba.fastjson.JSON;
import com.ejlchina.okhttps.HttpResult;
import com.ejlchina.okhttps.OkHttps;
import com.ejlchina.okhttps.OnCallback;
import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the TabHost listener so that switching tabs leaves edit mode and clears the
 * selection of the tab being left.
 */
public class ActivityContactsBackupShare extends BaseActivity implements TabHost.OnTabChangeListener{
    public static final String TAG = "ActivityShare";
    /**
     * Tab tags; onTabChanged compares the incoming tag against these to set currentTabIndex, 0 for
     * upload and 1 for download.
     */
    private static final String TAB_UPLOAD = "TAB_UPLOAD";
    private static final String TAB_DOWNLOAD = "TAB_DOWNLOAD";
    private TextView backup_share_copy,backup_share_cancal, tv_select_all, tv_title,mTvEdit, mTvCancle;
    private ImageView mIvBack;
    private RelativeLayout backup_share_show;
    private RecyclerView mRecycUpload;

    private AdapterBackupShare adapterUpload;
    /**
     * Selection flags for listUpload by index. copy and cancal read flag i together with
     * listUpload.get(i), so both lists must keep the same length and order.
     */
    private List<Boolean> selectUpload;
    private RecyclerView mRecycDownload;
    private AdapterBackupShare adapterDownload;
    /**
     * Selection flags for listDownload, kept index-aligned with it in the same way.
     */
    private List<Boolean> selectDownload;

    private TabHost th;
    private List<ShareLink> listUpload = new ArrayList<>();
    private List<ShareLink> listDownload = new ArrayList<>();
    /**
     * Count of selected items in the current tab only. It is reset to 0 on tab change, cancel and
     * delete, recounted after each item tap, and read by Refinsh to pick the UI state.
     */
    private int num = 0;
    // 当前选择的 tab 索引
    private int currentTabIndex = 0;
    /**
     * Loading dialog shown while the selected links are removed in cancal.
     */
    private CommonDialog commonDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_backup_share);

        //设置状态栏颜色
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        commonDialog=new CommonDialog(this);
        initActionBar();
        initView();
        th = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before addTab when the TabHost is obtained with findViewById rather
        // than through a TabActivity.
        th.setup();
        th.addTab(th.newTabSpec(TAB_UPLOAD)
                .setIndicator(getIndicatorView(R.layout.tab_upload_link))
                .setContent(R.id.share_upload_recycle));
        th.addTab(th.newTabSpec(TAB_DOWNLOAD)
                .setIndicator(getIndicatorView(R.layout.tab_download_link))
                .setContent(R.id.share_download_recycle));
        // The listener is attached only after both tabs exist, so the automatic selection of the
        // first tab during addTab does not call onTabChanged before initrecycle has created the
        // adapters and flag lists it uses.
        th.setOnTabChangedListener(this);
        // Runs after initView because it attaches adapters to the RecyclerViews that initView
        // looked up.
        initrecycle();
    }

    private void initView() {
        backup_share_copy = findViewById(R.id.backup_share_copy);
        backup_share_cancal = findViewById(R.id.backup_share_cancal);
        backup_share_show = findViewById(R.id.backup_share_show);
        mRecycUpload = findViewById(R.id.share_upload_recycle);
        mRecycDownload = findViewById(R.id.share_download_recycle);

        // The button handled by cancal opens the delete confirmation; leaving edit mode is done by
        // mTvCancle in the action bar.
        backup_share_cancal.setOnClickListener(view -> cancal());
        backup_share_copy.setOnClickListener(view -> copy());
    }

    protected void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        //自定义的view
        View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_operator, new LinearLayout(this), false);
        //设置显示自定义的view
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        //设置自定义的view
        actionBar.setCustomView(customView);

        //根据layout 布局文件查找控件
        mTvCancle = customView.findViewById(R.id.action_bar_cancle);
        // Initial non-edit state: back and Edit are visible, while Cancel and select-all stay
        // hidden until Edit is pressed.
        mTvCancle.setVisibility(View.GONE);
        mTvEdit = (TextView) customView.findViewById(R.id.action_bar_edit);
        mTvEdit.setVisibility(View.VISIBLE);
        mIvBack = (ImageView) customView.findViewById(R.id.action_bar_operator_iv_back);
        mIvBack.setVisibility(View.VISIBLE);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回操作
                finish();
            }
        });
        tv_title = customView.findViewById(R.id.action_bar_operator_text_title);
        tv_title.setText(getResources().getText(R.string.share_manager));
        tv_select_all = customView.findViewById(R.id.action_bar_operator_text_operator);
        tv_select_all.setVisibility(View.GONE);
        tv_select_all.setText(getResources().getText(R.string.select_files_select_all));
        //设置全选点击事件
        tv_select_all.setOnClickListener(view -> {
            // Toggles between all and none for the current tab. Example: three upload links with
            // none selected means isType_all is false, so the flags become [true,true,true] and
            // num becomes 3. Refinsh then sees num equal to the list size, sets type_all and shows
            // the deselect-all label.
            if (currentTabIndex == 0) {
                //全选逻辑，如果没有全选，则全选，如果已全选，则不选
                if (adapterUpload.isType_all()){
                    // 已全选则不选
                    adapterUpload.setType_all(false);
                    // A fresh flag list is built, sized from the adapter's current list, so it
                    // matches listUpload even after a delete has shortened it.
                    selectUpload = new ArrayList<>();
                    for (int i = 0; i < adapterUpload.getmList().size(); i++) {
                        selectUpload.add(false);
                    }
                    num = 0;
                    adapterUpload.setSelect(selectUpload);
                }else {
                    // 未全选则全选
                    adapterUpload.setType_all(true);
                    selectUpload = new ArrayList<>();
                    for (int i = 0; i < adapterUpload.getmList().size(); i++) {
                        selectUpload.add(true);
                    }
                    // On an empty tab this gives num 0, and Refinsh then sets type_all back to
                    // false, so select-all has no lasting effect there.
                    num = selectUpload.size();
                    adapterUpload.setSelect(selectUpload);
                }
                // Refinsh runs before the redraw so the adapter's type_all and the bar reflect the
                // new count when rows rebind.
                Refinsh();
                adapterUpload.notifyDataSetChanged();
            } else {
                // The same toggle for the download tab, working on selectDownload and
                // adapterDownload.
                if (adapterDownload.isType_all()) {
                    adapterDownload.setType_all(false);
                    selectDownload = new ArrayList<>();
                    for (int i = 0; i < adapterDownload.getmList().size(); i++) {
                        selectDownload.add(false);
                    }
                    num = 0;
                    adapterDownload.setSelect(selectDownload);
                } else {
                    adapterDownload.setType_all(true);
                    selectDownload = new ArrayList<>();
                    for (int i = 0; i < adapterDownload.getmList().size(); i++) {
                        selectDownload.add(true);
                    }
                    num = selectDownload.size();
                    adapterDownload.setSelect(selectDownload);
                }
                Refinsh();
                adapterDownload.notifyDataSetChanged();
            }
        });
        mTvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击后 设置取消相关信息显示，隐藏左侧返回按钮，显示选择框，左侧修改为全选按钮，右侧为取消按钮
                mTvEdit.setVisibility(View.GONE);
                tv_select_all.setVisibility(View.VISIBLE);
                mTvCancle.setVisibility(View.VISIBLE);
                mIvBack.setVisibility(View.GONE);
                // 回调 adapter 中的 notifyDataSetChanged 使之更新 item 布局中选择框的显示
                if (currentTabIndex == 1){
                    adapterDownload.setIsShow(true);
                    adapterDownload.notifyDataSetChanged();
                }else {
                    adapterUpload.setIsShow(true);
                    adapterUpload.notifyDataSetChanged();
                }
            }
        });
        mTvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving edit mode restores the action bar, zeroes num and hides the bottom bar
                // without going through Refinsh.
                mIvBack.setVisibility(View.VISIBLE);
                mTvEdit.setVisibility(View.VISIBLE);
                mTvCancle.setVisibility(View.GONE);
                tv_select_all.setText(getString(R.string.select_files_select_all));
                tv_select_all.setVisibility(View.GONE);
                tv_title.setText(getString(R.string.share_manager));
                num = 0;
                backup_share_show.setVisibility(View.GONE);
                if (currentTabIndex == 1) {
                    // Flags are cleared in place rather than replaced, so the list keeps its
                    // length and stays aligned with listDownload.
                    for (int i = 0; i < selectDownload.size(); i++) {
                        selectDownload.set(i, false);
                    }
                    adapterDownload.setSelect(selectDownload);
                    adapterDownload.setType_all(false);
                    adapterDownload.setIsShow(false);
                    adapterDownload.notifyDataSetChanged();
                }else {
                    for (int i = 0; i < selectUpload.size(); i++) {
                        selectUpload.set(i, false);
                    }
                    adapterUpload.setSelect(selectUpload);
                    adapterUpload.setType_all(false);
                    adapterUpload.setIsShow(false);
                    adapterUpload.notifyDataSetChanged();
                }
            }
        });
    }
    /**
     * For every selected index, passes that link's down_base_url to TextUtil.copy and shows a
     * toast each time. The copy button is enabled by Refinsh only when num is exactly 1.
     */
    private void copy() {
        if (currentTabIndex == 0) {
            for (int i = 0; i < selectUpload.size(); i++) {
                if (selectUpload.get(i)) {
                    TextUtil.copy(this, listUpload.get(i).getDown_base_url());
                    ToastUtils.showNoShort(getString(R.string.copy_success));
                }
            }
        } else {
            for (int i = 0; i < selectDownload.size(); i++) {
                if (selectDownload.get(i)) {
                    TextUtil.copy(this, listDownload.get(i).getDown_base_url());
                    ToastUtils.showNoShort(getString(R.string.copy_success));
                }
            }
        }
    }
    /**
     * Asks for confirmation. On confirm, the selected links of the current tab are removed from
     * the local database and the in-memory lists, and their uuids are then sent to the server's
     * deleteLink operation.
     */
    private void cancal() {
        DialogAlert1.Builder builder = new DialogAlert1.Builder(this)
                .setTitle(getString(R.string.alert_window_tips))
                .setConfirmPrompt(R.string.ok)
                .showSubTitle(getString(R.string.share_delete))
                .setConfirmCallback(new DialogAlert1.ConfirmCallback() {
                    @Override
                    public void confirm() {
                        try {
                            commonDialog.showLoadingDialog(getString(R.string.deleteing));
                            JSONArray array = new JSONArray();
                            // Unselected entries and their flags are copied into new lists in
                            // their original order, so the survivors stay index-aligned after the
                            // selected ones are dropped.
                            List<Boolean> selecttemp = new ArrayList<>();
                            List<ShareLink> listtemp = new ArrayList<>();
                            // 如果当前选择的 Tab 是上传
                            if (currentTabIndex == 0) {
                                for (int i = 0; i < selectUpload.size(); i++) {
                                    if (selectUpload.get(i)) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("uuid", listUpload.get(i).getLink());
                                        // The server type follows the link's own link_type (1
                                        // becomes "download", anything else "upload"), not the tab
                                        // it is listed under.
                                        if (listUpload.get(i).getLink_type() == 1) {
                                            jsonObject.put("type", "download");
                                        } else jsonObject.put("type", "upload");
                                        array.put(jsonObject);
                                        // The local row is deleted as soon as it is found
                                        // selected, before any server response.
                                        ShareLinkDb.getInstance(ActivityContactsBackupShare.this).deleteLink(listUpload.get(i).getId());
                                        backup_share_show.setVisibility(View.GONE);
                                    } else {// 没选中的则添加到临时列表
                                        selecttemp.add(selectUpload.get(i));
                                        listtemp.add(listUpload.get(i));
                                    }
                                }
                                // Dismissed right after the synchronous local work; the network
                                // request below is not waited for.
                                commonDialog.dismissLoadingDialog();
                                // The filtered lists replace the fields and are handed to the
                                // adapter, so later indices refer to the shortened list.
                                selectUpload = selecttemp;
                                listUpload = listtemp;

                                adapterUpload.setmList(listUpload);
                                adapterUpload.setSelect(selectUpload);
                                adapterUpload.notifyDataSetChanged();
                                // 如果当前选择的是下载
                            } else {
                                for (int i = 0; i < selectDownload.size(); i++) {
                                    if (selectDownload.get(i)) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("uuid", listDownload.get(i).getLink());
                                        if (listDownload.get(i).getLink_type() == 1) {
                                            jsonObject.put("type", "download");
                                        } else jsonObject.put("type", "upload");
                                        array.put(jsonObject);
                                        ShareLinkDb.getInstance(ActivityContactsBackupShare.this).deleteLink(listDownload.get(i).getId());
                                        backup_share_show.setVisibility(View.GONE);
                                    } else {
                                        selecttemp.add(selectDownload.get(i));
                                        listtemp.add(listDownload.get(i));
                                    }
                                }
                                commonDialog.dismissLoadingDialog();
                                selectDownload = selecttemp;
                                listDownload = listtemp;
                                adapterDownload.setmList(listDownload);
                                adapterDownload.setSelect(selectDownload);
                                adapterDownload.notifyDataSetChanged();
                            }
                            // Nothing remains selected, so Refinsh hides the bottom bar and
                            // restores the title.
                            num = 0;
                            Refinsh();
                            // Sends the collected {uuid, type} objects as the "uuid" body
                            // parameter; the local deletion has already happened whatever the
                            // server replies.
                            OkHttps.async(Contracts.getUrl("/?controller=explorer&operate=deleteLink"))
                                    .addBodyPara("uuid", array).setOnResBody(new OnCallback<HttpResult.Body>() {
                                @Override
                                public void on(HttpResult.Body body) {
                                    try {
                                        // Expects data.result in the reply. A false result, a
                                        // missing field or a parse error gives no toast, and the
                                        // exception is swallowed.
                                        com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(body.toString());
                                        boolean result = jsonObject.getJSONObject("data").getBoolean("result");
                                        if (result) {
                                            ToastUtils.showNoShort(getString(R.string.share_delete_success));
                                            Log.e("selectUnas", "on: true");
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }).post();
                        } catch (Exception e) {
                            // Exceptions from building the JSON or touching the database are only
                            // printed.
                            e.printStackTrace();
                        }
                    }
                });
        builder.show();
    }
    private void initrecycle() {
        // Fetches every stored link for the current base URL and display user; the tab split is
        // done locally below.
        List<ShareLink> list = ShareLinkDb.getInstance(this).getLinks(Contracts.BASIC_URL, MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser());
        selectDownload = new ArrayList<>();
        selectUpload = new ArrayList<>();

        for (ShareLink shareLink : list) {
            // link_type 1 goes to the download tab and any other value to the upload tab. Each
            // link gets an unselected flag at the same index.
            if (shareLink.getLink_type() == 1) {
                listDownload.add(shareLink);
                selectDownload.add(false);
            } else {
                listUpload.add(shareLink);
                selectUpload.add(false);
            }
        }
        adapterUpload = new AdapterBackupShare(listUpload, this);
        adapterUpload.setSelect(selectUpload);
        mRecycUpload.setLayoutManager(new LinearLayoutManager(this));
        mRecycUpload.setAdapter(adapterUpload);
        adapterUpload.setOnItemClickListener(new AdapterBackupShare.OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                switch (view.getId()) {
                    // Tapping the row and tapping its checkbox both toggle the flag at that
                    // position.
                    case R.id.adapter_share:
                    case R.id.adapter_share_select:
                        if (adapterUpload.getSelect().get(position)){
                            adapterUpload.getSelect().set(position, false);
                        }else adapterUpload.getSelect().set(position, true);
                        // The count is rebuilt from the whole flag list rather than adjusted by
                        // one. Example: flags [true,false,true] give num 2.
                        int num1 = 0;
                        num = num1;
                        for (Boolean b : adapterUpload.getSelect()) {
                            if (b)
                                num1++;
                        }
                        num = num1;
                        Refinsh();
                        // selectUpload is handed back to the adapter before the redraw so the
                        // adapter and this activity use the same flag list.
                        adapterUpload.setSelect(selectUpload);
                        adapterUpload.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onShowDetail(View view, int position) {
                // Shows the details of the tapped link from listUpload; the dialog's confirm
                // callback does nothing.
                DialogShareDetails.Builder builder1 = new DialogShareDetails.Builder(ActivityContactsBackupShare.this)
                        .setShareLink(listUpload.get(position))
                        .setConfirmCallback(new DialogShareDetails.ConfirmCallback() {
                            @Override
                            public void confirm() {}
                        });
                builder1.show();
            }
        });

        adapterDownload = new AdapterBackupShare(listDownload, this);
        adapterDownload.setSelect(selectDownload);
        mRecycDownload.setLayoutManager(new LinearLayoutManager(this));
        mRecycDownload.setAdapter(adapterDownload);
        adapterDownload.setOnItemClickListener(new AdapterBackupShare.OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                switch (view.getId()) {
                    case R.id.adapter_share:
                    case R.id.adapter_share_select:
                        // The same toggle-and-recount for the download tab.
                        if (adapterDownload.getSelect().get(position)){
                            adapterDownload.getSelect().set(position, false);
                        }else adapterDownload.getSelect().set(position, true);
                        int num1 = 0;
                        num = num1;
                        for (Boolean b : adapterDownload.getSelect()) {
                            if (b)
                                num1++;
                        }
                        num = num1;
                        Refinsh();
                        adapterDownload.setSelect(selectDownload);
                        adapterDownload.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onShowDetail(View view, int position) {
                // Detail dialog for the tapped link in listDownload.
                DialogShareDetails.Builder builder1 = new DialogShareDetails.Builder(ActivityContactsBackupShare.this)
                        .setShareLink(listDownload.get(position))
                        .setConfirmCallback(new DialogShareDetails.ConfirmCallback() {
                            @Override
                            public void confirm() {
                            }
                        });
                builder1.show();
            }
        });
    }
    /**
     * Derives the UI state from num for the current tab. Select-all becomes deselect-all only when
     * every item is selected and the list is not empty. Example: num 2 of 2 sets type_all and the
     * deselect label, shows the bar, disables copy, and sets the title to has_select text plus
     * "(2)".
     */
    private void Refinsh() {
        if (currentTabIndex == 0) {
            if ((num == listUpload.size()) && num > 0) {
                adapterUpload.setType_all(true);
                tv_select_all.setText(getResources().getText(R.string.select_files_deselect_all));
                tv_select_all.setVisibility(View.VISIBLE);
            } else {
                adapterUpload.setType_all(false);
                tv_select_all.setText(getResources().getText(R.string.select_files_select_all));
            }
        } else {
            if ((num == listDownload.size()) && num > 0) {
                adapterDownload.setType_all(true);
                tv_select_all.setText(getResources().getText(R.string.select_files_deselect_all));
                tv_select_all.setVisibility(View.VISIBLE);
            } else {
                adapterDownload.setType_all(false);
                tv_select_all.setText(getResources().getText(R.string.select_files_select_all));
            }
        }
        Log.e("TAG", "Refinsh: " + num);
        // With more than one selection only delete stays usable, because copy is disabled.
        if (num > 1) {
            backup_share_show.setVisibility(View.VISIBLE);
            backup_share_copy.setEnabled(false);
            tv_title.setText(getString(R.string.has_select) + "(" + num + ")");
        } else if (num == 1) {
            // Exactly one selection enables copy and also reveals the select-all label.
            backup_share_show.setVisibility(View.VISIBLE);
            backup_share_copy.setEnabled(true);
            tv_select_all.setVisibility(View.VISIBLE);
            tv_title.setText(getString(R.string.has_select) + "(" + num + ")");
        } else {
            // With zero selected the bar is hidden and the plain title returns; select-all
            // visibility is left as it was.
            backup_share_show.setVisibility(View.GONE);
            tv_title.setText(getResources().getText(R.string.share_manager));
        }
    }
    /**
     * 加载 tab 布局
     */
    public View getIndicatorView(int indicator) {
        // Inflated with no parent, since TabHost takes over the indicator view's layout.
        return getLayoutInflater().inflate(indicator, null);
    }
    /**
     * 切换布局
     */
    @Override
    public void onTabChanged(String tag) {
        // Every tab switch leaves edit mode and restores the default action bar before the index
        // changes.
        num = 0;
        mIvBack.setVisibility(View.VISIBLE);
        mTvCancle.setVisibility(View.GONE);
        mTvEdit.setVisibility(View.VISIBLE);
        tv_select_all.setText(getResources().getText(R.string.select_files_select_all));
        backup_share_show.setVisibility(View.GONE);
        tv_select_all.setVisibility(View.GONE);
        tv_title.setText(getResources().getText(R.string.share_manager));
        // Clears the flags and hides the checkboxes of the tab being left, so returning to it
        // starts with nothing selected.
        if (tag.equals(TAB_DOWNLOAD)) {
            currentTabIndex = 1;
            for (int i = 0; i < selectUpload.size(); i++) {
                selectUpload.set(i, false);
            }
            adapterUpload.setIsShow(false);
            adapterUpload.setSelect(selectUpload);
            adapterUpload.notifyDataSetChanged();
        } else if (tag.equals(TAB_UPLOAD)) {
            currentTabIndex = 0;
            for (int i = 0; i < selectDownload.size(); i++) {
                selectDownload.set(i, false);
            }
            adapterDownload.setIsShow(false);
            adapterDownload.setSelect(selectDownload);
            adapterDownload.notifyDataSetChanged();
        }
    }
}
