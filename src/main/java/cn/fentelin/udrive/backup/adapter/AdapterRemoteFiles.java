/*
 * Shows the names of a remote folder's backed-up files as rows, each with an icon resource that
 * FileUtil picks from the name. Rows are obtained through AdapterRemoteImagesGrid.inflate, so they
 * share that adapter's row layout.
 */
package cn.fentelin.udrive.backup.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.FileUtil;

import java.util.List;

/** The backed-up files of a remote folder, by name with their file-type icon. */
public class AdapterRemoteFiles extends BaseAdapter {

	private Context mContext;
	/**
	 * Held by reference; each item is the file name string, which is both the label and the input
	 * for choosing the icon.
	 */
	private List<String> mFiles;

	public AdapterRemoteFiles(Context context, List<String> files) {
		mContext = context;
		mFiles = files;
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String name = mFiles.get(position);
		// The row comes from AdapterRemoteImagesGrid.inflate with the old view passed in; it must
		// contain iv_thumbnail and tv_folder_name, or the lookups return null and setting the icon
		// or text throws.
		convertView = AdapterRemoteImagesGrid.inflate(mContext, convertView, parent);
		((ImageView) convertView.findViewById(R.id.iv_thumbnail)).setImageResource(FileUtil.getResIdForExtension(name, false));
		((TextView) convertView.findViewById(R.id.tv_folder_name)).setText(name);
		// The row returned is the one inflate gave back, not necessarily the convertView that was
		// passed in.
		return convertView;
	}
}
