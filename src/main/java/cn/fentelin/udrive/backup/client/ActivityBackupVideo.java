/*
 * Settings screen for video backup, filling in the hooks of ActivityBackupBase. Folders picked in
 * ActivitySelectVideoFolders come back as a map. The map is saved in Configurations under the
 * VIDEO type, shown as a count, and passed to the backup service's monitored directories. Progress
 * callbacks switch the thumbnail to the video currently reported and move its ring progress.
 * inspectRemoteFolders opens the main screen at the remote folder stored for this type.
 */
package cn.fentelin.udrive.backup.client;

import android.app.ActionBar;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.imageutils.ImageLoader;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityMain;
import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.BackupType;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.widgets.controls.CircleProgressImageView;

import java.util.HashMap;

public class ActivityBackupVideo extends ActivityBackupBase
{
    private static final String TAG = "ActivityBackupVideo";
    private static final int REQUEST_CODE = 2340;
    /**
     * Thumbnail view with a ring progress, updated by onReceiveProgress.
     */
    protected CircleProgressImageView civ;
    /**
     * Path of the video whose thumbnail is bound to civ. It is compared with each report so the
     * thumbnail is rebound only when the reported file changes.
     */
    protected String currentVideoPath;

    @Override
    protected void initView()
    {
        setContentView(R.layout.activity_backup_video);
        civ = (CircleProgressImageView) findViewById(R.id.iv_thumbnail);
    }

    @Override
    protected void initActionBar()
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            //自定义标题
            View actionBarView = inflater.inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarView);
            TextView textView = (TextView) actionBarView.findViewById(R.id.tv_title);
            textView.setText(R.string.backup_videos_title);

            ImageView iv_back = (ImageView) actionBarView.findViewById(R.id.iv_action);
            iv_back.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    finish();
                }
            });
        }
    }

    protected void onFoldersSelected(HashMap<String, String> list)
    {
        // A null map is ignored. The map is saved and its count shown before the remote call, so a
        // RemoteException leaves both in place and the error is only printed.
        if (list == null)
        {
            return;
        }
        saveBackupFolders(list);
        item_select_folder.setContent(getString(R.string.backup_video_folder_count, list.size()));

        try
        {
            backupService.modifyMonitorDirectories(getType(), list);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void showBackupFolders()
    {
        // Reads the stored map for type 1. A missing or empty map leaves the item's content
        // unchanged.
        HashMap<String, String> backupFolders = Configurations.getBackupMonitorPath(this, 1);

        if (backupFolders != null && backupFolders.size() > 0)
        {
            item_select_folder.setContent(getString(R.string.backup_video_folder_count, backupFolders.size()));
        }

    }

    @Override
    protected void saveBackupFolders(HashMap<String, String> list)
    {
        Configurations.setBackupMonitorPath(this, list, getType());
    }

    @Override
    protected void inspectRemoteFolders()
    {
        // The stored server id is looked up to get the server's current list index. ActivityMain
        // receives that index together with the folder's name path and id path.
        BackupPathEntity entity = Configurations.getBackupPathEntity(this);
        SmartPath smartPath = entity.getCategoryPath(getType());
        int index = ServerContainer.getInstance().findServerIndex(entity.serverId);

        Intent intent = new Intent(this, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("KEY_SERVER_INDEX", index);
        intent.putExtra("KEY_FOLDER_NAME_PATH", smartPath.namePath());
        intent.putExtra("KEY_FOLDER_ID_PATH", smartPath.idPath());
        startActivity(intent);
    }

    @Override
    protected void selectFolders()
    {
        // The result comes back in onActivityResult under REQUEST_CODE.
        startActivityForResult(new Intent(this, ActivitySelectVideoFolders.class), REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE && resultCode == ActivitySelectVideoFolders.RESULT_CODE && data != null)
        {
            // The folder map arrives as a serializable extra under INTENT_NAME and is cast without
            // a type check.
            HashMap<String, String> folders = (HashMap<String, String>) data.getSerializableExtra("INTENT_NAME");
            onFoldersSelected(folders);
        }
        // Called for every result, so the base class can handle its own request codes.
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    int getType()
    {
        // Type key used for saving folders, for the remote category path and for the service's
        // monitor list.
        return BackupType.VIDEO;
    }

    @Override
    protected void onReceiveProgress(int sum, int completionCount, String fullPath, int progress)
    {
        // Base handling runs first. The thumbnail is rebound only when the path differs from the
        // previous one: reports of 10, 40 and 80 for the same file load it once and only move the
        // ring. The bitmap is requested at twice the view's current width and height.
        super.onReceiveProgress(sum, completionCount, fullPath, progress);
        if (TextUtils.isEmpty(currentVideoPath) || !fullPath.equals(currentVideoPath))
        {
            currentVideoPath = fullPath;
            ImageLoader.getInstance(this).bindLocalVideoThumbnail(fullPath, civ, civ.getWidth() * 2, civ.getHeight() * 2);
        }
        civ.setProgress(progress);
    }

    @Override
    protected boolean checkBackupFolders()
    {
        // Gate before a backup starts: returns true when at least one folder is stored for type 1,
        // otherwise shows a toast and returns false.
        HashMap<String, String> backupFolders = Configurations.getBackupMonitorPath(this, 1);

        if (backupFolders != null && backupFolders.size() > 0)
        {
            return true;
        }
        else
        {
            Toast.makeText(this, R.string.backup_watch_video_folder_not_set, Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
