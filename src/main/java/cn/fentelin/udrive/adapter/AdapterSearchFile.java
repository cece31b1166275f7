/*
 * Shows file search results, each row with a static icon and the file name. The first
 * case-insensitive match of the search term is coloured red. A location line is derived from the
 * file's full path, with the file name cut off and the storage root swapped for a readable label
 * or removed. setRegString changes the term, which applies to rows drawn afterwards. The file list
 * is shared by reference with the caller.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.List;

public class AdapterSearchFile extends BaseAdapter {
    private static final String TAG="AdapterSearchFile";
    private Context context;
    private List<AbsFile> files;
    /**
     * Search term to highlight; null or empty turns highlighting off.
     */
    private String regString;

	public AdapterSearchFile(Context context, List<AbsFile> files) {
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
		ViewHolder holder = null;
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_searched_file_list, null);
			ImageView iv_thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
			TextView tv_name = (TextView) view.findViewById(R.id.tv_file_name);
			TextView tv_location = (TextView) view.findViewById(R.id.tv_file_location);
			holder = new ViewHolder();
			holder.iv_thumbnail = iv_thumbnail;
			holder.tv_name = tv_name;
			holder.tv_location = tv_location;
			
			view.setTag(holder);
		}else {
			holder = (ViewHolder) view.getTag();
		}
		
        // Icons are static only; this adapter never loads thumbnails.
        if (files.get(position).isDirectory()) {
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_folder);
        } else if (files.get(position).isFile()) {
        	holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(files.get(position)));
        } else {
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_file);
        }

        String fileName = files.get(position).getFileName();
        if(!TextUtils.isEmpty(regString)){
        	// The match is found on lowercased copies and its index applied to the original name;
        	// e.g. "MyPhoto.jpg" with term "photo" gives bIndex 2, so characters 2 to 6 ("Photo")
        	// turn red.
        	int bIndex=fileName.toLowerCase().indexOf(regString.toLowerCase());
        	if(bIndex>=0){
        		SpannableStringBuilder spanString = new SpannableStringBuilder(fileName);
        		ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
        		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the match
        		// uncoloured; only the first match is marked.
        		spanString.setSpan(span, bIndex, bIndex+regString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        		holder.tv_name.setText(spanString);
        	}else {
                holder.tv_name.setText(fileName);

			}
        	
        }else{
            holder.tv_name.setText(fileName);

        }
        // The location line is rebuilt on every bind from the file's path and server.
        holder.tv_location.setText(getFileHierarchy(files.get(position)));
		return view;
	}
	
	public void setRegString(String regString){
		this.regString = regString;
	}
	
	class ViewHolder {
		ImageView iv_thumbnail;  //文件缩略图
		TextView tv_name;		//文件名
		TextView tv_location;		//文件所在目录
	}
	
	/**
	 * Cuts the path at the last occurrence of the file name, e.g. "/root/docs/a.txt" with name
	 * "a.txt" gives "/root/docs/"; if the name isn't found the full path is kept.
	 */
	private String getFileHierarchy(AbsFile file){
		String fileHierarchy=file.getFullPath().namePath();
		int end=fileHierarchy.lastIndexOf(file.getFileName());
		if(end>=0){
			fileHierarchy=fileHierarchy.substring(0,end);
		}

		//替换成友好的显示文字，即根据server类型判断应该替换根路径为什么路径，而不是显示真实存储路径
		if(file.getAttachedServer() instanceof MyLocalHostServer){
			// The internal root is tested first, and the SD card root only when a card is present;
			// replaceFirst takes the root path as a regular-expression pattern.
			if(fileHierarchy.startsWith(MyLocalHostServer.getInstance().getInternalRootDir().namePath())){
				//获取内置存储的路径
				fileHierarchy=fileHierarchy.replaceFirst(MyLocalHostServer.getInstance().getInternalRootDir().namePath(), context.getString(R.string.internal_storage));
			}else if(MyLocalHostServer.getInstance().isHasSdcard() && fileHierarchy.startsWith(MyLocalHostServer.getInstance().getSdcardRootDir().namePath())){
				//获取外置存储的路径
				fileHierarchy=fileHierarchy.replaceFirst(MyLocalHostServer.getInstance().getSdcardRootDir().namePath(), context.getString(R.string.sdcard));
			}
		}else{
			//使用的根路径
			String rootString=file.getAttachedServer().getRootDir().namePath();
			// For any other server the root prefix is removed entirely, e.g. root "/share" turns
			// "/share/docs/" into "/docs/"; an empty root leaves the path as is.
			if(fileHierarchy.startsWith(rootString) && (!TextUtils.isEmpty(rootString))){
				fileHierarchy=fileHierarchy.replaceFirst(rootString, "");
			}
		}
		return fileHierarchy;
	}
}
