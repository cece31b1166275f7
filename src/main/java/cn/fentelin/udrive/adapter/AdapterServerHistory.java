/*
 * Lists previously used servers in a RecyclerView and forwards each row's open, edit, delete and
 * menu taps to an OnItemClick listener. Rows are bound from mData, but the shown IP is cut to a
 * length taken from ServerContainer's server history at the same position, so mData is expected to
 * follow that history's order. setmData only swaps the list and does not notify the adapter.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.util.List;

public class AdapterServerHistory extends RecyclerView.Adapter<AdapterServerHistory.MyTVHolder> {
    private List<AbsRemoteServer> mData;
    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private OnItemClick onItemClick;

    public AdapterServerHistory(Context context, List<AbsRemoteServer> mData, OnItemClick onItemClick) {
        mLayoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.onItemClick = onItemClick;
        this.mData = mData;
    }

    public List<AbsRemoteServer> getmData() {
        return mData;
    }

    public void setmData(List<AbsRemoteServer> mData) {
        this.mData = mData;
    }

    @Override
    public MyTVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyTVHolder(mLayoutInflater.inflate(R.layout.item_server_history, parent, false));
    }

    /**
     * Events a row can send: opening a server together with its position, opening the menu, and
     * asking to modify or delete a server.
     */
    public interface OnItemClick {
        void onClick(AbsRemoteServer server, int pos);

        void openMenu();

        void onItemModify(AbsRemoteServer server);

        void onItemDeleted(AbsRemoteServer server);
    }

    class MyTVHolder extends RecyclerView.ViewHolder {
        TextView tv_host_ip;
        TextView tv_host_name;
        ImageView sever_modify;
        ImageView sever_delete;
        ImageView more_options;

        MyTVHolder(View view) {
            super(view);
            tv_host_ip = (TextView) view.findViewById(R.id.tv_host_ip);
            tv_host_name = (TextView) view.findViewById(R.id.tv_host_name);
            sever_delete = (ImageView) view.findViewById(R.id.sever_delete);
            sever_modify = (ImageView) view.findViewById(R.id.sever_modify);
            more_options = (ImageView) view.findViewById(R.id.more_options);

        }
    }

    @Override

    public void onBindViewHolder(final MyTVHolder holder, final int pos) {

        // Keeps all but the last 7 characters, measured on the history entry at pos. The history
        // entry must have at least 7 characters and must not be longer than the mData entry, or
        // substring throws.
        String ip = mData.get(pos).getDisplayAddress().substring(0, ((AbsRemoteServer) ServerContainer.getInstance().getServerHistory().get(pos)).getDisplayAddress().length() - 7);

        holder.tv_host_ip.setText(ip);
        holder.tv_host_name.setText(mData.get(pos).getDisplayAddress());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClick != null) {
                    // Uses the position at click time, so a row that has moved since binding still
                    // reports its current item.
                    int layoutPosition = holder.getLayoutPosition();
                    onItemClick.onClick(mData.get(layoutPosition), layoutPosition);
                }
            }
        });
        holder.sever_modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("TAG", "sever_modify");
                if (onItemClick != null) {
                    // Modify and delete use pos as captured at bind time, unlike the row click
                    // above.
                    onItemClick.onItemModify(mData.get(pos));
                }
            }
        });

        holder.sever_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("TAG", "sever_delete");
                if (onItemClick != null) {
                    onItemClick.onItemDeleted(mData.get(pos));
                }
            }
        });

        holder.more_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("TAG", "more_options");
                if (onItemClick != null) {
                    onItemClick.openMenu();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return mData == null ? 0 : mData.size();

    }


}
