/*
 * Shows a top-anchored list of UPnP devices known to the bound ClingUpnpService. The device
 * currently selected in ClingManager is passed to the adapter by its friendly name. Builder.show()
 * constructs the dialog, and the first show runs onCreate and initView. initView reads the device
 * list from the binder and builds AdapterDeviceList. Tapping the already-selected device just
 * closes the list. Tapping any other device closes it, updates the ClingManager selection and asks
 * DesktopContorl to play on that device. The binder, DesktopContorl and an existing ClingManager
 * selection are all dereferenced without checks.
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
import cn.fentelin.udrive.adapter.AdapterDeviceList;
import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.service.ClingUpnpService;
import cn.fentelin.upnp.service.manager.ClingManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.meta.Device;

/**
 * 控制设备
 *
 */
public class DialogControlDeviceList extends Dialog {

    private Context context;

    private int width;
    private int height;

    private CharSequence nowFilePath;

    private ConfirmCallback confirmCallback;
    private CancelCallback cancelCallback;
    private SelectOpenFileCallback CallBack;

    private RecyclerView recyclerView;
    private List<ClingDevice> list = new ArrayList<>();
    private AdapterDeviceList adapterDeviceList;
    /**
     * Source of the device list. It must be supplied through the Builder, because initView calls
     * it directly.
     */
    private ClingUpnpService.LocalBinder localBinder;
    /**
     * Receives playNewDevice when a different device is tapped.
     */
    private DesktopContorl desktopContorl;


    public DialogControlDeviceList(Context context, int themeResId, Builder builder) {
        super(context, themeResId);
        readValueFromBuilder(builder);
    }

    public DialogControlDeviceList(Context context, Builder builder) {
        super(context, R.style.common_dialog_style1);
        readValueFromBuilder(builder);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_device_list);
        initView();
    }

    /**
     * Runs once from onCreate, after the layout is inflated.
     */
    private void initView() {
        recyclerView = findViewById(R.id.recycle);
        // This local shadows the field of the same name. The click listener below captures this
        // local, so list positions match the rows the adapter shows.
        List<ClingDevice> list = localBinder.getDevices();
        // Assumes ClingManager already holds a selected device. The cast exposes the Cling device
        // details used for the name.
        Device device = (Device) ClingManager.getInstance().getSelectedDevice().getDevice();
        // Stays empty when the device has no details; otherwise it takes the friendly name.
        String selectDevice = "";
        if (device.getDetails() != null) {
            selectDevice = device.getDetails().getFriendlyName();//所连接的设备名称
        }

        adapterDeviceList = new AdapterDeviceList(list, selectDevice);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapterDeviceList);

        // Registers select_device as a child-click view. Taps on the row itself go to the item
        // listener set next.
        adapterDeviceList.addChildClickViewIds(R.id.select_device);
        adapterDeviceList.setOnItemClickListener(new OnItemClickListener() {
                                                     @Override
                                                     public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                                                         // The position indexes the same list the adapter was
                                                         // built from.
                                                         ClingDevice device = list.get(position);
                                                         // An already-selected device only closes the list.
                                                         // For another device, the ClingManager selection is
                                                         // updated before playNewDevice, so the manager
                                                         // already points at the new device when playback
                                                         // starts.
                                                         if (device.isSelected()) {
                                                             DialogControlDeviceList.this.dismiss();
                                                         } else {
                                                             DialogControlDeviceList.this.dismiss();
                                                             ClingManager.getInstance().setSelectedDevice(device);
                                                             desktopContorl.playNewDevice(device.getDevice());
                                                         }

                                                     }
                                                 }
        );


    }

    /**
     * Runs in both constructors, before onCreate, so the binder and DesktopContorl are set before
     * initView uses them.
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
        // Applies the Builder's size after super.show(), then anchors the window to the top of the
        // screen. Both dimensions default to WRAP_CONTENT.
        super.show();
        WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();
        windowLayoutParams.height = this.height;
        windowLayoutParams.width = this.width;
        getWindow().setAttributes(windowLayoutParams);
        getWindow().setGravity(Gravity.TOP);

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
     * Fluent collector of dialog settings. setLocalBinder must be called before show(), since
     * initView uses the binder.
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
                new DialogControlDeviceList(context, themeResId, this).show();
            } else {
                new DialogControlDeviceList(context, this).show();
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
