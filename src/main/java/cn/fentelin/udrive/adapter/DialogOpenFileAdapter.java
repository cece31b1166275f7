/*
 * Lists activities that can open a file; each row shows the app icon and label, both loaded from
 * its ResolveInfo through the PackageManager. An optional list of Booleans, indexed like mList,
 * decides whether a row's icon gets the highlight background or white. Row taps go to the
 * OnItemClickListener with the bind-time position.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;

import java.util.ArrayList;
import java.util.List;

public class DialogOpenFileAdapter extends RecyclerView.Adapter<DialogOpenFileAdapter.ViewHolder> implements View.OnClickListener {

    private List<ResolveInfo> mList;
    private Context mContext;
    private static final String TAG = "RecordsAdapter";
    private PackageManager pm;
    private OnItemClickListener onItemClickListener;
    /**
     * Runs parallel to mList, so entry i flags row i; when it is set it must be at least as long
     * as mList, or get throws during bind.
     */
    private List<Boolean> list;
    private ArrayList<Integer> integers;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_open_file, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;

    }

    public DialogOpenFileAdapter(List<ResolveInfo> mList, Context mContext) {
        this.mList = mList;
        this.mContext = mContext;
        // Fetched once here, so every bind uses the same PackageManager.
        pm = mContext.getPackageManager();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The icon and label are loaded through the PackageManager on every bind.
        holder.open_file_icon.setImageDrawable(mList.get(position).activityInfo.loadIcon(pm));
        holder.open_file_name.setText(mList.get(position).activityInfo.loadLabel(pm));
        // When no flag list is set, the icon background is left unchanged.
        if (list!=null){
            if (list.get(position)){
                holder.open_file_icon.setBackgroundColor(mContext.getResources().getColor(R.color.dialog_open_background));
            } else {
                holder.open_file_icon.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            }
        }
        // The listener is attached only if it was set before binding, so rows bound earlier get it
        // only when rebound.
        if (onItemClickListener != null) {
            holder.open_file.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onClick(v, position);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    public interface OnItemClickListener {
        void onClick(View v, int pos);
    }

    @Override
    public void onClick(View v) {

    }

    public List<Boolean> getList() {
        return list;
    }

    public void setList(List<Boolean> list) {
        this.list = list;
    }

    /**
     * Replaces the data without a refresh; the flags in list still index by position.
     */
    public void setmList(List<ResolveInfo> mList) {
        this.mList = mList;
    }

    public void setIntegers(ArrayList<Integer> integers) {
        this.integers = integers;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView open_file_icon;
        TextView open_file_name;
        ConstraintLayout open_file;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            open_file_icon = itemView.findViewById(R.id.adapter_open_file_icon);
            open_file_name = itemView.findViewById(R.id.adapter_open_file_name);
            open_file = itemView.findViewById(R.id.adapter_open_file);
        }
    }
}
