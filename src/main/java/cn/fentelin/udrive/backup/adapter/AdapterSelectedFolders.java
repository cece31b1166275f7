/*
 * Shows the keys of a path map as folder rows, with the internal-storage or SD-card root prefix
 * swapped for a localized label and the text ellipsized to fit the screen width. The constructor
 * reads both root prefixes once and builds the key list. notifyDataSetChanged rebuilds that list
 * from the same map before refreshing, so callers change the map and then notify. Rows are
 * recycled through a ViewHolder stored as the view's tag.
 */
package cn.fentelin.udrive.backup.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.ScreenUtil;
import cn.fentelin.udrive.util.TextUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdapterSelectedFolders extends BaseAdapter{
	/**
	 * Width in dp taken off the screen width to get the space the name text may fill.
	 */
	private static final int NAME_TEXT_MARGINS = 70;
	
	private Context context;
	/**
	 * Only the keys are displayed; the values are never read by this adapter.
	 */
	private HashMap<String,String> pathMap;
	
	/**
	 * Copy of the map's keys in HashMap iteration order, which is unspecified, so row order can
	 * change after a rebuild.
	 */
	private List<String> watchFolderList;
	
	private String internalPathPrefix;
	/**
	 * Stays null when there is no SD card root, so getView checks it before matching.
	 */
	private String sdCardPathPrefix;
	
	private String internalStorage;
	private String sdCard;
	
	public AdapterSelectedFolders(Context context,HashMap<String,String> pathHashMap) {
		this.context=context;
		this.pathMap=pathHashMap;
		this.watchFolderList=new ArrayList<String>();
		this.internalPathPrefix=MyLocalHostServer.getInstance().getInternalRootDir().namePath();
		SmartPath smartPath = MyLocalHostServer.getInstance().getSdcardRootDir();
		if(smartPath!=null){
			this.sdCardPathPrefix=smartPath.namePath();
		}
		this.internalStorage=context.getString(R.string.internal_storage);
		this.sdCard=context.getString(R.string.sdcard);
		// Filled here so getCount is correct before the first notify.
		generateKeyList();
	}
	
	@Override
	public int getCount() {
		return watchFolderList.size();
	}

	@Override
	public Object getItem(int position) {
		return watchFolderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View mView, ViewGroup arg2) {
		ViewHolder holder;
		if(mView==null){
			holder=new ViewHolder();
			mView=LayoutInflater.from(context).inflate(R.layout.item_backup_selected_folders, null);
			ImageView iv_thumbnail=(ImageView) mView.findViewById(R.id.iv_thumbnail);
			TextView tv_name=(TextView) mView.findViewById(R.id.tv_file_name);
			holder.iv_thumbnail=iv_thumbnail;
			holder.tv_name=tv_name;
			mView.setTag(holder);
		}else{
			holder=(ViewHolder) mView.getTag();
		}
		String filePath=watchFolderList.get(position);
		// The internal prefix is tried first. For example, a key "<internal root>/DCIM" is shown
		// as "<internal label>/DCIM". Paths under neither root are shown unchanged.
		if (filePath.startsWith(internalPathPrefix)) {
			filePath = filePath.replaceFirst(internalPathPrefix, internalStorage);
		} else if (!TextUtils.isEmpty(sdCardPathPrefix)
				&& filePath.startsWith(sdCardPathPrefix)) {
			filePath = filePath.replaceFirst(sdCardPathPrefix, sdCard);
		}

		adjustFileName(holder.tv_name, filePath);
		return mView;
	}
	
	public void generateKeyList(){
		// Clearing first drops keys that were removed from the map, so the list mirrors the map.
		watchFolderList.clear();
		watchFolderList.addAll(pathMap.keySet());
	}
	
	// Adjust the showing name in file list
	private void adjustFileName(TextView fileName, String name) {
		// Every row gets the same width, recomputed on each bind.
		final int width = ScreenUtil.getScreenWidth(context) - DensityUtil.dip2px(context, NAME_TEXT_MARGINS);
		fileName.setText(TextUtil.getAdjustedEllipsizeText(fileName.getPaint(), name, width));
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The list is rebuilt before super so the ListView's following getCount and getView calls
		// see the new keys.
		generateKeyList();
		super.notifyDataSetChanged();
	}
	
	/**
	 * The thumbnail view is cached, but getView only fills the name.
	 */
	class ViewHolder{
		ImageView iv_thumbnail;
		TextView tv_name;
	}

}
