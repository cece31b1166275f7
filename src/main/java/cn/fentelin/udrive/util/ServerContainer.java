/*
 * Holds, as one app-wide instance, the user's remote servers, a login history trimmed to ten on
 * each login with the newest first, and one upload folder per server identifier, and persists them
 * with the local download folder. The constructor loads everything once from the shared
 * preferences. Mutators change the in-memory state under the instance lock, and save() snapshots
 * it under that lock before writing the preferences outside it. Servers are matched only by
 * getServerIdentifier(), and findServer tries the local server, then the list, then the history.
 */
package cn.fentelin.udrive.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.LocalServer;
import cn.fentelin.unetworking.transport.protocol.IProtocol;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The remote servers the user added, the login history (most recent first), the upload folder
 * chosen on each server and the local download folder. Kept in SharedPreferences "U_CLOUD":
 * each server as its saveToString() text inside a JSON array (the text itself holds newlines).
 */
public class ServerContainer {

    private static final String TAG = "ServerContainer";

    private static final String KEY_SERVER_LIST = "SERVER_LIST";
    private static final String KEY_SERVER_HISTORY = "SERVER_HISTORY";
    private static final String KEY_UPLOAD_PATHS = "SERVER_UPLOAD_PATHS";
    private static final String KEY_DOWNLOAD_DIR = "LOCAL_DOWNLOAD_DIR";
    /**
     * Entries past this count are dropped from the tail, e.g. an eleventh distinct login drops the
     * oldest.
     */
    private static final int MAX_HISTORY = 10;

    /**
     * Volatile so the double-checked locking in getInstance() never hands out a half-built
     * instance.
     */
    private static volatile ServerContainer instance;

    private final List<AbsRemoteServer> mServerList = new ArrayList<>();
    private final List<AbsRemoteServer> mServerHistory = new ArrayList<>();
    /**
     * Upload folders keyed by server identifier, each held as a private copy.
     */
    private final Map<String, SmartPath> mUploadPaths = new HashMap<>();

    public static ServerContainer getInstance() {
        if (instance == null) {
            synchronized (ServerContainer.class) {
                if (instance == null) {
                    // Built on first use from the application context; if that context is null the
                    // container starts empty and nothing is loaded.
                    instance = new ServerContainer(BaseApplication.getThis());
                }
            }
        }
        return instance;
    }

    // loads what save() wrote
    ServerContainer(Context context) {
        if (context != null) {
            load(context);
        }
    }

    /**
     * The live list, not a copy: changes made through it reach disk only with the next save().
     */
    public List<AbsRemoteServer> getServerList() {
        return mServerList;
    }

    public List<AbsRemoteServer> getServerHistory() {
        return mServerHistory;
    }

    /** Puts a server that just logged in at the head of the history (once) and saves. */
    public void saveServerHistory(Context context, AbsRemoteServer server) {
        if (server == null) {
            return;
        }
        synchronized (this) {
            // Removing by identifier first keeps one entry per server, so logging in again moves
            // it to the head.
            removeById(mServerHistory, server.getServerIdentifier());
            mServerHistory.add(0, server);
            while (mServerHistory.size() > MAX_HISTORY) {
                mServerHistory.remove(mServerHistory.size() - 1);
            }
        }
        // save() takes the lock itself for its snapshot, so it is called after this block is left.
        save(context);
    }

    /** Forgets a server: out of the server list, the history and the upload folders; saves. */
    public boolean removeServer(AbsRemoteServer server, Context context) {
        if (server == null) {
            return false;
        }
        String id = server.getServerIdentifier();
        boolean removed;
        synchronized (this) {
            removed = removeById(mServerList, id);
            // Using |= runs both removals, so a server in both lists leaves both.
            removed |= removeById(mServerHistory, id);
            // The upload folder is dropped even when no server matched, but then nothing is saved,
            // so it stays on disk until the next save().
            mUploadPaths.remove(id);
        }
        if (removed) {
            save(context);
        }
        return removed;
    }

    public synchronized boolean serverExists(AbsRemoteServer server) {
        return server != null && findServerIndex(server.getServerIdentifier()) >= 0;
    }

    /** A server by its identifier: "LOCAL_SERVER" is this phone; then the server list, then the history. */
    public synchronized AbsServer findServer(String serverId) {
        if (serverId == null) {
            return null;
        }
        // The local server is never in the lists and is matched by its fixed string before them.
        if (LocalServer.SERVER_STR.equals(serverId)) {
            return MyLocalHostServer.getInstance();
        }
        int index = findServerIndex(serverId);
        if (index >= 0) {
            return mServerList.get(index);
        }
        for (AbsRemoteServer server : mServerHistory) {
            // The history is searched last, so a server no longer in the list but logged in before
            // is still found.
            if (serverId.equals(server.getServerIdentifier())) {
                return server;
            }
        }
        return null;
    }

    /** Index in getServerList(), -1 when absent. */
    public synchronized int findServerIndex(String serverId) {
        if (serverId == null) {
            return -1;
        }
        for (int i = 0; i < mServerList.size(); i++) {
            if (serverId.equals(mServerList.get(i).getServerIdentifier())) {
                return i;
            }
        }
        return -1;
    }

    /** The upload folder chosen on a server; an empty path (never null) when none was chosen. */
    public synchronized SmartPath getServerUploadPath(String serverId) {
        SmartPath path = mUploadPaths.get(serverId);
        // Returns a copy, so callers editing the path don't change the stored one; an unknown id
        // gives a fresh empty path.
        return path == null ? new SmartPath() : path.copy();
    }

    /** Remembers the upload folder of a server; written by the next save(). */
    public synchronized void setServerUploadPath(String serverId, SmartPath path) {
        if (serverId == null) {
            return;
        }
        if (path == null) {
            mUploadPaths.remove(serverId);
        } else {
            // Stored as a copy, so later edits to the caller's path don't reach it.
            mUploadPaths.put(serverId, path.copy());
        }
    }

    /** Icon of a server by its protocol type. */
    public static int getServerResId(AbsRemoteServer server) {
        switch (getServerType(server)) {
            case IProtocol.FTP:
                return R.drawable.upload_server_ftp;
            // Both FTPS types share one icon; any unknown type, including -1 from getServerType,
            // falls to the generic one.
            case IProtocol.FTPES:
            case IProtocol.FTPIS:
                return R.drawable.upload_server_ftps;
            case IProtocol.SFTP:
                return R.drawable.upload_server_sftp;
            case IProtocol.SAMBA:
                return R.drawable.upload_server_samba;
            case IProtocol.WEBDAV:
                return R.drawable.upload_server_webdav;
            case IProtocol.NFS:
                return R.drawable.upload_server_nfs;
            case IProtocol.ONEDRIVE:
                return R.drawable.upload_server_one_drive;
            case IProtocol.GOOGLEDRIVE:
                return R.drawable.upload_server_google_drive;
            case IProtocol.DROPBOX:
                return R.drawable.upload_server_dropbox;
            case IProtocol.BOX:
                return R.drawable.upload_server_box;
            case IProtocol.AWS_S3:
                return R.drawable.upload_server_awss3;
            case IProtocol.TENCENT_CLOUD:
                return R.drawable.upload_server_tengxunyun;
            case IProtocol.BAIDU_CLOUD:
                return R.drawable.upload_server_baiduyun;
            case IProtocol.ALIYUN:
                return R.drawable.upload_server_aliyun;
            case IProtocol.QINIUYUN:
                return R.drawable.upload_server_qiniuyun;
            case IProtocol.SUGARSYNC:
                return R.drawable.upload_server_sugar_sync;
            default:
                return R.drawable.backup_server;
        }
    }

    // the protocol's type, else the TYPE line of the saved text
    private static int getServerType(AbsRemoteServer server) {
        if (server == null) {
            return -1;
        }
        if (server.getProtocol() != null) {
            return server.getProtocol().getType();
        }
        // Without a protocol, the type comes from the first line of the saved text that starts
        // with TYPE=, converted by IProtocol.
        String saved = server.saveToString();
        if (saved != null) {
            for (String line : saved.split("\n")) {
                if (line.startsWith("TYPE=")) {
                    return IProtocol.getTypeByTypeString(line.substring("TYPE=".length()));
                }
            }
        }
        return -1;
    }

    /** Writes the servers, the history, the upload folders and the local download folder. */
    public void save(Context context) {
        if (context == null) {
            return;
        }
        JSONArray list = new JSONArray();
        JSONArray history = new JSONArray();
        JSONObject uploadPaths = new JSONObject();
        // Only the snapshot is taken under the lock; the preference write runs outside it.
        synchronized (this) {
            for (AbsRemoteServer server : mServerList) {
                list.add(server.saveToString());
            }
            for (AbsRemoteServer server : mServerHistory) {
                history.add(server.saveToString());
            }
            for (Map.Entry<String, SmartPath> entry : mUploadPaths.entrySet()) {
                JSONObject path = new JSONObject();
                // Each folder is stored as serverId mapped to an object with name and id, which
                // load() reads back with the same keys.
                path.put("name", entry.getValue().namePath());
                path.put("id", entry.getValue().idPath());
                uploadPaths.put(entry.getKey(), path);
            }
        }
        SharedPreferences.Editor editor = Configurations.getSP(context).edit();
        editor.putString(KEY_SERVER_LIST, list.toJSONString());
        editor.putString(KEY_SERVER_HISTORY, history.toJSONString());
        editor.putString(KEY_UPLOAD_PATHS, uploadPaths.toJSONString());
        SmartPath downloadDir = MyLocalHostServer.getInstance().getDownloadFolders();
        // Without a download folder the key is not written, so a value saved earlier stays.
        if (downloadDir != null) {
            editor.putString(KEY_DOWNLOAD_DIR, downloadDir.namePath());
        }
        // commit() writes synchronously and reports failure, which is only logged; the in-memory
        // state is kept either way.
        if (!editor.commit()) {
            Log.e(TAG, "save: commit failed");
        }
    }

    private void load(Context context) {
        SharedPreferences sp = Configurations.getSP(context);
        loadServers(context, sp.getString(KEY_SERVER_LIST, null), mServerList);
        loadServers(context, sp.getString(KEY_SERVER_HISTORY, null), mServerHistory);
        String paths = sp.getString(KEY_UPLOAD_PATHS, null);
        if (!TextUtils.isEmpty(paths)) {
            try {
                // A parse error stops reading the folders; those added before it remain.
                JSONObject object = JSONObject.parseObject(paths);
                for (String serverId : object.keySet()) {
                    JSONObject path = object.getJSONObject(serverId);
                    mUploadPaths.put(serverId, new SmartPath(path.getString("name"), path.getString("id"), true));
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "load upload paths: " + e.getMessage());
            }
        }
        String downloadDir = sp.getString(KEY_DOWNLOAD_DIR, null);
        if (!TextUtils.isEmpty(downloadDir)) {
            // The saved download folder goes into the local server, which is where save() reads it
            // from.
            MyLocalHostServer.getInstance().setDownloadDir(downloadDir);
        }
    }

    private static void loadServers(Context context, String json, List<AbsRemoteServer> into) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            // One string per server; an unreadable server is skipped, while a malformed array ends
            // reading and keeps the servers added so far.
            JSONArray array = JSONArray.parseArray(json);
            for (int i = 0; i < array.size(); i++) {
                AbsRemoteServer server = AbsRemoteServer.loadFromString(context, array.getString(i));
                if (server != null) {
                    into.add(server);
                } else {
                    Log.e(TAG, "loadServers: unreadable server " + i);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "loadServers: " + e.getMessage());
        }
    }

    private static boolean removeById(List<AbsRemoteServer> servers, String serverId) {
        boolean removed = false;
        Iterator<AbsRemoteServer> it = servers.iterator();
        while (it.hasNext()) {
            // Removes every match, not just the first; TextUtils.equals also treats two null
            // identifiers as equal.
            if (TextUtils.equals(it.next().getServerIdentifier(), serverId)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }
}
