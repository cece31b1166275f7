/*
 * Backs a list with one row per channel name, reusing recycled rows and colouring the row at the
 * selected index. setSelected only stores the index, so the caller must call notifyDataSetChanged
 * to repaint.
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

/**
 * The audio tracks (channels) of a video, by language; the selected one is marked.
 */
public class AdapterChannels extends BaseAdapter {

	private Context context;
	private List<String> channels;
	/**
	 * -1 matches no position, so no row is highlighted until setSelected is called.
	 */
	private int selected = -1;

	public AdapterChannels(Context context, List<String> channels) {
		this.context = context;
		this.channels = channels;
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_channel, null);
		}
		TextView tv_name = convertView.findViewById(R.id.tv_channel);
		tv_name.setText(channels.get(position));
		// The colour is set on every bind, so a recycled row that was highlighted is reset.
		tv_name.setTextColor(context.getResources().getColor(position == selected ? R.color.preview_selected : R.color.preview_text));
		return convertView;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}
}
