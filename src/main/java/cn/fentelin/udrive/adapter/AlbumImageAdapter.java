/*
 * Shows photo albums in a RecyclerView, one row per AlbumBean. Each row has a cover image loaded
 * by Glide from a local file path and a caption of the album name followed by its image count.
 * Tapping a row reports its position to the OnItemListener, if one is set. The data list starts
 * null, which shows no rows, until setData supplies one.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.bean.AlbumBean;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class AlbumImageAdapter extends RecyclerView.Adapter{
    private List<AlbumBean> list;//数据源
    private Context context;
    OnItemListener onItemListener;
    public AlbumImageAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ImageViewHolder(LayoutInflater.from(this.context).inflate(R.layout.album_bean_item,null));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ImageViewHolder) holder).bandData(position);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 :list.size();
    }
    public List<AlbumBean> getList(){
        return list;
    }
    public void setData(List<AlbumBean> albumBeans){
        // Replaces the list reference without triggering a refresh.
        this.list = albumBeans;
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView showFirstImage;
        TextView showAlbumName;
        RelativeLayout mRlAlbum;
        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            showFirstImage = (ImageView) itemView.findViewById(R.id.showFirstImage);
            showAlbumName = (TextView) itemView.findViewById(R.id.showAlbumName);
            mRlAlbum = (RelativeLayout) itemView.findViewById(R.id.rl_album);
        }
        private void bandData(int position){
            AlbumBean item = list.get(position);
            // getImageUrl is used as a file system path and wrapped in a File for Glide.
            Glide.with(context).load(new File(item.getImageUrl())).into(showFirstImage);
            // For example, an album named Camera with 12 images shows "Camera(12)".
            showAlbumName.setText(item.getAlbumName() +"("+list.get(position).getImageNum()+")");
            mRlAlbum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemListener != null) {
                        // Passes the bind-time position, which is the index into list.
                        onItemListener.imageItemListener(position);
                    }
                }
            });
        }
    }
    public void setItemListener(OnItemListener onItemListener){
        this.onItemListener = onItemListener;
    }

    public  interface OnItemListener{
        public void  imageItemListener(int postion);
    }
}
