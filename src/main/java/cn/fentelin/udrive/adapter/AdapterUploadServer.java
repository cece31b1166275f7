/*
 * Lists remote servers as rows, each with an icon from ServerContainer, the display address and
 * the display user, and shows a check mark on at most one row. selectIndex records that row: it is
 * -1 until toggleSelection sets a position, and getSelectedServer reads the server at that index.
 * The host must redraw the list for a new mark to appear.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.util.ArrayList;
import java.util.List;

public class AdapterUploadServer extends BaseAdapter {

    private Context context;
    private List<AbsRemoteServer> remoteServers = new ArrayList<>();
    /**
     * A value of -1 means no row is selected; no list position matches it, so no check mark is
     * shown.
     */
    private int selectIndex = -1;

    public AdapterUploadServer(Context context, List<AbsRemoteServer> servers) {
        this.context = context;
        this.remoteServers = servers;
    }

    @Override
    public int getCount() {
        return remoteServers.size();
    }

    @Override
    public Object getItem(int position) {
        return remoteServers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_upload_server_list, null);
            ImageView iv = (ImageView) convertView.findViewById(R.id.iv_server);
            TextView tv1 = (TextView) convertView.findViewById(R.id.tv_server_ip);
            TextView tv2 = (TextView) convertView.findViewById(R.id.tv_server_type);
            ImageView iv_se = (ImageView) convertView.findViewById(R.id.iv_select);
            holder = new ViewHolder();
            holder.iv_server = iv;
            holder.tv_ip = tv1;
            holder.tv_type = tv2;
            holder.iv_selected = iv_se;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AbsRemoteServer server = remoteServers.get(position);
        holder.tv_type.setText(server.getDisplayUser());
        holder.iv_server.setImageResource(ServerContainer.getServerResId(server));
        holder.tv_ip.setText(server.getDisplayAddress());
        // Only the row whose position equals selectIndex shows the mark. Every other row sets it
        // to GONE, which also clears a mark left on a recycled view.
        if(selectIndex == position) {
            // 当前被选中
            holder.iv_selected.setVisibility(View.VISIBLE);
        } else {
            holder.iv_selected.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * This assigns the position rather than flipping it, so calling it twice with the same
     * position keeps that row selected.
     */
    public void toggleSelection(int position) {
        selectIndex = position;
    }
    /**
     * Precondition: a position must have been set first; with the initial -1, List.get throws
     * IndexOutOfBoundsException.
     */
    public AbsRemoteServer getSelectedServer() {
        return remoteServers.get(selectIndex);
    }

    class ViewHolder {
        ImageView iv_server, iv_selected;
        TextView tv_ip, tv_type;
    }
}
