/*
 * Binds folders and files to AdapterView rows using only static icons, with no thumbnail loading.
 * Folders get a folder icon, files get an icon by extension, and anything else gets a generic file
 * icon. Row views are recycled through a ViewHolder kept in each view's tag, and one trailing
 * separator is trimmed from each name.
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
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;
import java.util.List;

public class AdapterDefaultShowingFolder extends BaseAdapter {
	private Context context;
	private List<AbsFile> files;

	public AdapterDefaultShowingFolder(Context context,
			List<AbsFile> fileNames) {
		this.context = context;
		this.files = fileNames;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Row views are found once on inflation and kept in the holder stored as the view's tag,
		// so recycled views reuse them.
		if (convertView == null) {
			LayoutInflater lif = LayoutInflater.from(context);
			convertView = lif.inflate(R.layout.item_folder,
					null);
			ImageView iv_thumbnail = (ImageView) convertView
					.findViewById(R.id.iv_thumbnail);
			TextView tv_name = (TextView) convertView
					.findViewById(R.id.tv_folder_name);

			holder = new ViewHolder();
			holder.iv_thumbnail = iv_thumbnail;
			holder.tv_name = tv_name;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// isDirectory is checked before isFile, and an entry reporting neither falls through to
		// the generic file icon.
		if (files.get(position).isDirectory()) {
			holder.iv_thumbnail.setImageResource(R.drawable.list_file_folder);
		} else if (files.get(position).isFile()) {
			holder.iv_thumbnail.setImageResource(FileUtil
					.getResIdForExtension(files.get(position)));
		} else {
			holder.iv_thumbnail.setImageResource(R.drawable.list_file_file);
		}

		String fileName = files.get(position).getFileName();
		// Only one trailing separator is removed, so "Music/" shows as "Music".
		if (fileName.endsWith(File.separator)) {
			fileName = fileName.substring(0, fileName.length() - 1);
		}
		holder.tv_name.setText(fileName);

		return convertView;
	}

	class ViewHolder {
		ImageView iv_thumbnail;
		TextView tv_name;
	}
}
