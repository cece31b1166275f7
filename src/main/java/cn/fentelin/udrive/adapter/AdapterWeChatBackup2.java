/*
 * Lists backup files (AbsFile) in a RecyclerView with name, readable size, date and a type icon,
 * plus one extra trailing row whose content block is hidden. Selection lives in a HashSet that
 * callers can read or replace. Binding shows the large or small check image depending on whether
 * the file is in that set. The select button and long press report to a FileCommonClick listener.
 * The set is read only during bind, so a change to it shows after the list is rebound.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.backup.WechatBackUp;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class AdapterWeChatBackup2 extends RecyclerView.Adapter<AdapterWeChatBackup2.ViewHolder> implements View.OnClickListener{


    private List<AbsFile> mList;
    private Context mContext;
    private static final String TAG = "BackupWeChatAdapter";
    /**
     * Membership uses AbsFile equals and hashCode, so a file counts as selected only if an equal
     * instance is in the set.
     */
    private HashSet<AbsFile> select = new HashSet<AbsFile>();
    private FileCommonClick OnItemClickListener_r;
    private String type = "";
    public AdapterWeChatBackup2(List<AbsFile> mList, Context mContext){
        this.mList = mList;
        this.mContext = mContext;
    };
    public void setOnItemClickListener(FileCommonClick OnItemClickListener_r){
        this.OnItemClickListener_r = OnItemClickListener_r;
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_wechat_backup2, parent,false);
        ViewHolder holder = new ViewHolder(view);
        return holder;

    }

    @Override
    public void onClick(View v) {

    }
    public List<AbsFile> getmList(){
        return mList;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Positions at or past the list size belong to the extra row added by getItemCount.
        if(mList.size() > position) {
            AbsFile absFile = mList.get(position);
            Log.e(TAG, "size:->" + WechatBackUp.getInstance().getList().size());
            holder.ll_start.setVisibility(View.VISIBLE);
            // For example, 1536 bytes shows as 1.5 KB.
            holder.tv_file_size.setText(readableFileSize(absFile.getFileSize()));
            holder.adapter_wechat_name.setText(absFile.getFileName());

            // Treats getFileTime as epoch milliseconds, as Date expects, and formats the date
            // only, in the device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date(absFile.getFileTime());
            String times = formatter.format(date);

            holder.adapter_wechat_time.setText(times);
            holder.adapter_wechat_img.setImageResource(FileUtil.getResIdForExtension(absFile));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int layoutPosition = holder.getLayoutPosition();

                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int layoutPosition = holder.getLayoutPosition();
                    // Looks up the file by layout position, which can differ from the bind-time
                    // position after inserts or removals; the last argument is always 1.
                    OnItemClickListener_r.onItemLongClick(holder.itemView, layoutPosition, mList.get(layoutPosition), 1);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            holder.iv_select.setVisibility(View.VISIBLE);
            // Exactly one of the two check images is visible on every bound row.
            if (select.contains(absFile)) {
                holder.iv_select_big.setVisibility(View.VISIBLE);
                holder.iv_select_small.setVisibility(View.GONE);
            } else {
                holder.iv_select_big.setVisibility(View.GONE);
                holder.iv_select_small.setVisibility(View.VISIBLE);
            }
            holder.iv_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(OnItemClickListener_r != null){
                        // Passes the bind-time position, unlike the long press, which reads the
                        // layout position.
                        OnItemClickListener_r.onSelectClick(holder.itemView, position, absFile, 1);
                    }
                }
            });
        }else{
            holder.ll_start.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the list size, so the last row is the placeholder with hidden content; a
        // null list gives zero rows.
        return mList == null ? 0 : mList.size()+1;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setmList(List<AbsFile> mList){
        this.mList = mList;
    }
    public void setSelect(HashSet<AbsFile> select) {
        this.select = select;
    }

    public HashSet<AbsFile> getSelect() {
        return select;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView adapter_wechat_img;
        TextView adapter_wechat_name;
        TextView adapter_wechat_time;
        TextView tv_file_backup;
        TextView tv_file_size;

        RelativeLayout iv_select;
        ImageView iv_select_small;
        ImageView iv_select_big;
        LinearLayout ll_start;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            adapter_wechat_name = (TextView) itemView.findViewById(R.id.tv_file_name);
            adapter_wechat_time = (TextView) itemView.findViewById(R.id.tv_file_time);
            adapter_wechat_img = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
            tv_file_backup = itemView.findViewById(R.id.tv_file_backup);
            tv_file_size = itemView.findViewById(R.id.tv_file_size);
            iv_select = (RelativeLayout) itemView.findViewById(R.id.iv_select);
            iv_select_small = (ImageView) itemView.findViewById(R.id.iv_select_small);
            iv_select_big = (ImageView) itemView.findViewById(R.id.iv_select_big);
            ll_start = (LinearLayout) itemView.findViewById(R.id.ll_start);
        }
    }
    public static String readableFileSize(long size) {
        // Zero and negative sizes return "0" with no unit.
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the base-1024 exponent: log10(1536)/log10(1024) is about 1.06, which
        // truncates to 1, so 1536/1024 = 1.5 and the result is "1.5 KB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // The pattern keeps at most one decimal and groups thousands, so 1023 bytes shows as
        // "1,023 B".
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

}
