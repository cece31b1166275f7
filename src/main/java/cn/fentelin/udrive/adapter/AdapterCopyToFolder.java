/*
 * Binds folders and files to AdapterView rows, reusing row views through a ViewHolder kept in each
 * view's tag. Directories get a folder icon and certain image extension codes get a thumbnail
 * requested from ImageLoader. Other files get an icon chosen by extension, and entries that are
 * neither file nor directory get a generic file icon. One trailing path separator is removed from
 * each name before display.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;
import java.util.List;

public class AdapterCopyToFolder extends BaseAdapter {
	private Context context;
	private List<AbsFile> files;

	public AdapterCopyToFolder(Context context, List<AbsFile> files) {
		this.context = context;
		this.files = files;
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
		// A null convertView means no recycled row is available. The child views are then found
		// once and cached in the holder, so reused rows skip findViewById.
		if (convertView == null) {
			LayoutInflater lif = LayoutInflater.from(context);
			convertView = lif.inflate(R.layout.item_folder, null);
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

		AbsFile tempFile = files.get(position);
		// Clears an identifier left over from the row this view showed before, so a reused view is
		// not tied to an earlier thumbnail request. Image rows set the tag again below.
		holder.iv_thumbnail.setTag(null);
		if (tempFile.isDirectory()) {
			holder.iv_thumbnail.setImageResource(R.drawable.list_file_folder);
		} else if (tempFile.isFile()) {
			int ex = FileUtil.getFileExtension(tempFile);
			// image types get a loaded thumbnail
			if (ex == 11 || ex == 59
					|| ex == 58 || ex == 60
					|| ex == 61) {
				RequestImageEntity rie = new RequestImageEntity();
				rie.imageView = holder.iv_thumbnail;
				rie.server = tempFile.getAttachedServer();
				rie.path = tempFile.getFullPath();
				// The requested size is twice the view's current measured height and width.
				rie.reqHeight = (int) (holder.iv_thumbnail.getMeasuredHeight() * 2);
				rie.reqWidth = (int) (holder.iv_thumbnail.getMeasuredWidth() * 2);
				rie.loadingResId = R.drawable.list_file_photo;
				// The tag holds the same identifier as the request, which links the view to this
				// file's thumbnail.
				holder.iv_thumbnail.setTag(rie.getIdentifier());
				ImageLoader.getInstance().bindBitmapImmediately(rie);
			} else {
				holder.iv_thumbnail.setImageResource(FileUtil
						.getResIdForExtension(tempFile));
			}
		} else {
			holder.iv_thumbnail.setImageResource(R.drawable.list_file_file);
		}

		String fileName = files.get(position).getFileName();
		// Strips a single trailing separator, so "Photos/" is shown as "Photos" where the
		// separator is '/'.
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
