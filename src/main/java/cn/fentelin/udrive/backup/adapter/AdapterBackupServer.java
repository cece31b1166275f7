package cn.fentelin.udrive.backup.adapter;

import android.content.Context;

import cn.fentelin.udrive.adapter.AdapterUploadServer;
import cn.fentelin.udrive.util.ServerContainer;

/** The saved servers to back up to: the upload server list over ServerContainer's list, which it follows. */
public class AdapterBackupServer extends AdapterUploadServer {

    public AdapterBackupServer(Context context) {
        super(context, ServerContainer.getInstance().getServerList());
    }
}
