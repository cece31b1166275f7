/*
 * Feeds photo thumbnails from one server into a RecyclerView, one square image per PhotoThumbnail.
 * Each bind calls setImage, which builds a RequestImageEntity from the item's path and the server
 * given at construction. It tags the ImageView with the request identifier and passes the request
 * to the shared ImageLoader. An optional click listener reports the bound position.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.PhotoThumbnail;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import java.util.List;

/**
 * 远程相册缩略图界面适配器
 *
 */
public class AdapterPhotoThumbnail extends RecyclerView.Adapter<AdapterPhotoThumbnail.ThumbnailView> {
	/**
	 * Held by reference; items added by the caller show after the adapter is notified.
	 */
	private List<PhotoThumbnail> thumbnailList;
	private Context context;
	private int imageViewWidth;
	private int imageViewHeight;
	private ImageLoader imageLoader;
	private AbsServer curServer;
	private OnItemClickListener clickListener;
	
	public AdapterPhotoThumbnail(Context context, AbsServer server, List<PhotoThumbnail> list) {
		this.context = context;
		this.thumbnailList = list;
		WindowManager manager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		// Each thumbnail is requested as a square of half the display width, e.g. a 1080 px wide
		// display gives 540x540.
		imageViewWidth = manager.getDefaultDisplay().getWidth()/2;
		imageViewHeight = imageViewWidth;
		this.curServer = server;
		imageLoader = ImageLoader.getInstance();
	}
	
	@Override
	public ThumbnailView onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(this.context).inflate(R.layout.item_photo_thumbnail, parent, false);
		ThumbnailView photoView = new ThumbnailView(view);
		return photoView;
	}

	@Override
	public void onBindViewHolder(final ThumbnailView holder, final int position) {
		setImage(thumbnailList.get(position).getPath(), holder.iv_thumbnail);
		// The listener is attached only if it was set before this row was bound, so
		// setOnItemClickListener should be called before the rows are bound.
		if(clickListener != null){
			holder.iv_thumbnail.setOnClickListener(new View.OnClickListener() {  
                @Override
                public void onClick(View view) {  
                	clickListener.onItemClick(position);
                }  
            });  
		}
	}

	@Override
	public int getItemCount() {
		return thumbnailList.size();
	}
	
	public static class ThumbnailView extends RecyclerView.ViewHolder {
		ImageView iv_thumbnail;
		
		public ThumbnailView(View itemView) {
			super(itemView);
			iv_thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
		}
	}
	
	/**
	 * Unlike the file-list adapters, the size is fixed at construction and doesn't depend on the
	 * view's measured size, and loading_small is shown until the bitmap arrives.
	 */
	private void setImage(SmartPath path, ImageView imageView){
		//显示远程图片，设置图片加载信息实体；最后将当前缩略图与该信息绑定并加载图片
		RequestImageEntity entity=new RequestImageEntity();
		entity.imageView = imageView;
		entity.server = curServer;
		entity.path = path;
		entity.reqHeight = imageViewHeight;
		entity.reqWidth = imageViewWidth;
		entity.loadingResId = R.drawable.loading_small;
		imageView.setTag(entity.getIdentifier());
		//直接绑定图片
		imageLoader.bindBitmapImmediately(entity);
	}
	
    //设置item点击监听器  
    public void setOnItemClickListener(OnItemClickListener listener){  
        // Only rows bound after this call get the new listener.
        this.clickListener = listener;  
    }  
      
    //点击监听器接口  
    public interface OnItemClickListener {  
        void onItemClick(int position);  
    }
}
