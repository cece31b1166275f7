/*
 * Popup for picking a UPnP device to push media to, built on the Cling library's device types. The
 * constructor picks the layout, size, background and animation from the anchor, then wires the
 * device list and its tap listener. show(binder) stores the service binder and starts a
 * once-per-second Handler loop. On each tick the loop adds devices from the binder that the
 * adapter lacks and toggles an empty-list hint. dismiss() cancels the loop. Device taps go to
 * OnDeviceSelectListener, and outside code can also add or remove devices directly through the
 * adapter methods.
 */
package cn.fentelin.udrive.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.Adapter_DMR;
import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.service.ClingUpnpService;

import java.util.List;

import org.fourthline.cling.model.meta.Device;

public class PopSelectPushDevice extends PopupWindow {

    /**右弹窗**/
    public static final int ANCHOR_RIGHT = 1111;
    /**
     * Both right-side variants use a fixed 500 by 700 pixel size, and ANCHOR_RIGHT_1 also switches
     * to a grey background.
     */
    public static final int ANCHOR_RIGHT_1 = 1120;
    public static final int ANCHOR_RIGHT_2 = 1130;
    /**顶弹窗**/
    public static final int ANCHOR_TOP = 2222;
    /**底弹窗**/
    public static final int ANCHOR_BOTTOM = 3333;
    /**左弹窗**/
    public static final int ANCHOR_LEFT = 4444;
    /**
     * Anchor for the compact audio-push layout placed near the top right.
     */
    public static final int TEXT_RIGHT_TOP = 5555;
    /** 弹窗的锚点 */
    private int ancher;
    /** 上下文 */
    private Activity activity;
    /** 弹窗内的view */
    private View contentView;
    /** ListView */
    private ListView lv_device;
    private Adapter_DMR adapter;
    private TextView tv_device;
    private OnDeviceSelectListener listener;
    /**
     * Set by show(binder) and read on every poll tick; nothing else assigns it.
     */
    private ClingUpnpService.LocalBinder localBinder = null;

    /**
     * 构造方法
     * @param activity 上下文
     * @param ancher 弹窗锚点
     */
    public PopSelectPushDevice(Activity activity, int ancher) {
        super(activity);
        this.activity = activity;
        this.ancher = ancher;
        // Default background, which ANCHOR_RIGHT_1 and TEXT_RIGHT_TOP override below.
        setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.roundedrectangle_lightdark));
        switch (ancher) {
            case ANCHOR_TOP:
                setContentView(contentView = LayoutInflater.from(activity).inflate(R.layout.pop_select_push_device_vertical, null));
                setWidth(LayoutParams.MATCH_PARENT);
                setHeight(LayoutParams.WRAP_CONTENT);
                setAnimationStyle(R.style.AnimTop);
                break;
            case ANCHOR_RIGHT:
                setContentView(contentView = LayoutInflater.from(activity).inflate(R.layout.pop_select_push_device_horizontal, null));
                setWidth(LayoutParams.WRAP_CONTENT);
                setHeight(LayoutParams.MATCH_PARENT);
                setAnimationStyle(R.style.AnimRight);
                break;
            // No break here: after setting the grey background, this case continues into
            // ANCHOR_RIGHT_2's layout, fixed size and animation.
            case ANCHOR_RIGHT_1:
                setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.roundedrectangle_grey));
            case ANCHOR_RIGHT_2:
                setContentView(contentView = LayoutInflater.from(activity).inflate(R.layout.pop_select_push_device_horizontal, null));
                setWidth(500);
                setHeight(700);
                setAnimationStyle(R.style.AnimRight);
                break;
            case ANCHOR_BOTTOM:
                setContentView(contentView = LayoutInflater.from(activity).inflate(R.layout.pop_select_push_device_vertical, null));
                setWidth(LayoutParams.MATCH_PARENT);
                setHeight(LayoutParams.WRAP_CONTENT);
                setAnimationStyle(R.style.AnimBottom);
                break;
            case TEXT_RIGHT_TOP:
                setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.roundedrectangle_grey));
                setContentView(contentView = LayoutInflater.from(activity).inflate(R.layout.action_audio_push, null));
                setWidth(LayoutParams.WRAP_CONTENT);
                setHeight(LayoutParams.WRAP_CONTENT);
                setAnimationStyle(R.style.AnimRight);
                break;
            default:
                break;
        }

        setFocusable(true);

        // These lookups rely on one of the cases above having inflated contentView.
        adapter = new Adapter_DMR(activity);
        lv_device = contentView.findViewById(R.id.lv_device);
        tv_device = contentView.findViewById(R.id.tv_device);
        lv_device.setAdapter(adapter);
        // A tap casts the adapter's item at that position to ClingDevice and passes it to the
        // listener. With no listener the tap is ignored and the popup stays open.
        lv_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener!=null){
                    listener.select((ClingDevice)adapter.getItem(position));
                }
            }
        });
    }

    /**
     * 构造方法
     * @param activity 上下文
     */
    public PopSelectPushDevice(Activity activity, int ancher, int id) {
        // This constructor ignores id and sets up content only for TEXT_RIGHT_TOP. It never
        // creates the adapter or the list views, so only the no-argument show() suits instances
        // built this way.
        super(activity);
        this.activity = activity;
        this.ancher = ancher;
        if(ancher == TEXT_RIGHT_TOP) {
            setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.backup_desktop_audiopreview));
            contentView = LayoutInflater.from(activity).inflate(R.layout.action_audio_push, null);
            setContentView(contentView);
            setWidth(LayoutParams.WRAP_CONTENT);
            setHeight(LayoutParams.WRAP_CONTENT);
            setAnimationStyle(R.style.AnimRight);
        }
    }


    /**
     * 构造方法
     * @param activity 上下文
     */
    public PopSelectPushDevice(Activity activity) {
        this(activity, ANCHOR_RIGHT);
    }

    /**
     * Shows only for TEXT_RIGHT_TOP, offset 20 px from the right and 150 px from the top. Every
     * other anchor is shown through show(binder).
     */
    public void show() {
        if(ancher == TEXT_RIGHT_TOP) {
            showAtLocation(activity.getWindow().getDecorView().<View>findViewById(android.R.id.content), Gravity.TOP | Gravity.RIGHT, 20, 150);
        }
    }

    /**
     * Stores the binder for the poll loop and hides the hint early if devices are already listed.
     * It schedules the first poll one second later, then shows the popup by anchor.
     */
    public void show(ClingUpnpService.LocalBinder binder) {
        localBinder = binder;
        if(adapter.getDmsList().size()!=0){
            tv_device.setVisibility(View.GONE);
        }
        mHandler.sendEmptyMessageDelayed(MSG_SEACH, 1000);
        switch (ancher) {
            case ANCHOR_TOP:
                showAtLocation(activity.getWindow().getDecorView().<View>findViewById(android.R.id.content), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                break;
            case ANCHOR_BOTTOM:
                showAtLocation(activity.getWindow().getDecorView().<View>findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case ANCHOR_RIGHT_1:
                showAtLocation(activity.getWindow().getDecorView().<View>findViewById(android.R.id.content), Gravity.TOP | Gravity.RIGHT, 20, 100);
            case ANCHOR_RIGHT_2:
                showAtLocation(activity.getWindow().getDecorView().<View>findViewById(android.R.id.content), Gravity.TOP | Gravity.RIGHT, 20, 200);
                break;
            case ANCHOR_RIGHT:
                showAtLocation(activity.getWindow().getDecorView().<View>findViewById(android.R.id.content), Gravity.RIGHT, 0, 200);
                break;
            default:
                break;
        }
    }

    /**
     * These methods forward to the adapter. The poll loop also uses addDevice for each newly seen
     * device.
     */
    public void nowDevice(Device device){
        Log.e("TAG", "addDevice: ");
        adapter.nowDevice(device);
    }

    public void addDevice(ClingDevice device){
        Log.e("TAG", "addDevice: ");
        adapter.addDevice(device);
    }

    public void addDevices(List<ClingDevice> dmsList) {
        Log.e("TAG", "addDevices: ");
        adapter.addDevices(dmsList);
    }

    public void removeDevice(ClingDevice device){
        adapter.removeDevice(device);
    }

    public int getCount() {
        return adapter.getCount();
    }

    public void setOnDeviceSelectListener(OnDeviceSelectListener listener){
        this.listener = listener;
    }

    public interface OnDeviceSelectListener {
        void select(ClingDevice device);
    }

    /**
     * Message code used only by the periodic device poll; dismiss() removes pending messages by
     * this code.
     */
    private static final int MSG_SEACH = 110;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==MSG_SEACH){
                // The hint reflects the list before this tick's additions. With two devices on the
                // binder and an empty adapter, the first tick shows the hint and adds both, and
                // the next tick hides it.
                if(adapter.getDmsList().size()==0){
                    tv_device.setVisibility(View.VISIBLE);
                }else {
                    tv_device.setVisibility(View.GONE);
                }
                // contains relies on ClingDevice equality, so a device the binder reports on every
                // tick is added only once.
                for (ClingDevice device : localBinder.getDevices()) {
                    if( !adapter.getDmsList().contains(device)){
                        addDevice(device);
                    }
                }
                // Re-posts itself every 1000 ms, so polling continues until dismiss() removes the
                // pending message.
                mHandler.sendEmptyMessageDelayed(MSG_SEACH, 1 * 1000);
            }
        }
    };

    @Override
    public void dismiss() {
        mHandler.removeMessages(MSG_SEACH);
        super.dismiss();
    }
}
