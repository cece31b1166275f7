/*
 * Binds each AbsFile of a held list to a recycled item_folder row showing an icon and the file
 * name. The row is inflated once and its ViewHolder stored as the view's tag, so later calls only
 * rebind. The thumbnail's tag is cleared before each bind. The icon is then chosen as folder,
 * extension-specific icon, generic file, or an asynchronous thumbnail through the shared
 * ImageLoader for five extension codes. The adapter keeps a reference to the caller's list rather
 * than its own copy.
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

/**
 * 选择本地文件夹和远程文件夹的适配器
 *
 */
public class AdapterMoveToFolder extends BaseAdapter {
	
    private List<AbsFile> files;
    private Context context;
    
	public AdapterMoveToFolder(Context context, List<AbsFile> files) {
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

	@SuppressWarnings("rawtypes")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view = convertView;
		// convertView is null only when no row is available to recycle; otherwise its tag already
		// holds the ViewHolder built here earlier.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_folder, null);
			ImageView iv_thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
			TextView tv_name = (TextView) view.findViewById(R.id.tv_folder_name);
			holder = new ViewHolder();
			holder.iv_thumbnail = iv_thumbnail;
			holder.tv_name = tv_name;
			view.setTag(holder);
		}else {
			holder = (ViewHolder) view.getTag();
		}
		
        AbsFile file=files.get(position);
        //先将以前绑定的加载任务取消
        holder.iv_thumbnail.setTag(null);
        if (file.isDirectory()) {
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_folder);
        } else if (file.isFile()) {
        	// Five extension codes from FileUtil.getFileExtension select the thumbnail path below;
        	// any other code falls to getResIdForExtension.
        	int extensionResult= FileUtil.getFileExtension(file);
        	//图片类型的文件加载缩略图
        	if(extensionResult == 11||
        			extensionResult == 59||
        			extensionResult == 58||
        			extensionResult == 60||
        			extensionResult == 61){
        		//显示文件
            	RequestImageEntity requestImageEntity=new RequestImageEntity();
            	requestImageEntity.imageView = holder.iv_thumbnail;
            	// The request carries the file's own server and full path, so local and remote
            	// files both go through the same loader call.
            	requestImageEntity.server = file.getAttachedServer();
            	requestImageEntity.path = file.getFullPath();
            	// The size asked for is double the view's measured size, e.g. 48x48 becomes 96x96,
            	// and 0 if the view hasn't been measured yet.
            	requestImageEntity.reqHeight = holder.iv_thumbnail.getMeasuredHeight()*2;
            	requestImageEntity.reqWidth = holder.iv_thumbnail.getMeasuredWidth()*2;
            	requestImageEntity.loadingResId = R.drawable.list_file_photo;
            	// The identifier tag replaces the null tag set before this branch.
            	holder.iv_thumbnail.setTag(requestImageEntity.getIdentifier());
            	
            	ImageLoader.getInstance().bindBitmapImmediately(requestImageEntity);
            }else{
            	holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(file));
            }

        } else {
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_file);
        }

        
        // Drops one trailing separator from the name, e.g. "music/" is shown as "music".
        String fileName = files.get(position).getFileName();
        if (fileName.endsWith(File.separator)) {
        	fileName = fileName.substring(0, fileName.length() - 1);
		}
        holder.tv_name.setText(fileName);
		return view;
	}
	
	class ViewHolder {
		ImageView iv_thumbnail;  //文件缩略图
		TextView tv_name;		//文件名
	}
	
}
