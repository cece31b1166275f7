/*
 * Shows playback history items as a RecyclerView list, newest entry first, by reading the backing
 * list from its end. Each bound row loads a thumbnail through ImageLoader from the item's image
 * path via a LocalServer, and shows the watched percent, current position and name. In modify mode
 * the row shows a selection overlay that follows each item's chosen flag. Taps, long presses and
 * the more button all go to one OnItemClickListener_r, which must be set before the user touches
 * any row.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.VideoHistoryItem;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.TimeUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

import java.util.List;

public class AdapterVideoHistory extends RecyclerView.Adapter<AdapterVideoHistory.MyTVHolder> {

    /**
     * Shown in reverse order, so the last index appears at adapter position 0.
     */
    protected List<VideoHistoryItem> video_historys;
    private OnItemClickListener_r OnItemClickListener_r;
    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private LocalServer localServer;
    /**
     * When true, bound rows show the selection overlay; a change shows up only when rows are next
     * bound.
     */
    private Boolean modify = false;

    public AdapterVideoHistory(Context mContext, List<VideoHistoryItem> video_historys) {
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
        this.video_historys = video_historys;
        this.localServer = new LocalServer(mContext);
    }

    public void setModify(Boolean modify) {
        this.modify = modify;
    }

    public void setOnItemClickListener(OnItemClickListener_r OnItemClickListener_r) {
        this.OnItemClickListener_r = OnItemClickListener_r;
    }

    @NonNull
    @Override
    public MyTVHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = mLayoutInflater.inflate(R.layout.item_video_history, viewGroup, false);
        MyTVHolder holder = new MyTVHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final MyTVHolder holder, final int position) {
        // 列表按倒序显示
        final VideoHistoryItem item = video_historys.get(getItemCount() - position - 1);
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This is the on-screen position, not an index into video_historys, because the
                // list is displayed reversed.
                int layoutPosition = holder.getLayoutPosition();
                OnItemClickListener_r.onItemClick(holder.itemView, layoutPosition, item, item.getFrom());
            }
        });
        // 设置item监听 --- 长按此视频事件
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                int layoutPosition = holder.getLayoutPosition();
                OnItemClickListener_r.onItemLongClick(holder.itemView, layoutPosition, item, item.getFrom());
                return true;
            }
        });
        Log.e("TAGG", "image path:" + item.getImagepath());
        // 清除控件上的原有任务
        ImageLoader.getInstance().clearImageViewTag(holder.iv_thumbnail);
        // Clears the plain tag as well, so a recycled view carries no earlier identifier before
        // the new one is set.
        holder.iv_thumbnail.setTag(null);
        // 配置申请数据的信息
        RequestImageEntity requestImageEntity = new RequestImageEntity();
        requestImageEntity.imageView = holder.iv_thumbnail;
        requestImageEntity.server = localServer;
        requestImageEntity.path = new SmartPath(item.getImagepath(), item.getImagepath(), true);
        // Asks for a decoded size of twice the pixel size of 200dp on each side.
        requestImageEntity.reqHeight = DensityUtil.dip2px(mContext, 200f) * 2;
        requestImageEntity.reqWidth = DensityUtil.dip2px(mContext, 200f) * 2;
        requestImageEntity.errorResId = R.drawable.video_blank;
        // Tags the view with this request's identifier, the same value that is also stored under
        // the R.id.imageView key below.
        holder.iv_thumbnail.setTag(requestImageEntity.getIdentifier());
        // 设置tag
        holder.iv_thumbnail.setTag(R.id.imageView, requestImageEntity.getIdentifier());
        // bind到后台处理控件上显示
        ImageLoader.getInstance().bindDiskBitmap(requestImageEntity);
        // The percent is stored as a fraction string, so 0.456 becomes 45 after truncation, and
        // anything below 0.01 truncates to 0 and takes the less-than-1% branch; a non-numeric
        // string makes Float.parseFloat throw NumberFormatException.
        int percent = (int) (Float.parseFloat(item.getPercent()) * 100);
        if (percent == 0) {
            holder.playpercent.setText(mContext.getString(R.string.less_then) + " 1%");
        } else {
            holder.playpercent.setText(mContext.getString(R.string.play_p) + " " + percent + "%");
        }
        holder.playtime.setText(TimeUtil.mm2hsm(item.getCurrPosition()));
        holder.tv_name.setText(item.getName());
        if(modify){
            //显示复选框，
            holder.modifyview.setVisibility(View.VISIBLE);
            // The selected state comes from the item itself, so it stays correct when views are
            // recycled.
            if (item.getIschoosed()){
                holder.iv_select_big.setSelected(true);
            }else{
                holder.iv_select_big.setSelected(false);
            }
        } else {
            holder.modifyview.setVisibility(View.GONE);
            holder.iv_select_big.setVisibility(View.VISIBLE);
        }
        holder.video_more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the bind-time position, which is the reversed on-screen index, and reports
                // it as a long press.
                OnItemClickListener_r.onItemLongClick(holder.itemView, position, item, item.getFrom());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return video_historys == null ? 0 : video_historys.size();
    }

    /**
     * Holds the row's child views, found once for each inflated layout.
     */
    class MyTVHolder extends RecyclerView.ViewHolder {

        ImageView iv_thumbnail;
        TextView tv_name;
        TextView playpercent;
        TextView playtime;
        ImageView iv_select_small;
        ImageView iv_select_big;

        RelativeLayout modifyview;

        ImageView video_more;

        MyTVHolder(View view) {
            super(view);
            iv_thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
            tv_name = (TextView) view.findViewById(R.id.name);
            playpercent = (TextView) view.findViewById(R.id.playpercent);
            playtime = (TextView) view.findViewById(R.id.playtime);

            iv_select_small = (ImageView) view.findViewById(R.id.iv_select_small);
            iv_select_big = (ImageView) view.findViewById(R.id.iv_select_big);

            modifyview = (RelativeLayout) view.findViewById(R.id.modifyview);
            video_more = (ImageView) view.findViewById(R.id.video_more);

        }
    }

    /**
     * Both callbacks receive the row view, its adapter position, the item and the item's getFrom
     * value.
     */
    public interface OnItemClickListener_r {

        void onItemClick(View view, int position, VideoHistoryItem path, int from);

        void onItemLongClick(View view, int position, VideoHistoryItem path, int from);
    }

}
