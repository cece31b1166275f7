/*
 * Shows a bottom-anchored list of the user's audio and video files, taken from the MySubjects
 * user-file subject. A file is kept when FileUtil accepts its name as video or audio. The current
 * file name, nowFilePath, goes to AdapterControlList to mark the playing entry. Tapping that same
 * file pauses playback through the UPnP binder and leaves the list open. Tapping any other file
 * closes the list and asks DesktopContorl to play it. The Builder supplies the name, binder and
 * DesktopContorl, which readValueFromBuilder copies before onCreate calls initView.
 */
package cn.fentelin.udrive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.DesktopContorl;
import cn.fentelin.udrive.adapter.AdapterControlList;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.upnp.service.ClingUpnpService;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.github.mmin18.widget.RealtimeBlurView;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择要播放的音视频文件
 *
 */
public class DialogControlVideo extends Dialog {

    private Context context;

    private int width;
    private int height;

    private CharSequence nowFilePath;
    private RealtimeBlurView iv_dialog_control;

    private ConfirmCallback confirmCallback;
    private CancelCallback cancelCallback;
    private SelectOpenFileCallback CallBack;

    private RecyclerView recyclerView;
    /**
     * Filtered audio and video files. The adapter and the click listener share this one instance,
     * so a click position maps directly to an entry.
     */
    private List<AbsFile> list = new ArrayList<>();
    private AdapterControlList adapterControlList;
    /**
     * Used only to pause when the playing file is tapped. It must be set when that can happen.
     */
    private ClingUpnpService.LocalBinder localBinder;
    private DesktopContorl desktopContorl;


    public DialogControlVideo(Context context, int themeResId, Builder builder) {
        super(context, themeResId);
        readValueFromBuilder(builder);
    }

    public DialogControlVideo(Context context, Builder builder) {
        super(context, R.style.common_dialog_style1);
        readValueFromBuilder(builder);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_control_list);
        initView();
    }

    /**
     * Runs from onCreate after the layout is inflated; builds the filtered list and wires the
     * adapter.
     */
    private void initView() {
        recyclerView = findViewById(R.id.recycle);
        iv_dialog_control = findViewById(R.id.iv_dialog_control);
        // The full user file list. Only entries passing the name checks below are copied, in their
        // original order.
        List<AbsFile> userFiles = MySubjects.getInstance().getUserFileSubject().getUserFiles();
        for (AbsFile file : userFiles) {
            // A file is kept if either check accepts its name. For example, a name that passes
            // checkVideoName is added even if the audio check rejects it.
            if (FileUtil.checkVideoName(file.getFileName()) ||FileUtil.checkAudioName(file.getFileName())) {
                list.add(file);
            }
        }


        // nowFilePath must be non-null, because toString() is called on it here and again on every
        // click.
        adapterControlList = new AdapterControlList(nowFilePath.toString(), list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapterControlList);
        // Registers item_play as a child-click view. Taps on the row itself go to the item
        // listener below.
        adapterControlList.addChildClickViewIds(R.id.item_play);

        adapterControlList.setOnItemClickListener(new OnItemClickListener() {
                                                      @Override
                                                      public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                                                          AbsFile absFile = list.get(position);
                                                          // Compares the stored value with the bare file name,
                                                          // not a path. Example: with nowFilePath "a.mp4",
                                                          // tapping the entry named "a.mp4" pauses; tapping
                                                          // "b.mp3" closes the dialog and plays that file.
                                                          if (nowFilePath.toString().equals(absFile.getFileName())) {
                                                              // Pauses without dismissing, so the list stays on
                                                              // screen.
                                                              localBinder.pause();
                                                          } else {
                                                              DialogControlVideo.this.dismiss();
                                                              // When no DesktopContorl was supplied, the dialog
                                                              // simply closes and nothing new starts.
                                                              if (desktopContorl != null) {
                                                                  desktopContorl.playNew(absFile);
                                                              }
                                                          }

                                                      }
                                                  }
        );


    }

    /**
     * Runs in both constructors, before onCreate, so nowFilePath, the binder and DesktopContorl
     * are ready for initView.
     */
    private void readValueFromBuilder(Builder builder) {
        this.CallBack = builder.callback;
        this.nowFilePath = builder.nowFilePath;
        this.context = builder.context;

        this.width = builder.width;
        this.height = builder.height;
        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;
        this.localBinder = builder.localBinder;
        this.desktopContorl = builder.desktopContorl;
    }



    /**
     * 显示 dialog
     */
    public void show() {
        // Applies the Builder's size after super.show(), then anchors the window to the bottom of
        // the screen. Both dimensions default to WRAP_CONTENT.
        super.show();
        WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();
        windowLayoutParams.height = this.height;
        windowLayoutParams.width = this.width;
        getWindow().setAttributes(windowLayoutParams);
        getWindow().setGravity(Gravity.BOTTOM);

    }

    /**
     * Replaces the callback that came from the Builder.
     */
    public void setContactBackupCallBack(SelectOpenFileCallback CallBack) {
        this.CallBack = CallBack;
    }

    public interface SelectOpenFileCallback {
        void start(String fileType, String sortType);

        void finash();
    }

    /**
     * Fluent collector of settings. setNowFilePath must be called before show(), since initView
     * reads the name unconditionally.
     */
    public static class Builder {


        private Context context;
        /**
         * A value of -1 means no custom theme; only values above 0 select the themed constructor.
         */
        private int themeResId = -1;

        private String nowFilePath;


        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        private DesktopContorl desktopContorl;
        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;
        private SelectOpenFileCallback callback;
        private ClingUpnpService.LocalBinder localBinder;


        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public DesktopContorl getDesktopContorl() {
            return desktopContorl;
        }

        public Builder setDesktopContorl(DesktopContorl desktopContorl) {
            this.desktopContorl = desktopContorl;
            return this;
        }

        public ClingUpnpService.LocalBinder getLocalBinder() {
            return localBinder;
        }

        public Builder setLocalBinder(ClingUpnpService.LocalBinder localBinder) {
            this.localBinder = localBinder;
            return this;
        }

        public String getNowFilePath() {
            return nowFilePath;
        }

        public Builder setNowFilePath(String nowFilePath) {
            this.nowFilePath = nowFilePath;
            return this;
        }

        public SelectOpenFileCallback getCallback() {
            return callback;
        }

        public Builder setCallback(SelectOpenFileCallback callback) {
            this.callback = callback;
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

        /**
         * Builds and shows a new dialog on each call, with the default style when the theme id is
         * not positive.
         */
        public void show() {
            if (themeResId > 0) {
                new DialogControlVideo(context, themeResId, this).show();
            } else {
                new DialogControlVideo(context, this).show();
            }
        }

    }

    public interface ConfirmCallback {

        void confirm();

    }

    public interface CancelCallback {

        void cancel();

    }
}
