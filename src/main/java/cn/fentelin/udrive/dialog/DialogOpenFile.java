/*
 * Shows a chooser of apps, given as ResolveInfo entries in a four-column grid, for opening or
 * sharing a file. It has actions to use the picked app once, to remember it as always/default, or
 * to reset the saved default. The title comes from the static FileOpen.type, with 0 meaning open
 * and anything else meaning share. The grid's selection is held in booleanList, which runs in
 * parallel with list, together with lastPosition, and showText recolours the action buttons to
 * match it. An action finds the selected app, dismisses the dialog, may store the choice through
 * FileUtil.setAlways, calls SelectOpenFileCallback.start with the package and activity names, and
 * then calls ConfirmCallback. When nothing is selected it shows a toast at most once every four
 * seconds.
 */
package cn.fentelin.udrive.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.DialogOpenFileAdapter;
import cn.fentelin.udrive.util.FileOpen;
import cn.fentelin.udrive.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class DialogOpenFile extends Dialog implements View.OnClickListener{

    private int width;
    private int height;

    private Context context;

    private boolean hideSubtitle = false;
    private boolean showBoldText = true;

    private ConfirmCallback confirmCallback;
    private CancelCallback cancelCallback;

    private TextView dialog_open_file_onle;
    private TextView dialog_open_file_always;
    private TextView dialog_open_file_default;
    private TextView dialog_open_file_recover;
    private SelectOpenFileCallback CallBack;
    private CharSequence link_title;
    private RecyclerView recyclerView;
    private List<ResolveInfo> list;
    private CharSequence error1;
    private DialogOpenFileAdapter dialogOpenFileAdapter;
    private List<Boolean> booleanList;
    /**
     * -1 means no grid item has been tapped yet; after that it holds the index of the last tapped
     * item, whether or not that item is still selected.
     */
    private int lastPosition = -1;
    private TextView dialog_type;
    private LinearLayout ll_1;
    private LinearLayout ll_2;

    public DialogOpenFile(Context context, int themeResId, Builder builder) {
        super(context, themeResId);
        readValueFromBuilder(builder);
    }

    public DialogOpenFile(Context context, Builder builder) {
        super(context, R.style.common_dialog_style);
        readValueFromBuilder(builder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_open_file);

        initView();
    }

    private void initView() {

        dialog_open_file_onle = (TextView)findViewById(R.id.dialog_open_file_onle);
        dialog_open_file_always = (TextView)findViewById(R.id.dialog_open_file_always);
        dialog_open_file_default = (TextView)findViewById(R.id.dialog_open_file_default);
        dialog_open_file_recover = (TextView)findViewById(R.id.dialog_open_file_recover);
        dialog_open_file_onle.setOnClickListener(this);
        dialog_open_file_always.setOnClickListener(this);
        dialog_open_file_default.setOnClickListener(this);
        dialog_open_file_recover.setOnClickListener(this);
        dialog_type = (TextView)findViewById(R.id.dialog_type);
        ll_1 = (LinearLayout)findViewById(R.id.ll_1);
        ll_2 = (LinearLayout)findViewById(R.id.ll_2);
        // FileOpen.type is a static value, read only once when the views are built.
        if(FileOpen.type==0){
            dialog_type.setText("打开方式");
        }else {
            dialog_type.setText("分享方式");
        }

        // ll_1 is shown when a SelectOpenFileCallback was supplied before onCreate, and ll_2
        // otherwise; a later setContactBackupCallBack call does not change which one is visible.
        if (CallBack == null ){
            ll_1.setVisibility(View.GONE);
            ll_2.setVisibility(View.VISIBLE);
        }else {
            ll_1.setVisibility(View.VISIBLE);
            ll_2.setVisibility(View.GONE);
        }


        recyclerView = (RecyclerView)findViewById(R.id.dialog_open_file_recycle);
        // The grid, the adapter and booleanList are set up only when the builder supplied a list
        // of apps.
        if(list!=null){
            // Holds one flag per app at the same index as list, all starting false so that nothing
            // is selected.
            booleanList = new ArrayList<>();
            for (int i=0;i<list.size();i++){
                booleanList.add(false);
            }

            dialogOpenFileAdapter = new DialogOpenFileAdapter(list,getContext());
            dialogOpenFileAdapter.setList(booleanList);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
            recyclerView.setAdapter(dialogOpenFileAdapter);

            dialogOpenFileAdapter.setOnItemClickListener(new DialogOpenFileAdapter.OnItemClickListener() {
                @Override
                public void onClick(View view, int position) {
                    switch (view.getId()){
                        case R.id.adapter_open_file:
                            // Keeps at most one flag true. For example, tapping 2 first sets 2;
                            // tapping 2 again toggles it off; then tapping 5 sets 5 and clears 2.
                            if(lastPosition==-1){
                                booleanList.set(position,true);
                            }else {
                                if (lastPosition==position){
                                    booleanList.set(position,!booleanList.get(position));
                                }else {
                                    booleanList.set(position,true);
                                    booleanList.set(lastPosition,false);
                                }
                            }
                            lastPosition = position ;
                            // Passes the same list instance back to the adapter, then redraws the
                            // whole grid so the old and new selection marks update.
                            dialogOpenFileAdapter.setList(booleanList);
                            dialogOpenFileAdapter.notifyDataSetChanged();
                            showText(booleanList);
                            break;
                    }
                }
            });
        }
    }

    private void showText(List<Boolean> booleanList) {

        // Any true flag gives the three action buttons the txt_button colour; with no selection
        // they turn grey.
        for (Boolean b:booleanList){
            if (b)  {
                dialog_open_file_onle.setTextColor(getContext().getResources().getColor(R.color.txt_button));
                dialog_open_file_always.setTextColor(getContext().getResources().getColor(R.color.txt_button));
                dialog_open_file_default.setTextColor(getContext().getResources().getColor(R.color.txt_button));
                return;
            }

        }
        dialog_open_file_onle.setTextColor(getContext().getResources().getColor(R.color.grey));
        dialog_open_file_always.setTextColor(getContext().getResources().getColor(R.color.grey));
        dialog_open_file_default.setTextColor(getContext().getResources().getColor(R.color.grey));

    }

    private void readValueFromBuilder(Builder builder){
        this.CallBack  = builder.callback ;
        this.list = builder.list ;
        this.context = builder.context;
        this.width = builder.width;
        this.height = builder.height;
        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;
    }

    /**
     * Set to false while a "choose an app" toast is cooling down; mHandler sets it back to true.
     */
    private boolean canToast = true;
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_open_file_recover:
                // The dialog is dismissed before FileUtil.setDefault resets the stored default; no
                // app selection is needed for this action.
                dismiss();
                FileUtil.setDefault(getContext());
                if (null != confirmCallback )
                    confirmCallback.confirm();
                break;
            case R.id.dialog_open_file_onle:
                // Acts on the first true flag, and since the grid keeps at most one flag true,
                // that is the selected app; if none is true the loop ends and the toast is shown
                // instead.
                for (int i = 0 ;i<booleanList.size();i++){
                    if(booleanList.get(i)){
                        dismiss();
                        if(null !=CallBack){
                            CallBack.start(list.get(i).activityInfo.packageName,list.get(i).activityInfo.name);
                        }
                        if (null != confirmCallback )
                            confirmCallback.confirm();

                        return;
                    }
                }
                showToast();
                break;
            case R.id.dialog_open_file_default:
            case R.id.dialog_open_file_always:
                for (int i = 0 ;i<booleanList.size();i++){
                    if(booleanList.get(i)){
                        dismiss();
                        // Stores the app's package name, activity name and label as the remembered
                        // choice, then launches it the same way as the once action; the default
                        // and always buttons share this path.
                        FileUtil.setAlways(list.get(i).activityInfo.packageName,list.get(i).activityInfo.name,(String) list.get(i).activityInfo.loadLabel(context.getPackageManager()),getContext());
                        if(null !=CallBack){
                            CallBack.start(list.get(i).activityInfo.packageName,list.get(i).activityInfo.name);
                        }
                        if (null != confirmCallback )
                            confirmCallback.confirm();
                        return;
                    }
                }
                showToast();
                break;
        }
    }

    /**
     * Message code whose arrival sets canToast back to true.
     */
    private static final int CANTOAST = 1;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == CANTOAST){
                canToast = true;
            }
        }
    };

    private void showToast(){
        if(canToast){
            Toast.makeText(getContext(), R.string.select_open_app,Toast.LENGTH_LONG).show();
            canToast = false;
            // The new thread only posts the delayed message and ends at once. The Handler measures
            // the 4000 ms delay, so repeated taps in that window show no extra toasts.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessageDelayed(CANTOAST,4000);
                }
            }).start();
        }
    }


    /**
     * Only calls Dialog.show; the width and height copied from the builder are not applied to the
     * window here.
     */
    @Override
    public void show() {
        super.show();
    }

    /**
     * Replaces the callback taken from the builder; onClick uses the current value, but row
     * visibility depends on the callback set before onCreate.
     */
    public void setContactBackupCallBack(SelectOpenFileCallback CallBack){
        this.CallBack = CallBack;
    }

    /**
     * 打开方式对话框的构造类
     */
    public  static class Builder {

        /**
         * -1 means no theme was given, so show falls back to common_dialog_style; only a positive
         * id is passed on.
         */
        private int themeResId = -1;
        private int width = WindowManager.LayoutParams.WRAP_CONTENT;
        private int height = WindowManager.LayoutParams.WRAP_CONTENT;
        private SelectOpenFileCallback callback;
        private List<ResolveInfo> list;

        private Context context;

        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public SelectOpenFileCallback getCallback() {
            return callback;
        }

        public Builder setCallback(SelectOpenFileCallback callback) {
            this.callback = callback;
            return this;
        }

        public List<ResolveInfo> getList() {
            return list;
        }

        public Builder setList(List<ResolveInfo> list) {
            this.list = list;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setConfirmCallback(ConfirmCallback confirmCallback) {
            this.confirmCallback = confirmCallback;
            return this;
        }

        public Builder setCancelCallback(CancelCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }

        public  void show() {
            if (themeResId > 0) {
                DialogOpenFile dialog = new DialogOpenFile(context, themeResId, this);
                dialog.show();
            } else {
                DialogOpenFile dialog = new DialogOpenFile(context, this);
                dialog.show();
            }
        }

    }

    public interface ConfirmCallback{
         void confirm();
    }

    public interface CancelCallback{
         void cancel();
    }


    //选择应用的点击事件
    public interface SelectOpenFileCallback {
        /**
         * Receives the selected app's package name and activity class name, both taken from its
         * ResolveInfo.activityInfo.
         */
        void start(String packageName, String name);
        void finash();
    }

}
