package cn.fentelin.udrive.backup.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.imageutils.ImageLoader;
import cn.fentelin.imageutils.StreamDownloader;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.FileUtil;

import java.io.File;
import java.util.List;

/** The backed-up photos of a remote album: name and a thumbnail fetched through the downloader. */
public class AdapterRemoteImagesGrid extends BaseAdapter {
	/**
	 * Edge in pixels, used both ways, for both the cache lookup and the fetch; shared with the
	 * album grid.
	 */
	static final int THUMBNAIL_SIZE = 160;

	private Context mContext;
	private StreamDownloader mDownloader;
	private List<String> mPaths;
	private boolean mGridViewIdle = true;
	protected boolean mVideo = false;

	/** The names are the files' full paths on the server; the ids are not needed to show them. */
	public AdapterRemoteImagesGrid(Context context, StreamDownloader downloader, List<String> names, List<String> ids) {
		mContext = context;
		mDownloader = downloader;
		mPaths = names;
	}

	public void setGridViewIdle(boolean idle) {
		mGridViewIdle = idle;
	}

	@Override
	public int getCount() {
		return mPaths.size();
	}

	@Override
	public Object getItem(int position) {
		return mPaths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String path = mPaths.get(position);
		convertView = inflate(mContext, convertView, parent);
		((TextView) convertView.findViewById(R.id.tv_folder_name)).setText(new File(path).getName());
		bindThumbnail(mContext, mDownloader, path, convertView.findViewById(R.id.iv_thumbnail), mGridViewIdle, mVideo);
		return convertView;
	}

	static View inflate(Context context, View convertView, ViewGroup parent) {
		// Inflated against the parent without attaching, so the grid's layout params apply.
		return convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_folder, parent, false);
	}

	/** The cached thumbnail at once, else the file-type icon and, while the grid rests, a fetch of the file. */
	static void bindThumbnail(Context context, StreamDownloader downloader, String path, ImageView imageView, boolean idle, boolean video) {
		ImageLoader loader = ImageLoader.getInstance(context);
		// The memory cache is read even while the grid scrolls; only the fetch waits for rest.
		Bitmap cached = path == null ? null : loader.loadBitmapFromMemCache(path, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Set first, so a recycled view never keeps the previous row's picture.
		imageView.setImageResource(path == null ? R.drawable.list_file_folder : FileUtil.getResIdForExtension(path, false));
		// No fetch while scrolling, and setGridViewIdle doesn't refresh; the caller must redraw
		// the grid after setting idle.
		if (path != null && idle) {
			loader.bindRemoteThumbnail(path, downloader, imageView, THUMBNAIL_SIZE, THUMBNAIL_SIZE, video);
		}
	}
}
