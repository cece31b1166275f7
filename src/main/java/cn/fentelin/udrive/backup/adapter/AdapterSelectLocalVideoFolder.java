/*
 * Backs a RecyclerView grid of local video albums, each keyed by folder path with a list of video
 * URIs, where the user ticks albums to back up. pathMap, shared with the caller, maps each ticked
 * path to its remote folder name. The constructor makes sure the phone's DCIM/Camera folder, and
 * the SD card's camera folder when present, exist as keys even with no videos. generateKeyList
 * must run after the album map changes and before binding, because rows are looked up by position
 * in keyList, which places camera albums first. Thumbnails come from the memory cache, or from
 * ImageLoader while the grid is idle. Selection goes through toggleSelection and the
 * merge-or-rename dialogs.
 */
package cn.fentelin.udrive.backup.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.imageutils.ImageLoader;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.util.FileUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterSelectLocalVideoFolder extends RecyclerView.Adapter<AdapterSelectLocalVideoFolder.MyTVHolder>{
	private final static String TAG = "VideoFolder";
	
	private Context context;
	/**
	 * Maps album path to video URIs. The constructor adds camera entries directly into the
	 * caller's map.
	 */
	private Map<String, List<String>> albumsAndPhotos;
	/**
	 * The display order of album paths, filled only by generateKeyList.
	 */
	private List<String> keyList = new ArrayList<String>();
	private HashMap<String, String> pathMap;

	private BitmapFactory.Options options = new BitmapFactory.Options();
	private LayoutInflater mLayoutInflater;
	/**
	 * Overwritten with the display width in the constructor, and used as both width and height
	 * when loading thumbnails.
	 */
	private int imageViewWidth = 100;
	private ImageLoader mLoader;

	/**
	 * While false, thumbnails missing from the memory cache are not requested. The flag is set by
	 * the owner through setGridViewIdle.
	 */
	private boolean isGridViewIdle = true;
	
	private String systemAlbumPath;  // 手机自带的照相机文件夹路径
	private String sdCardAlbumPath;  // SD卡上的相机文件夹路径
	
	public AdapterSelectLocalVideoFolder(Context context, Map<String, List<String>> albumsAndPhotos, HashMap<String, String> pathMap) {

		this.context = context;
		this.albumsAndPhotos = albumsAndPhotos;
		this.pathMap = pathMap;
		this.mLayoutInflater = LayoutInflater.from(context);

		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		WindowManager wdm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		imageViewWidth = wdm.getDefaultDisplay().getWidth();
		
		mLoader = ImageLoader.getInstance(context);
		
		systemAlbumPath = getSystemAlbumPath();
		sdCardAlbumPath = getSdCardAlbumPath();

		// 将手机自带的相机文件夹或者SD卡上的相机文件夹放置在ListMap中，为了显示区分
		if(!this.albumsAndPhotos.containsKey(systemAlbumPath)) {
			this.albumsAndPhotos.put(systemAlbumPath, new ArrayList<String>());
		}
		
		// sdCardAlbumPath is null when there is no card or no camera folder on it, which skips
		// this step.
		if(!TextUtils.isEmpty(sdCardAlbumPath) && !this.albumsAndPhotos.containsKey(sdCardAlbumPath)) {
			this.albumsAndPhotos.put(sdCardAlbumPath, new ArrayList<String>());
		}
	}

	// 获取手机自带的相机文件夹路径
	private String getSystemAlbumPath() {
		File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		String dcimPath = dcimDir.getAbsolutePath();
		File targetFile = new File(dcimPath, "Camera");
		
		return targetFile.getAbsolutePath();
	}
	
	// 获取SD卡上的相机文件夹路径
	private String getSdCardAlbumPath() {
		if(!MyLocalHostServer.getInstance().isHasSdcard()) {
			
			return null;
		}
		
		// Returns null unless DCIM/Camera exists under the SD card root. The system path, by
		// contrast, is returned without any existence check.
		String path = MyLocalHostServer.getInstance().getSdcardRootDir()
											.appendPath("DCIM/Camera");
		File file = new File(path);
		if(file.exists()) {
			
			return file.getAbsolutePath();
		}
		
		return null;
	}
	
	@Override
	public MyTVHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		final int layoutId = R.layout.item_backup_select_album_folder;
		final View view = mLayoutInflater.inflate(layoutId, parent, false);
		final MyTVHolder holder_tv = new MyTVHolder(view);
		
		return holder_tv;
	}
	
	@Override
	public void onBindViewHolder(MyTVHolder holder, final int position) {
		// Relies on keyList having been built by generateKeyList; position indexes that list, not
		// the map.
		final String key = keyList.get(position);
		
		// 检查是否是手机自带相机文件夹
		if(!checkIsSystemAlbum(key)) {
			
			// 检查是否是SD卡上的相机文件夹
			checkIsSdCardAlbum(key);
		}

		if(checkIsInSelectedSet(key)) {
			holder.mIvChack.setImageResource(R.drawable.index_checkbox_active);
		} else {
			holder.mIvChack.setImageResource(R.drawable.index_checkbox_inactive);
		}

		StringBuilder sb = new StringBuilder();

		String albumName = FileUtil.getFolderName(key);
		holder.text_name.setText(albumName);
		
		List<String> uriList = albumsAndPhotos.get(key);

		// The label is the URI count in parentheses: 3 URIs give "(3)". A missing or empty list
		// gives "(0)" and clears the thumbnail.
		if (uriList == null || uriList.size() == 0) {
			sb.append("(0)");
			holder.iv_thumbnail.setImageBitmap(null);
		} else {
			sb.append("(");
			sb.append(String.valueOf(uriList.size()));
			sb.append(")");
			
			// The album's first URI serves as its thumbnail.
			String uri = uriList.get(0);
			String tag = (String) holder.iv_thumbnail.getTag();
			// Comparing the view's tag with the URI avoids clearing and reloading an image already
			// shown for this URI.
			if (!uri.equals(tag)) { // 标记不一致时才重新加载缩略图

				Log.i(TAG,"uri = " + uri + "; tag = " + tag);

				holder.iv_thumbnail.setImageBitmap(null);
				// The memory cache is checked even while scrolling. A load through bindThumbnail
				// starts only while idle, so rows bound during scrolling stay blank until they are
				// bound again.
				Bitmap cacheMap = mLoader.loadBitmapFromMemCache(uri, imageViewWidth, imageViewWidth);
				if (cacheMap != null) {
					Log.i(TAG, "found in memory cache");
					holder.iv_thumbnail.setImageBitmap(cacheMap);
				} else if (isGridViewIdle) {
					bindThumbnail(uri, holder.iv_thumbnail, imageViewWidth);
				}
			}
		}

		holder.text_count.setText(sb.toString());

		// A new listener is created on each bind so it captures the current position.
		holder.mIvChack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				toggleSelection(position);
			}
		});

	}

	protected void bindThumbnail(String uri, ImageView imageView, int width) {
		ImageLoader.getInstance(context).bindLocalVideoThumbnail(uri, imageView, width, width);
	}

	@Override
	public int getItemCount() {
		// Counts map entries, so keyList must hold the same number of keys for keyList.get in
		// onBindViewHolder to stay in range.
		return albumsAndPhotos.size();
	}

	class MyTVHolder extends RecyclerView.ViewHolder {
		ImageView iv_thumbnail;
		TextView text_name;
		TextView text_count;
		ImageView mIvChack;

		MyTVHolder(View itemView) {
			super(itemView);
			iv_thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
			text_name = (TextView) itemView.findViewById(R.id.text_name);
			text_count = (TextView) itemView.findViewById(R.id.text_count);
			mIvChack = (ImageView) itemView.findViewById(R.id.iv_check);
		}
	}
	
	public void setGridViewIdle(boolean isIdle) {
		isGridViewIdle = isIdle;
	}
	
	/**
	 * Rebuilds keyList in the map's iteration order, inserting camera albums at index 0. With both
	 * present, the one met later in iteration ends up first. This method does not notify the
	 * adapter itself.
	 */
	public void generateKeyList() {
		keyList.clear();
		for(String key : albumsAndPhotos.keySet()) {
			if(checkIsSdCardAlbum(key) || checkIsSystemAlbum(key)) {
				keyList.add(0, key);
			} else {
				keyList.add(key);
			}
		}
	}
	
	// 检查是否是手机自带的相册
	private boolean checkIsSystemAlbum(String path) {
		
		if(TextUtils.isEmpty(path))
			return false;
		
		// Drops one trailing separator, so a key like ".../DCIM/Camera/" still matches the stored
		// path without it.
		if(path.endsWith(File.separator))
			path = path.substring(0, path.length() - 1);
		
		return systemAlbumPath.equals(path);
	}
	
	// 检查是否是SD卡上的相册
	private boolean checkIsSdCardAlbum(String path) {
		if(TextUtils.isEmpty(sdCardAlbumPath))
			return false;
		
		if(TextUtils.isEmpty(path))
			return false;
		
		if(path.endsWith(File.separator))
			path = path.substring(0, path.length() -1);
		
		return sdCardAlbumPath.equals(path);
	}
	
	// 检查该文件夹是否已经在已选择的文件夹中
	private boolean checkIsInSelectedSet(String path) {

		return pathMap.keySet().contains(path);
	}
	
	// 检查该远程目录下文件夹名称是否已经存在
	private boolean checkIsRemoteFolderExists(String folderName) {

		// Searches remote names (the values), not local paths, so two different albums with the
		// same folder name clash.
		return pathMap.values().contains(folderName);
	}
	
	/**
	 * An empty keyList returns true, because the loop never finds an unselected key.
	 */
	public boolean isAllAlbumSelected() {
		if(keyList == null)
			return false;

		for(int i = 0; i < keyList.size(); i ++) {
			String path = keyList.get(i);
			if(!checkIsInSelectedSet(path)) 
				return false;
		}
		
		return true;
	}
	
	/**
	 * Adds every unselected album under its default folder name, with no remote-name clash check,
	 * then redraws once. Two albums with the same folder name therefore both map to one remote
	 * name.
	 */
	public void selectAll() {
		if(keyList == null)
			return;
		
		for(int i = 0; i < keyList.size(); i ++) {
			String path = keyList.get(i);
			
			if(checkIsInSelectedSet(path))
				continue;
			
			String folderName = FileUtil.getFolderName(path);
			pathMap.put(path, folderName);
		}
		
		notifyDataSetChanged();
	}
	
	public void unSelectAll() {
		// Clears every selection, including names chosen through the dialogs.
		if(pathMap == null)
			return;
		
		pathMap.clear();
		notifyDataSetChanged();
	}
	
	// 添加或者删除该相册文件夹
	public void toggleSelection(int position) {
		// Deselection is tried first. A new path either gets its folder name at once or, on a
		// clash, waits for the dialog callbacks to update pathMap.
		String path = keyList.get(position);
		
		if(checkIsInSelectedSet(path)) { // 在已选择的映射表中已经存在，则取消选择
			
			pathMap.remove(path);
		} else { // 不是已选择的映射表中存在，检查是否存在与远程目录下文件夹同名，如果已经存在则弹出选择框，否则加入已选择列表

			String folderName = FileUtil.getFolderName(path);
			if(checkIsRemoteFolderExists(folderName)) {
				promptReduplicatedFolder(path, folderName);
			} else {
				pathMap.put(path, folderName);
			}
		}

		notifyDataSetChanged();
	}
	
	// 弹出远程目录下文件夹存在对话框
	private void promptReduplicatedFolder(final String path, final String remoteFolderName) {
		
		// Cancel opens promptNewDir to choose another name. Confirm merges by mapping the path to
		// the existing remote name.
		final DialogAlert.CancelCallback cancelCallback = new DialogAlert.CancelCallback() {
			
			@Override
			public void cancel() {
				promptNewDir(path, remoteFolderName);
			}
		};
		
		DialogAlert.ConfirmCallback confirmCallback = new DialogAlert.ConfirmCallback() {
			
			@Override
			public void confirm() {
				pathMap.put(path, remoteFolderName);
				notifyDataSetChanged();
			}
		};

		String title = context.getString(R.string.backup_select_prompt_dir_exists, remoteFolderName);
		new DialogAlert.Builder(context)
						.setTitle(title)
						.showSubTitle(R.string.backup_select_prompt_whether_merge)
						.showBoldText(false)
						.setCancelPrompt(R.string.backup_select_prompt_customized_dir_name)
						.setConfirmPrompt(R.string.backup_select_prompt_merge)
						.setCancelCallback(cancelCallback)
						.setConfirmCallback(confirmCallback)
						.show();
	}
	
	// 弹出新建文件夹名称提示框
	private void promptNewDir(final String path, final String remoteFolderName) {
		DialogEditText.ConfirmCallback confirmCallback = new DialogEditText.ConfirmCallback() {
			
			@Override
			public void confirm(CharSequence value) {
				
				// Validation runs in order: empty, UTF-8 byte length over 235, legality through
				// FileUtil, then clash. Length counts bytes, so 80 Chinese characters at 3 bytes
				// each (240 bytes) are rejected while 235 ASCII letters pass.
				if(TextUtils.isEmpty(value)) {
					
					int promptInfor = R.string.error_empty_folder_name;
					Toast.makeText(context, promptInfor, Toast.LENGTH_SHORT).show();
					return;
				}
				
				try {
					int byteCount = value.toString().getBytes("UTF-8").length;
					if(byteCount > 235) {

                        Toast.makeText(context, "\u6587\u4ef6\u5939\u540d\u79f0\u957f\u5ea6\u4e0d\u80fd\u5927\u4e8e235\u4e2a\u5b57\u7b26", Toast.LENGTH_SHORT).show();
                        return;
                    }
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				if(!FileUtil.isFolderLegal(value)) {
                    Toast.makeText(context, "\u6587\u4ef6\u5939\u540d\u79f0\u4e0d\u80fd\u5305\u542b\u8868\u60c5\u6216\u7279\u6b8a\u5b57\u7b26\\ / : * ? \" < > |", Toast.LENGTH_SHORT).show();
                } else if(checkIsRemoteFolderExists(value.toString())) {
                    // A clash with the typed name returns to the merge-or-rename dialog with the
                    // original default name, so the two dialogs can alternate until a choice
                    // sticks.
                    promptReduplicatedFolder(path, remoteFolderName);
                } else {
                    pathMap.put(path, value.toString());
                    notifyDataSetChanged();
                }
			}
		};

		new DialogEditText.Builder(context)
						.setTitle(R.string.backup_select_prompt_set_new_dir)
						.showBoldText(false)
						.setContentText(remoteFolderName)
						.setConfirmCallback(confirmCallback)
						.show();
	}

	@Override
	public long getItemId(int i) {
		// The item id is simply the adapter position.
		return i;
	}
	
	
	class ViewHolder {
		ImageView iv_thumbnail;
		TextView tv_name;
		TextView tv_count;
		ImageView iv_select;
	}
}
