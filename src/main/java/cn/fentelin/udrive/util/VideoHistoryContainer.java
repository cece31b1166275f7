/*
 * Keeps one process-wide list of watched-video entries in memory and mirrors it as a JSON array in
 * SharedPreferences through Configurations.getSP. The list is loaded lazily: every public read or
 * write first calls load, which parses the stored array only the first time it gets a non-null
 * context. Writers then change the in-memory list and call save, which rewrites the whole array.
 * An entry is identified by its url and server together, and replacing or removing an entry also
 * deletes its thumbnail file. The listener is told of a change only after the lock is released.
 */
package cn.fentelin.udrive.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.model.VideoHistoryItem;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The videos watched, oldest first, kept in SharedPreferences ("U_CLOUD", key VIDEO_WATCH_PROGRESS) as JSON.
 */
public class VideoHistoryContainer {

    private static final String TAG = "VideoHistoryContainer";

    public interface OnChangedListener_r {
        void onChanged();
    }

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile VideoHistoryContainer instance;

    /**
     * Called after each add or remove, on the caller's thread, once the monitor has been released.
     */
    public OnChangedListener_r onChangedListener_r;

    /**
     * Insertion order is age: add appends, so the newest entry is last.
     */
    private final List<VideoHistoryItem> mHistory = new ArrayList<>();
    /**
     * Set on the first load that has a context, even if the stored JSON is empty or fails to
     * parse, so a bad value is not read again and the next save overwrites it.
     */
    private boolean mLoaded;

    private VideoHistoryContainer() {
    }

    public static VideoHistoryContainer getInstance() {
        if (instance == null) {
            synchronized (VideoHistoryContainer.class) {
                if (instance == null) {
                    instance = new VideoHistoryContainer();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live list itself, so later adds and removes show through it.
     */
    public synchronized List<VideoHistoryItem> getVideoHistoryList() {
        load(BaseApplication.getThis());
        return mHistory;
    }

    /** Adds a watched video at the end, replacing the entry of the same video on the same server. */
    public void addVideoHistoryItem(VideoHistoryItem item, Context context) {
        if (item == null) {
            return;
        }
        synchronized (this) {
            load(context);
            // Removes every entry with the same url and server, so any duplicates collapse into
            // the one new item at the end. The old thumbnail is deleted only when its path differs
            // from the new item's, which keeps the file when the new item points at the same path.
            Iterator<VideoHistoryItem> it = mHistory.iterator();
            while (it.hasNext()) {
                VideoHistoryItem old = it.next();
                if (TextUtils.equals(old.getUrl(), item.getUrl()) && TextUtils.equals(old.getServer(), item.getServer())) {
                    if (!TextUtils.equals(old.getImagepath(), item.getImagepath())) {
                        deleteThumbnail(old);
                    }
                    it.remove();
                }
            }
            mHistory.add(item);
            save(context);
        }
        // Runs after the monitor is released, so the listener does not run while holding this
        // object's lock.
        notifyChanged();
    }

    /** Removes the entries of the given list that are chosen, with their thumbnails. */
    public void removeVideoHistory(List<VideoHistoryItem> items, Context context) {
        if (items == null) {
            return;
        }
        synchronized (this) {
            load(context);
            // Iterates over a copy, so the caller may pass the list from getVideoHistoryList
            // itself without a ConcurrentModificationException when entries are removed from
            // mHistory.
            for (VideoHistoryItem item : new ArrayList<>(items)) {
                // Only items whose getIschoosed() is true are removed; all others are left in
                // place.
                if (!item.getIschoosed()) {
                    continue;
                }
                Iterator<VideoHistoryItem> it = mHistory.iterator();
                while (it.hasNext()) {
                    VideoHistoryItem old = it.next();
                    // Matches by identity, or by url and server, so an equal entry built elsewhere
                    // still removes the stored one.
                    if (old == item || (TextUtils.equals(old.getUrl(), item.getUrl())
                            && TextUtils.equals(old.getServer(), item.getServer()))) {
                        deleteThumbnail(old);
                        it.remove();
                    }
                }
            }
            save(context);
        }
        notifyChanged();
    }

    /** The entry of a local video. */
    public synchronized VideoHistoryItem findhistory(String url) {
        return findhistory(url, null);
    }

    /** The entry of a video on a server (serverCookie as stored in VideoHistoryItem.getServer()). */
    public synchronized VideoHistoryItem findhistory(String url, String serverCookie) {
        load(BaseApplication.getThis());
        // Scans from the end, so the newest match wins. The one-argument overload passes null as
        // the server, and TextUtils.equals(null, null) is true, so it finds entries stored without
        // a server.
        for (int i = mHistory.size() - 1; i >= 0; i--) {
            VideoHistoryItem item = mHistory.get(i);
            if (TextUtils.equals(item.getUrl(), url) && TextUtils.equals(item.getServer(), serverCookie)) {
                return item;
            }
        }
        return null;
    }

    private void notifyChanged() {
        // Read once into a local, so a concurrent reset of the field to null between the check and
        // the call cannot throw.
        OnChangedListener_r listener = onChangedListener_r;
        if (listener != null) {
            listener.onChanged();
        }
    }

    private static void deleteThumbnail(VideoHistoryItem item) {
        if (!TextUtils.isEmpty(item.getImagepath())) {
            File thumbnail = new File(item.getImagepath());
            // A failed delete is only logged; the caller still removes the entry.
            if (thumbnail.exists() && !thumbnail.delete()) {
                Log.e(TAG, "cannot delete " + thumbnail);
            }
        }
    }

    private void load(Context context) {
        // A null context leaves mLoaded false, so a later call that has a context still loads.
        if (mLoaded || context == null) {
            return;
        }
        mLoaded = true;
        String json = Configurations.getSP(context).getString(Configurations.VIDEO_WATCH_PROGRESS, null);
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONArray array = JSONArray.parseArray(json);
            for (int i = 0; i < array.size(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Entries always come back with the chosen flag false. Missing int and long keys
                // become 0 through getIntValue and getLongValue.
                mHistory.add(new VideoHistoryItem(o.getString("url"), o.getString("imagepath"),
                        o.getString("percent"), o.getString("time"), o.getString("filename"), false,
                        o.getString("name"), o.getIntValue("currPosition"), o.getIntValue("from"),
                        o.getString("server"), o.getLongValue("updateTime"), o.getLongValue("size")));
            }
        } catch (RuntimeException e) {
            // Entries parsed before the failing element stay in the list.
            Log.e(TAG, "load: " + e.getMessage());
        }
    }

    private void save(Context context) {
        if (context == null) {
            return;
        }
        // Writes the same eleven keys that load reads; the chosen flag is never persisted.
        JSONArray array = new JSONArray();
        for (VideoHistoryItem item : mHistory) {
            JSONObject o = new JSONObject();
            o.put("url", item.getUrl());
            o.put("imagepath", item.getImagepath());
            o.put("percent", item.getPercent());
            o.put("time", item.getTime());
            o.put("filename", item.getFilename());
            o.put("name", item.getName());
            o.put("currPosition", item.getCurrPosition());
            o.put("from", item.getFrom());
            o.put("server", item.getServer());
            o.put("updateTime", item.getUpdateTime());
            o.put("size", item.getSize());
            array.add(o);
        }
        SharedPreferences.Editor editor = Configurations.getSP(context).edit();
        editor.putString(Configurations.VIDEO_WATCH_PROGRESS, array.toJSONString());
        // apply writes in the background, while the in-memory list already holds the new state for
        // this process.
        editor.apply();
    }
}
