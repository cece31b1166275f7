/*
 * Shows a list of AbsFile entries, each row with an icon and a display name. Folders get a folder
 * icon. Files with extension code 11, 58, 59, 60 or 61 get a thumbnail fetched from their attached
 * server through the shared ImageLoader. Other files get an icon chosen by FileUtil, and entries
 * that are neither folders nor files get a generic file icon. Rows are recycled through a
 * ViewHolder kept as the row view's tag.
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

public class AdapterUploadFolder extends BaseAdapter {

    private Context context;
    private List<AbsFile> files;

    public AdapterUploadFolder(Context context, List<AbsFile> files) {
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
        final ViewHolder holder;

        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_folder, null);
            ImageView iv = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
            TextView tv = (TextView) convertView.findViewById(R.id.tv_folder_name);
            holder = new ViewHolder();
            holder.iv_thumbnail = iv;
            holder.tv_name = tv;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AbsFile f = files.get(position);
        // The tag is reset on every bind, so a recycled row never keeps the request identifier of
        // the file it showed before. It is set again below only when a thumbnail is requested.
        holder.iv_thumbnail.setTag(null);
        if(f.isDirectory()) {
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_folder);
        } else if(f.isFile()){
            int ext = FileUtil.getFileExtension(f);
            if(ext == 11 || ext == 58 || ext == 59 || ext == 60 || ext == 61){
                // 缩略图
                RequestImageEntity requestImageEntity = new RequestImageEntity();
                requestImageEntity.imageView = holder.iv_thumbnail;
                requestImageEntity.server = f.getAttachedServer();
                requestImageEntity.path = f.getFullPath();
                // This asks for twice the measured size, so a 48x48 view asks for 96x96. Before
                // the view has been measured both values are 0.
                requestImageEntity.reqHeight = holder.iv_thumbnail.getMeasuredHeight() * 2;
                requestImageEntity.reqWidth = holder.iv_thumbnail.getMeasuredWidth() * 2;
                requestImageEntity.loadingResId = R.drawable.list_file_photo;
                // The tag links the ImageView to this request's identifier before loading starts.
                holder.iv_thumbnail.setTag(requestImageEntity.getIdentifier());
                ImageLoader.getInstance().bindBitmapImmediately(requestImageEntity);
            } else {
                int res = FileUtil.getResIdForExtension(f);
                holder.iv_thumbnail.setImageResource(res);
            }
        } else {
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_file);
        }
        String name = files.get(position).getFileName();
        // Directory names may end in the separator, which is dropped for display, so "photos/"
        // shows as "photos".
        String toShowName = name.endsWith(File.separator) ? name.substring(0, name.length() - 1) : name;
        holder.tv_name.setText(toShowName);

        return convertView;
    }
    class ViewHolder {
        ImageView iv_thumbnail;
        TextView tv_name;
    }
}
