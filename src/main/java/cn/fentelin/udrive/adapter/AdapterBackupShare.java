/*
 * Binds share links to RecyclerView rows. Each row shows a file icon, the file name, the creation
 * time, an icon for the link type, and a label for the time left. Callers can provide a selection
 * list that runs parallel to the data, and switch the checkboxes on or off with setIsShow. A
 * listener set before binding gets row clicks through onShowDetail and checkbox clicks through
 * onClick, with the row position.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.ShareLink;
import cn.fentelin.udrive.util.FileUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AdapterBackupShare extends RecyclerView.Adapter<AdapterBackupShare.ViewHolder> implements View.OnClickListener {

    /**
     * Holds the link of the row being bound; it is overwritten on every bind.
     */
    private ShareLink shareLink;
    private List<ShareLink> mList;
    /**
     * Parallel to mList; when set, it must have an entry for every position that is bound.
     */
    private List<Boolean> select;
    private Context mContext;
    private OnItemClickListener onItemClickListener;
    private boolean isShow;
    private boolean type_all = false;

    public boolean isType_all() {
        return type_all;
    }

    public void setType_all(boolean type_all) {
        this.type_all = type_all;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }
    public interface OnItemClickListener {
        void onShowDetail(View view, int position);

        void onClick(View view, int position);
    }

    @Override
    public void onClick(View v) {

    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout adapter_share;
        ImageView adapter_share_icon;// 分享图标
        ImageView adapter_share_select;// 选择框
        ImageView adapter_share_catogare;// 上传下载图标
        TextView adapter_share_name;// 文件名
        TextView adapter_share_userable;// 剩余时间或已失效
        TextView adapter_share_time;// 分享时间

        public ViewHolder(View itemView) {
            super(itemView);
            adapter_share = itemView.findViewById(R.id.adapter_share);
            adapter_share_name = itemView.findViewById(R.id.adapter_share_name);
            adapter_share_time = itemView.findViewById(R.id.adapter_share_time);
            adapter_share_userable = itemView.findViewById(R.id.adapter_share_userable);
            adapter_share_icon = itemView.findViewById(R.id.adapter_share_icon);
            adapter_share_catogare = itemView.findViewById(R.id.adapter_share_catogare);
            adapter_share_select = itemView.findViewById(R.id.adapter_share_select);
        }
    }

    public AdapterBackupShare(List<ShareLink> mList, Context mContext) {
        this.mList = mList;
        this.mContext = mContext;
    }

    /**
     * Only stores the flag; rows already on screen change when they are bound again.
     */
    public void setIsShow(boolean isShow) {
        this.isShow = isShow;
    }
    /**
     * 创建ViewHolder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_backup_share, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    private static final String TAG = "BackupShareAdapter";

    /**
     * 绑定ViewHolder，即对控件进行设置
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        this.shareLink = mList.get(position);
        holder.adapter_share_icon.setImageResource(FileUtil.getResIdForExtension(shareLink.getAbsfile_name(), shareLink.getAbsfile_type() == 0));
        holder.adapter_share_name.setText(shareLink.getAbsfile_name());
        holder.adapter_share_time.setText(shareLink.getCreate_time());
        // A link type of 1 shows the download icon; any other value shows the upload icon.
        holder.adapter_share_catogare.setImageResource(shareLink.getLink_type() == 1 ? R.drawable.ufile_icon_download: R.drawable.ufile_icon_upload);
        String duration = shareLink.getTime();//分享时间DAY
        // The creation time is parsed as epoch milliseconds, so a value that is not numeric throws
        // NumberFormatException.
        long create_time = Long.parseLong(shareLink.getCreate_time());

        // Replaces the raw value set a few lines above with a formatted date.
        holder.adapter_share_time.setText(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(create_time)));
        // The neutral style is reset on every bind because rows are recycled; otherwise the red
        // expired style could carry over to a live link.
        holder.adapter_share_userable.setBackgroundResource(R.drawable.backup_share_bw);
        holder.adapter_share_userable.setTextColor(mContext.getResources().getColor(R.color.txt_button));
        if ("".equals(duration)) {//duration没有时间：永久分享
            holder.adapter_share_userable.setText(R.string.share_longterm);
        } else {
            // The duration is in days. Long.valueOf throws NumberFormatException for text that is
            // neither empty nor numeric.
            long durationAll = Long.valueOf(duration) * 24 * 60 * 60 * 1000;//总时间
            long end_time = create_time + durationAll;
            long now_time = System.currentTimeMillis();
            double mid = (end_time - now_time) * 1.0;
            // Rounds the time left up to whole days. Example: a 3-day share created 1 day ago has
            // 2 days left, and ceil(2.0) gives 2. With 5 hours left, ceil(0.208) gives 1 day. Two
            // hours past the end, ceil(-0.083) gives 0.
            int day = (int) Math.ceil(mid / (24 * 60 * 60 * 1000));
            Log.e(TAG, "day:" + day);
            int hour = 0;
            if (day < 0.01 && end_time > now_time) {// 小时
                hour = (int) Math.ceil(mid / (60 * 60 * 1000));//hour
            }
            if (day > 0.01) {
                holder.adapter_share_userable.setText(day + " " + mContext.getString(R.string.share_day));
            } else if (hour > 0.01) {
                holder.adapter_share_userable.setText(hour + " " + mContext.getString(R.string.share_hour));
            } else {
                holder.adapter_share_userable.setText(R.string.share_over);
                holder.adapter_share_userable.setBackgroundResource(R.drawable.backup_share_rw);
                holder.adapter_share_userable.setTextColor(mContext.getResources().getColor(R.color.red));
            }
        }
        // Selection state is shown only when a selection list has been set.
        if (select != null) {
            if (select.get(position)) {
                holder.adapter_share_select.setSelected(true);
            } else {
                holder.adapter_share_select.setSelected(false);
            }
        }
        if (isShow) {
            holder.adapter_share_select.setVisibility(View.VISIBLE);
        } else {
            holder.adapter_share_select.setVisibility(View.GONE);
        }
        // Click listeners are attached only if a listener exists when the row is bound, so
        // setOnItemClickListener must be called before binding.
        if (onItemClickListener != null) {
            holder.adapter_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onShowDetail(v, position);
                }
            });
            holder.adapter_share_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){
                    onItemClickListener.onClick(v, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    //对数据进行修改
    public void setmList(List<ShareLink> mList) {
        this.mList = mList;
    }

    public List<ShareLink> getmList() {
        return mList;
    }

    public void setSelect(List<Boolean> select) {
        this.select = select;
    }

    public List<Boolean> getSelect() {
        return select;
    }
}
