/*
 * Backs a list view with one text row per string from the given list, reusing a passed-in row when
 * there is one and otherwise inflating item_selector.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fentelin.udrive.R;

import java.util.List;

/** 弹出选择框的列表，每项一行文字 */
public class AdapterSelector extends BaseAdapter {

    /**
     * Held by reference, so changes the caller makes to this list show up after
     * notifyDataSetChanged; each position indexes straight into it.
     */
    private List<String> dataList;
    private LayoutInflater inflater;

    public AdapterSelector(List<String> dataList, Context context) {
        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no old row to reuse; inflate with attachToRoot false
        // because the list view adds the row itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_selector, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(dataList.get(position));
        return convertView;
    }
}
