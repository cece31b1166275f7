/*
 * Side popup for choosing a subtitle file, with an on/off toggle. setSubTitles fills the shared
 * file list and sets the marked file. Whether the list or the no-subtitle text shows depends on
 * whether the list is empty and on the toggle state. A tap reports the file, marks it and closes
 * the popup. Toggling either way clears the mark and reports null to the listener. The anchor
 * picks both the animation and the screen position.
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
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterSubtitles;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.widgets.controls.MyToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PopSelectSubtitle extends PopupWindow implements OnItemClickListener,MyToggleButton.onToggleListener{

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
    private ListView lv_subtitles;
    private AdapterSubtitles adapter;
    /**
     * Handed to the adapter in the constructor and changed only in place, so the adapter and
     * onItemClick index the same list.
     */
    private List<File> subTitleFiles = new ArrayList<>();
    private MyToggleButton tg_subtitle;
    /** 没有字幕提示 */
    private TextView tv_no_subtitle;

    /**
     * 构造方法
     * @param activity 上下文
     * @param anchor 弹窗锚点
     */
    public PopSelectSubtitle(Activity activity, int anchor) {
        super(activity);
        this.activity = activity;
        this.anchor = anchor;
        contentView = LayoutInflater.from(activity).inflate(R.layout.popup_select_subtitles, null);
        setContentView(contentView);
        // Width is 250 dp converted to pixels, and height fills the parent.
        setWidth(DensityUtil.dip2px(activity, 250));
        setHeight(LayoutParams.MATCH_PARENT);
        switch (anchor) {
            case ANCHOR_TOP:
                setAnimationStyle(R.style.AnimTop);
                break;
            case ANCHOR_RIGHT:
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
        tg_subtitle = contentView.findViewById(R.id.tg_switch);
        tg_subtitle.setOnToggleListener(this);
        adapter = new AdapterSubtitles(this.activity, subTitleFiles);

        lv_subtitles = contentView.findViewById(R.id.lv_subtitles);
        lv_subtitles.setAdapter(adapter);
        lv_subtitles.setOnItemClickListener(this);

        tv_no_subtitle = contentView.findViewById(R.id.tv_no_subtitle);
    }

    /**
     * 构造方法
     * @param activity 上下文
     */
    public PopSelectSubtitle(Activity activity) {
        this(activity, ANCHOR_RIGHT);
    }

    /**
     * ANCHOR_LEFT and unknown anchors reach default, so the popup is never shown.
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same list the adapter displays, so the tapped row maps directly to
        // its file.
        File file = subTitleFiles.get(position);
        // The listener hears the choice first, then the adapter marks the file and refreshes
        // before the popup closes.
        if(listener != null) {
            listener.onSelectSubtitle(file);
        }
        adapter.setSelected(file);
        adapter.notifyDataSetChanged();
        dismiss();
    }

    onSelectSubtitleListener listener;

    public interface onSelectSubtitleListener {
        void onSelectSubtitle(File file);
    }

    public void setOnSelectSubtitleListener(onSelectSubtitleListener listener) {
        this.listener = listener;
    }

    /**
     * Turning the toggle on shows the list and hides the text; turning it off does the reverse.
     */
    @Override
    public void onToggle(MyToggleButton toggleButton, boolean value) {
        if(value) {
            lv_subtitles.setVisibility(View.VISIBLE);
            tv_no_subtitle.setVisibility(View.GONE);
        } else {
            lv_subtitles.setVisibility(View.GONE);
            tv_no_subtitle.setVisibility(View.VISIBLE);
        }
        // In either direction the mark is cleared and the listener receives null, which is the
        // only null a listener gets from this popup.
        adapter.setSelected(null);
        adapter.notifyDataSetChanged();
        if(listener != null) {
            listener.onSelectSubtitle(null);
        }

    }

    /**
     * An empty list always shows the no-subtitle text. Otherwise the toggle decides, so three
     * files with the toggle off still show only the text. file is marked as selected even if it is
     * not among files.
     */
    public void setSubTitles(List<File> files, File file) {
        subTitleFiles.clear();
        subTitleFiles.addAll(files);
        adapter.setSelected(file);
        adapter.notifyDataSetChanged();

        if(subTitleFiles.size() == 0) {
            lv_subtitles.setVisibility(View.GONE);
            tv_no_subtitle.setVisibility(View.VISIBLE);
        } else {
            if(tg_subtitle.getToggleValue()) {
                lv_subtitles.setVisibility(View.VISIBLE);
                tv_no_subtitle.setVisibility(View.GONE);
            } else {
                lv_subtitles.setVisibility(View.GONE);
                tv_no_subtitle.setVisibility(View.VISIBLE);
            }
        }
    }
}
