/*
 * Shows the server's backed-up folders as rows with a fixed folder icon and the folder's name. It
 * keeps names and ids as two parallel lists and hands the pair at a position back from getItem.
 * Rows come from AdapterRemoteImagesGrid.inflate.
 */
package cn.fentelin.udrive.backup.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udrive.R;

import java.util.List;

/** The backed-up folders on the server; an item is the folder's (name, id). */
public class AdapterRemoteFolder extends BaseAdapter {

	private Context mContext;
	private List<String> mNames;
	/**
	 * Parallel to mNames: index i in both lists describes the same folder.
	 */
	private List<String> mIds;

	public AdapterRemoteFolder(Context context, List<String> folderNames, List<String> folderIds) {
		mContext = context;
		mNames = folderNames;
		mIds = folderIds;
	}

	@Override
	public int getCount() {
		// The count comes from the names alone, so mIds must be at least as long, or getItem
		// throws IndexOutOfBoundsException; for example 3 names with 2 ids fails at position 2.
		return mNames.size();
	}

	@Override
	public Object getItem(int position) {
		// Builds a new Pair on each call, so callers should compare items with equals, which for
		// Pair compares both values, rather than by identity.
		return new Pair<String, String>(mNames.get(position), mIds.get(position));
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so it is not the folder's own id from mIds.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Uses the same row layout as AdapterRemoteFiles, but every row gets list_file_folder as
		// its icon whatever the folder holds.
		convertView = AdapterRemoteImagesGrid.inflate(mContext, convertView, parent);
		((ImageView) convertView.findViewById(R.id.iv_thumbnail)).setImageResource(R.drawable.list_file_folder);
		((TextView) convertView.findViewById(R.id.tv_folder_name)).setText(mNames.get(position));
		return convertView;
	}
}
