/*
 * Bottom sheet of actions on the files currently selected in the shared MySubjects selection:
 * share links, rename, move, copy and details. onCreate looks up the rows and fills the header
 * from the first selected file. Each show() then re-reads the selection size to enable, disable or
 * hide rows. It also hides the link rows for non-UNAS servers and for local files, and turns the
 * header into a count when several files are selected. A tap on an action row is forwarded to the
 * PopOperationCallback set by the caller, and then the dialog closes.
 */
package cn.fentelin.udrive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.TimeUtil;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

public class DialogOperationMore extends Dialog implements View.OnClickListener{
    public DialogOperationMore(Context context) {
        super(context);
    }

    public DialogOperationMore(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DialogOperationMore(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
    private RelativeLayout layout_container;
    private LinearLayout layout_info;
    private TextView name;
    private TextView date;
    private ImageView file;
    private LinearLayout download_link;
    private LinearLayout upload_link;
    private LinearLayout rename;
    private LinearLayout move_to;
    private LinearLayout copy_to;
    private LinearLayout file_details;
    private TextView btn_cancel;
    /**
     * File the header describes; set in setData, and set again in setButtonsState whenever exactly
     * one file is selected.
     */
    private AbsFile absFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_operation_more);
        initView();
        setData();
    }

    /**
     * Needs at least one selected file, since it reads index 0. A file time of 0 is shown as an
     * empty date rather than being formatted.
     */
    private void setData() {
        absFile = (AbsFile) MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
        name.setText(absFile.getFileName());
        if(absFile.getFileTime() == 0) {
            date.setText("");
        }else {
            date.setText(TimeUtil.getModifyTimeFormat(absFile.getFileTime()));
        }
        // The icon is picked from the file's extension by FileUtil.
        file.setImageResource(FileUtil.getResIdForExtension(absFile));
    }

    private void initView() {
        layout_container = findViewById(R.id.layout_container);
        layout_info = findViewById(R.id.operation_more_view);
        name = findViewById(R.id.name);
        date = findViewById(R.id.date);
        file = findViewById(R.id.file);
        download_link = findViewById(R.id.download_link);
        download_link.setOnClickListener(this);
        upload_link = findViewById(R.id.upload_link);
        upload_link.setOnClickListener(this);
        rename = findViewById(R.id.rename);
        rename.setOnClickListener(this);
        move_to = findViewById(R.id.move_to);
        move_to.setOnClickListener(this);
        copy_to = findViewById(R.id.copy_to);
        copy_to.setOnClickListener(this);
        file_details = findViewById(R.id.file_details);
        file_details.setOnClickListener(this);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
    }

    /**
     * Each action row calls the callback, if one is set, before dismissing, so the callback runs
     * while the dialog is still showing; the cancel button only dismisses.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.download_link:{
                if (callback != null) {
                    callback.downloadLink();
                }
                dismiss();
                break;
            }
            case R.id.upload_link:{
                if (callback != null) {
                    callback.uploadLink();
                }
                dismiss();
                break;
            }
            case R.id.rename:{
                if (callback != null) {
                    callback.rename();
                }
                dismiss();
                break;
            }
            case R.id.move_to:{
                if (callback != null) {
                    callback.move();
                }
                dismiss();
                break;
            }
            case R.id.copy_to:{
                if (callback != null) {
                    callback.copy();
                }
                dismiss();
                break;
            }
            case R.id.file_details:
                if (callback != null) {
                    callback.showDetail();
                }
                dismiss();
                break;
            case R.id.btn_cancel:{

                dismiss();
                break;}
        }
    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first show, so the views exist before their state is
        // set below.
        super.show();
        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        Log.e("TAG", "show: "+MySubjects.getInstance().getServerSubject().isUnas());
        // Order matters. setButtonsState sets link visibility from the selection first; the server
        // check and the local-file check below can then only hide the link rows, never show them
        // again.
        setButtonsState();
        if(!MySubjects.getInstance().getServerSubject().isUnas()) {
            //非UNAS
            download_link.setVisibility(View.GONE);
            upload_link.setVisibility(View.GONE);
        }
        // absFile here is the one setButtonsState has just refreshed when exactly one file is
        // selected.
        if (absFile!=null&&absFile instanceof LocalFileAdapter) {
            //本地文件没有分享链接一说
            download_link.setVisibility(View.GONE);
            upload_link.setVisibility(View.GONE);
        }
        // The MATCH_PARENT width written into params above takes effect only with this call.
        getWindow().setAttributes(params);
        setHeaderState();
    }

    /**
     * With more than one file the name line becomes a count and the date is hidden; for example, 3
     * selected gives "已选择3个文件". With one file, the header written by setData is kept.
     */
    private void setHeaderState() {
        int len = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size();
        if(len > 1) {
            name.setText("已选择"+len+"个文件");
            date.setVisibility(View.GONE);
        }
    }

    /**
     * There are three cases. With none selected, every action is disabled and both link rows are
     * hidden. With one selected, all are enabled, the download link is shown, and the upload link
     * is shown only for a directory. With several selected, the links, rename and details rows are
     * hidden and move and copy stay enabled.
     */
    private void setButtonsState() {
        if(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == 0) {
            rename.setEnabled(false);
            move_to.setEnabled(false);
            copy_to.setEnabled(false);
            upload_link.setEnabled(false);
            download_link.setEnabled(false);
            file_details.setEnabled(false);
            download_link.setVisibility(View.GONE);
            upload_link.setVisibility(View.GONE);
        }else {
            if(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size() == 1) {
                rename.setEnabled(true);
                move_to.setEnabled(true);
                copy_to.setEnabled(true);
                upload_link.setEnabled(true);
                download_link.setEnabled(true);
                file_details.setEnabled(true);
                absFile = (AbsFile) MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
                if(absFile.isDirectory()) {
                    upload_link.setVisibility(View.VISIBLE);
                }else {
                    upload_link.setVisibility(View.GONE);
                }
                download_link.setVisibility(View.VISIBLE);
            }else {
                download_link.setVisibility(View.GONE);
                upload_link.setVisibility(View.GONE);
                rename.setVisibility(View.GONE);
                move_to.setEnabled(true);
                copy_to.setEnabled(true);
                file_details.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The callback may be set before or after showing, since it is read only when a row is tapped.
     */
    public void setPopOperationCallback(PopOperationCallback callback) {
        this.callback = callback;
    }

    private PopOperationCallback callback;

    public interface PopOperationCallback {
        void downloadLink();
        void uploadLink();
        void rename();
        void move();
        void copy();
        void showDetail();
        void transmit();
    }
}
