/*
 * Binds local or remote files to rows that show an icon or thumbnail, a name wrapped to at most
 * two lines, a modification time and a selection control. Selection state lives in the shared
 * MySubjects singleton. Tapping a row's small selector sets the mode subject to 1 and adds the
 * file to the selected-files subject, notifying observers of each. Every bind reads both subjects
 * to choose between the small selector and a big one marked with the file's selection state. Image
 * thumbnails load through ImageLoader, except GIFs on remote servers, which load through
 * ImageUtils.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.ImageUtils;
import cn.fentelin.udrive.util.ScreenUtil;
import cn.fentelin.udrive.util.TextUtil;
import cn.fentelin.udrive.util.TimeUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.File;
import java.util.List;

public class AdapterFile extends BaseAdapter implements View.OnClickListener{

	/**
	 * Horizontal space, in dp, subtracted from the screen width to get the wrap width for the
	 * name.
	 */
	private static final int DP_TEXT_FILE_NAME_WIDTH = 110;
    private static final String TAG = "AdapterFile";

	private Context context;
	private List<AbsFile> files;

	/**
	 * Wrap width in pixels. It stays -1 until adjustText first computes it, and is then kept for
	 * every later row.
	 */
	private int fileNameMaxWidth = -1;

	public AdapterFile(Context context, List<AbsFile> files) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater lif = LayoutInflater.from(context);
			convertView = lif.inflate(R.layout.item_file_list, null);
			ImageView iv_thumbnail = convertView
					.findViewById(R.id.iv_thumbnail);
			TextView tv_name = convertView
					.findViewById(R.id.tv_file_name);
			TextView tv_main_path = convertView
					.findViewById(R.id.tv_file_main_path);
			TextView tv_time = convertView
					.findViewById(R.id.tv_file_time);
			ImageView iv_select_small = convertView
					.findViewById(R.id.iv_select_small);
			ImageView iv_select_big = convertView.findViewById(R.id.iv_select_big);



			holder = new ViewHolder();
			holder.iv_thumbnail = iv_thumbnail;
			holder.tv_main_path = tv_main_path;
			holder.tv_name = tv_name;
			holder.tv_time = tv_time;
			holder.iv_select_small = iv_select_small;
			holder.iv_select_big = iv_select_big;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final AbsFile absFile = files.get(position);
		// A recycled row may still be tied to an earlier file's image, so both its loader tag and
		// its view tag are cleared before this file is bound.
		ImageLoader.getInstance().clearImageViewTag(holder.iv_thumbnail);
		holder.iv_thumbnail.setTag(null);

		if (absFile.isDirectory()) {
			holder.iv_thumbnail.setImageResource(R.drawable.ufile_folder_icon);
		} else {
			// The main-path text is hidden for non-directory rows, while directory rows leave its
			// visibility unchanged.
			holder.tv_main_path.setVisibility(View.GONE);

			// 设置图标
			int ex = FileUtil.getFileExtension(absFile);
			if (ex == 11 || ex == 59
					|| ex == 58 || ex == 60
					|| ex == 61) {
				// 对云盘GIF图片进行特殊处理
				if (absFile.getAttachedServer() instanceof AbsRemoteServer
						&& FileUtil.getFileExtensionChar(absFile).equals(
								".gif")) {

					ImageUtils.getInstance().bind(context, absFile, holder.iv_thumbnail);
				} else {
					RequestImageEntity rie = new RequestImageEntity();
					rie.imageView = holder.iv_thumbnail;
					rie.server = absFile.getAttachedServer();
					rie.path = absFile.getFullPath();
					// Thumbnails are requested at 40dp doubled, in pixels; for example, 240 px per
					// side on a density-3 screen.
					rie.reqHeight = (int) (DensityUtil.dip2px(context, 40) * 2);
					rie.reqWidth = (int) (DensityUtil.dip2px(context, 40) * 2);
					String json = absFile.getFileName();
					// The name must contain a '.', because lastIndexOf otherwise returns -1 and
					// substring throws.
					String ex_png = json.substring(json.lastIndexOf('.')).toLowerCase();
					if(ex_png.equals(".gif"))
					rie.loadingResId = R.drawable.ufile_gif_icon;
					else if(ex_png.equals(".png"))
					rie.loadingResId = R.drawable.ufile_png_icon;
					else if(ex_png.equals(".jpg"))
					rie.loadingResId = R.drawable.ufile_jpg_icon;
					else if(ex_png.equals(".bmp"))
					rie.loadingResId = R.drawable.ufile_bmp_icon;

					
					rie.loadingResId = R.drawable.ufile_picture_icon;
					rie.fileName = absFile.getFileName();
					rie.fileTime = absFile.getFileTime();
					// The identifier is stored both as the default tag and under the
					// R.id.imageView key.
					holder.iv_thumbnail.setTag(rie.getIdentifier());
					holder.iv_thumbnail.setTag(R.id.imageView, rie.getIdentifier());
					ImageLoader.getInstance().bindBitmap(rie);
				}
			} else {
				holder.iv_thumbnail.setImageResource(FileUtil
						.getResIdForExtension(absFile));
			}
		}


		String fileName = absFile.getFileName();

		// A missing name is shown as the text "null", so the steps below do not fail on it.
		if(fileName == null){
			fileName = "null";
		}

		if (fileName.endsWith(File.separator)) {
			fileName = fileName.substring(0, fileName.length() - 1);
		}
		adjustText(holder.tv_name, fileName);

		// A file time of 0 leaves the time text empty instead of formatting it.
		if (absFile.getFileTime() == 0) {
			holder.tv_time.setText("");
		} else {
			holder.tv_time.setText(TimeUtil.getModifyTimeFormat(absFile
					.getFileTime()));
		}

		holder.iv_select_small.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the depth given by Contracts.Depth on a non-local server, selection is
				// refused with a toast, and the mode and selection stay unchanged.
				if(absFile.getFullPath().getDepth() == Contracts.Depth && !MySubjects.getInstance().getServerSubject().isCurrentLocal()){
					Toast.makeText(context, R.string.choose_others, Toast.LENGTH_SHORT).show();
					return;
				}

				// Mode 1 is non-zero, so after this every row shows the big selector on its next
				// bind, per the switch below.
				MySubjects.getInstance().getModeSubject().setMode(1);
				MySubjects.getInstance().getModeSubject().Notify();

				// position is the value captured when this row was bound.
				MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(files.get(position));
				MySubjects.getInstance().getSelectFileSubject().Notify();

			}
		});

		// Mode 0 shows only the small selector. Any other mode shows the big selector, marked
		// selected when the selected-files collection contains this file.
		switch (MySubjects.getInstance().getModeSubject().getMode()) {
			case 0:
				holder.iv_select_big.setVisibility(View.GONE);
				holder.iv_select_small.setVisibility(View.VISIBLE);
				break;

			default:
				holder.iv_select_big.setVisibility(View.VISIBLE);
				holder.iv_select_small.setVisibility(View.GONE);
				if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().contains(files.get(position)))
					holder.iv_select_big.setSelected(true);
				else
					holder.iv_select_big.setSelected(false);
				break;
		}



		return convertView;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){

		}
	}

    /**
     * Computes the wrap width once; for example, a 1080 px screen at density 3 gives 1080 - 330 =
     * 750 px. TextUtil then fits the name into at most two lines of that width, using the view's
     * paint.
     */
    private void adjustText(TextView view, String text) {
        if (fileNameMaxWidth < 0) {
            fileNameMaxWidth = ScreenUtil.getScreenWidth(context) - DensityUtil.dip2px(context, DP_TEXT_FILE_NAME_WIDTH);
        }
        text = TextUtil.getAdjustedMultiLineText(view.getPaint(), text, fileNameMaxWidth, 2);
        view.setText(text);
    }
	/**
	 * Caches one row's child views. It is stored as the row view's tag when the row is inflated.
	 */
	class ViewHolder {
		ImageView iv_thumbnail;
		TextView tv_main_path;
		TextView tv_name;
		TextView tv_time;
		ImageView iv_select_small;
		ImageView iv_select_big;

	}
}
