/*
 * Shows the servers held by ServerContainer as a list, highlighting the one that is current in the
 * server subject and letting each row be opened or deleted. The adapter keeps no copy of the list
 * and reads the container on every call, so counts and rows follow whatever the container holds at
 * that moment. Deleting goes through a confirmation dialog. It then removes the server from the
 * container, drops a saved backup path that points at it, clears the current server if that was
 * the one removed, and refreshes the list.
 */
package cn.fentelin.udrive.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

public class AdapterServer extends BaseAdapter {
    private static final String TAG = "AdapterServer";

    /**
     * Receives the new server count whenever getCount sees a change.
     */
    public interface ServerModifyCallback {
        void modify(int size);
    }

    public interface ItemClickCallback {
        void onItemClick(int position);
    }

    private Context context;

    public ServerModifyCallback callback;

    /**
     * Count seen on the previous getCount call. It starts at 0, so the first non-empty list
     * triggers a callback.
     */
    private int pre = 0;

    public ItemClickCallback itemClickCallback;

    public AdapterServer(Context context, ServerModifyCallback callback, ItemClickCallback itemClickCallback) {
        this.callback = callback;
        this.context = context;
        this.itemClickCallback = itemClickCallback;
    }

    /**
     * Has a side effect: when the count differs from pre it calls callback.modify, so the callback
     * must be non-null. For example, going from 0 to 2 servers calls modify(2) once, further calls
     * with 2 do not, and dropping back to 0 calls modify(0).
     */
    @Override
    public int getCount() {
        int count = ServerContainer.getInstance().getServerList().size();
        if (count != pre) {
            pre = count;
            callback.modify(count);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return ServerContainer.getInstance().getServerList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //判断convertView是否携带有内容，如果有，就直接重用了。
        //如果没有，就创建了一个新的view。
        ViewHolder holder = null;
        if (convertView == null) {
            //创建viewHolder
            convertView = LayoutInflater.from(context).inflate(R.layout.item_server_list, null);
            final LinearLayout ll_addServer = (LinearLayout) convertView.findViewById(R.id.ll_addServer);
            ImageView iv_server = (ImageView) convertView.findViewById(R.id.iv_server);
            TextView tv_name = (TextView) convertView.findViewById(R.id.tv_server_name);
            TextView tv_user = (TextView) convertView.findViewById(R.id.tv_user);
            ImageView iv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);

            holder = new ViewHolder();
            holder.iv_server = iv_server;
            holder.ll_addServer = ll_addServer;
            holder.tv_name = tv_name;
            holder.tv_user = tv_user;
            holder.iv_delete = iv_delete;
            convertView.setTag(holder);        //将holder和convertView绑定
        } else {
            holder = (ViewHolder) convertView.getTag();//重新获取viewHolder
        }

        // The container can shrink between getCount and getView. A position past its end gets the
        // view back with no new data or listeners.
        if (position >= ServerContainer.getInstance().getServerList().size()) {
            return convertView;
        }

        final AbsRemoteServer server = (AbsRemoteServer) ServerContainer.getInstance().getServerList().get(position);

        // Compared by reference, so only the exact object held as current counts as selected.
        final boolean isSelectedServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer() == server;

        // When the server identifier setting is 1, common-protocol servers show their alias; every
        // other case shows the display address.
        if ((Configurations.getServerIdentifier() == 1) && (server instanceof CommonProtocolServer)) {
            holder.tv_name.setText(((CommonProtocolServer) server).getAlias());
        } else {
            holder.tv_name.setText(server.getDisplayAddress());
        }

        holder.iv_server.setImageResource(isSelectedServer ? R.drawable.popup_webdav_selected : R.drawable.popup_webdav);
        // Clicks are reported by position in the container list, and only when a callback was
        // given.
        holder.ll_addServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickCallback != null) {
                    itemClickCallback.onItemClick(position);
                }
            }
        });
        holder.tv_name.setTextColor(context.getResources().getColor(isSelectedServer ? R.color.popup_server_txt_selected : R.color.popup_server_txt));
        holder.tv_user.setTextColor(context.getResources().getColor(isSelectedServer ? R.color.popup_server_txt_selected : R.color.popup_server_txt));
        holder.tv_user.setText(server.getDisplayUser());

        holder.iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new DialogAlert.Builder(context, R.style.customizedEditTextDialog)
                        .setTitle(R.string.confirm_to_remove_server)
                        .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                            @Override
                            public void confirm() {
                                // Nothing else runs unless the container reports that the removal
                                // succeeded; otherwise a toast reports the failure.
                                if (ServerContainer.getInstance().removeServer(server, context)) {

                                    BackupPathEntity backupPathEntity = Configurations.getBackupPathEntity(context);
                                    // The saved backup path is matched with equals, unlike the
                                    // reference check for the current server, and is removed only
                                    // when it names this server.
                                    if (backupPathEntity != null){
                                        AbsRemoteServer server1 = backupPathEntity.getServer(context);
                                        if (server1 != null){
                                            if (server1.equals(server)){
                                                Log.e("AdapterServer", "confirm: equals ");
                                                Configurations.removeBackupPath(context);
                                            }
                                        }
                                    }

                                    // isSelectedServer was worked out when the row was bound, not
                                    // when the dialog was confirmed. The current server is set to
                                    // null before Notify so that observers see no server selected.
                                    if (isSelectedServer) {
                                        Log.e("TAGG","set 555");
                                        MySubjects.getInstance().getServerSubject().setCurrentServer(null);
                                        MySubjects.getInstance().getServerSubject().Notify();
                                    }
                                    notifyDataSetChanged();
                                } else {
                                    Toast.makeText(context, R.string.delete_server_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .show();

            }
        });

        return convertView;
    }

    class ViewHolder {
        LinearLayout ll_addServer;
        ImageView iv_delete;
        ImageView iv_server;
        TextView tv_name;
        TextView tv_user;
    }
}
