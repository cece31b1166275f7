/*
 * Side popup that lists channel names and reports which one the user taps. The anchor chosen at
 * construction picks the entry animation, and show() uses the same anchor to pick where the popup
 * appears. setData refills the shared list and marks the highlighted entry. A row tap passes the
 * row position to the optional listener and then closes the popup.
 */
package cn.fentelin.udrive.popup;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterChannels;
import cn.fentelin.udrive.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class PopSelectChannel extends PopupWindow implements OnItemClickListener {

    /**右弹窗**/
    public static final int ANCHOR_RIGHT = 1111;
    /**顶弹窗**/
    public static final int ANCHOR_TOP = 2222;
    /**底弹窗**/
    public static final int ANCHOR_BOTTOM = 3333;
    /**左弹窗**/
    public static final int ANCHOR_LEFT = 4444;
    /** 弹窗的锚点 */
    private int anchor;
    /** 上下文 */
    private Activity activity;
    /** 弹窗内的view */
    private View contentView;
    /** ListView */
    private ListView lv_channel;
    private AdapterChannels adapter;
    /**
     * The same list instance is handed to the adapter in the constructor. setData changes it in
     * place rather than reassigning the field.
     */
    List<String> channels = new ArrayList<>();

    /**
     * 构造方法
     * @param activity 上下文
     * @param anchor 弹窗锚点
     */
    public PopSelectChannel(Activity activity,int anchor) {
        super(activity);
        this.activity = activity;
        this.anchor = anchor;
        contentView = LayoutInflater.from(activity).inflate(R.layout.popup_select_channels, null);
        setContentView(contentView);
        // Width is 250 dp converted to pixels for the device density, and height fills the parent.
        setWidth(DensityUtil.dip2px(activity, 250));
        setHeight(LayoutParams.MATCH_PARENT);
        // The anchor only selects the animation here. ANCHOR_LEFT or any other value keeps the
        // default animation.
        switch (anchor) {
            case ANCHOR_TOP:
                setContentView(contentView);
                setAnimationStyle(R.style.AnimTop);
                break;
            case ANCHOR_RIGHT:
                setContentView(contentView);
                setAnimationStyle(R.style.AnimRight);
                break;
            case ANCHOR_BOTTOM:
                setAnimationStyle(R.style.AnimBottom);
                break;
            default:
                break;
        }

        setFocusable(true);
        setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_popup_video));

        adapter = new AdapterChannels(activity, channels);
        lv_channel = contentView.findViewById(R.id.lv_channel);
        lv_channel.setAdapter(adapter);
        lv_channel.setOnItemClickListener(this);
    }

    /**
     * 构造方法
     * @param activity 上下文
     */
    public PopSelectChannel(Activity activity) {
        this(activity, ANCHOR_RIGHT);
    }

    /**
     * The popup is placed relative to the activity's content view. ANCHOR_LEFT and unknown anchors
     * reach default, so the popup is never shown.
     */
    public void show() {
        switch (anchor) {
            case ANCHOR_TOP:
                showAtLocation(activity.getWindow().getDecorView().<View>findViewById(android.R.id.content),Gravity.TOP | Gravity.CENTER_HORIZONTAL,0,0);
                break;
            case ANCHOR_BOTTOM:
                showAtLocation(activity.getWindow().getDecorView().<View>findViewById(android.R.id.content),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
                break;
            case ANCHOR_RIGHT:
                showAtLocation(activity.getWindow().getDecorView().<View>findViewById(android.R.id.content),Gravity.RIGHT | Gravity.CENTER_VERTICAL,0,0);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the contents, sets the highlighted index and refreshes the list. selected is passed
     * through as given, so 2 with three channels highlights the third.
     */
    public void setData(List<String> channels, int selected) {
        this.channels.clear();
        this.channels.addAll(channels);
        adapter.setSelected(selected);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener is optional; without one a tap only closes the popup. The value reported is
        // the row position, so tapping the first row reports 0.
        if(listener != null) {
            listener.onSelectChannel(position);
        }
        dismiss();
    }

    onSelectChannelListener listener;

    public interface onSelectChannelListener {
        void onSelectChannel(int channel);
    }

    public void setOnSelectChannelListener(onSelectChannelListener listener) {
        this.listener = listener;
    }
}
