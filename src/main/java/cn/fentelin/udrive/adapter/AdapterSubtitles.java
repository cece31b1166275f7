/*
 * Lists local subtitle files as rows showing each file's name, and marks one chosen file by
 * putting its selector icon in the selected state. The host sets the choice through setSelected
 * and must redraw the list for it to show, because the choice is only read while rows are being
 * bound.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udrive.R;

import java.io.File;
import java.util.List;

public class AdapterSubtitles extends BaseAdapter {

	private Context context;
	private List<File> subtitleFiles;
	private File selectedFile;

	public AdapterSubtitles(Context context, List<File> subtitleFiles) {
		this.context = context;
		this.subtitleFiles = subtitleFiles;
	}

	@Override
	public int getCount() {
		return subtitleFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return subtitleFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated, and its views cached in a ViewHolder stored as the tag, only when
		// no recycled view is offered; a recycled row reuses its cached holder.
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_subtitle, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.iv_selector = (ImageView) convertView.findViewById(R.id.tv_subtitle_selector);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		File f = subtitleFiles.get(position);
		holder.tv_name.setText(f.getName());
		// File.equals compares paths, and it is false for every row while nothing has been chosen
		// (selectedFile is null).
		if(f.equals(selectedFile)) {
			holder.iv_selector.setSelected(true);
		} else {
			holder.iv_selector.setSelected(false);
		}
		return convertView;
	}
	
	public void setSelected(File file) {
		selectedFile = file;
	}
	class ViewHolder {
		TextView tv_name;
		ImageView iv_selector;
	}

}
