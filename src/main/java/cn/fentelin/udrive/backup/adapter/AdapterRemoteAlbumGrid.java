/*
 * Shows one grid cell per album in a name-to-paths map: the name with its path count, and a
 * thumbnail of the first path drawn by the photo grid's inflate and bindThumbnail helpers. The
 * rows are a sorted copy of the map's keys, rebuilt only in notifyDataSetChanged. The grid stays
 * empty until that is called, and it must be called again after the map changes.
 */
package cn.fentelin.udrive.backup.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fentelin.imageutils.StreamDownloader;
import cn.fentelin.udrive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The backed-up albums on the server: name, photo count and the first photo; an item is the album's name. */
public class AdapterRemoteAlbumGrid extends BaseAdapter {

	private Context mContext;
	private StreamDownloader mDownloader;
	private Map<String, List<String>> mAlbums;
	private List<String> mNames = new ArrayList<String>();
	/**
	 * Set false while the grid scrolls, so bindThumbnail shows only cached bitmaps and starts no
	 * fetch.
	 */
	private boolean mGridViewIdle = true;
	protected boolean mVideo = false;

	public AdapterRemoteAlbumGrid(Context context, StreamDownloader downloader, Map<String, List<String>> album) {
		mContext = context;
		mDownloader = downloader;
		mAlbums = album;
	}

	public void setGridViewIdle(boolean idle) {
		mGridViewIdle = idle;
	}

	@Override
	public void notifyDataSetChanged() {
		mNames.clear();
		mNames.addAll(mAlbums.keySet());
		// Sorting gives a stable order: keys Camera and Beach show as Beach, then Camera.
		Collections.sort(mNames);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mNames.size();
	}

	@Override
	public Object getItem(int position) {
		return mNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String name = mNames.get(position);
		List<String> files = mAlbums.get(name);
		convertView = AdapterRemoteImagesGrid.inflate(mContext, convertView, parent);
		((TextView) convertView.findViewById(R.id.tv_folder_name)).setText(name + " (" + files.size() + ")");
		// An empty album passes a null path, for which bindThumbnail shows the folder icon.
		AdapterRemoteImagesGrid.bindThumbnail(mContext, mDownloader, files.isEmpty() ? null : files.get(0),
				convertView.findViewById(R.id.iv_thumbnail), mGridViewIdle, mVideo);
		return convertView;
	}
}
