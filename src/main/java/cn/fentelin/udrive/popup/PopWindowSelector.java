/*
 * Turns the security-protocol popup into a general list selector: the caller supplies strings, an
 * anchor and a listener, and receives the picked position. The layout, the full-width wrap-content
 * size and focusability are fixed here for every caller.
 */
package cn.fentelin.udrive.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import cn.fentelin.udrive.R;

import java.util.List;

/** 底部弹出的选择列表，选中一项后回调其位置并关闭 */
public class PopWindowSelector extends PopWindowSecurityProtocolSelector {

    public PopWindowSelector(Context context, List<String> dataList, View anchor, popSelectorListener listener) {
        this(context, dataList, anchor, new ItemClickListener(listener));
    }

    /**
     * The parent constructor needs the item listener as an argument, but the listener needs this
     * popup in order to dismiss it. So the listener is created first and given the popup right
     * after super returns.
     */
    private PopWindowSelector(Context context, List<String> dataList, View anchor, ItemClickListener itemClickListener) {
        super(context, dataList, anchor, LayoutInflater.from(context).inflate(R.layout.popup_selector, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true, itemClickListener);
        itemClickListener.popWindow = this;
    }

    public interface popSelectorListener {
        void onSelected(int position);
    }

    private static class ItemClickListener implements AdapterView.OnItemClickListener {
        private popSelectorListener listener;
        private PopupWindow popWindow;

        ItemClickListener(popSelectorListener listener) {
            this.listener = listener;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Closes the popup first, then reports the position. With a null listener the popup
            // only closes.
            popWindow.dismiss();
            if (listener != null) {
                listener.onSelected(position);
            }
        }
    }
}
