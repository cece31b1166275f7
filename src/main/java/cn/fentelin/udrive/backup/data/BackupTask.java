/*
 * Defines a backup transfer task. The constructor fills the base task fields from the source
 * file's server and folder and from the destination remote server, then sets direction to 2 and
 * zeroes the timing, size and status counters. It also gives the task a fresh transfer queue and
 * path map. start stamps the initial time, calls prepare, and passes the task to the source
 * server's transmit method, then stores the returned code as the status. checkPauseFlag reports a
 * pause when the network state is non-zero and the Wi-Fi-only backup setting is on.
 */
package cn.fentelin.udrive.backup.data;

import android.util.Log;

import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.NetworkUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.util.HashMap;
import java.util.concurrent.LinkedTransferQueue;

/**
 * 备份任务
 * <p>
 *
 */
public class BackupTask extends MyAbsTask {

    public BackupTask(AbsFile taskFolderFile, AbsRemoteServer remoteServer, SmartPath remoteFolderPath, float weight) {
        super(taskFolderFile.getAttachedServer().saveToString(), taskFolderFile.getAttachedServer().getServerIdentifier(),
                remoteServer.saveToString(), remoteServer.getServerIdentifier(),
                taskFolderFile.getFolder().namePath(), taskFolderFile.getFolder().idPath(),
                remoteFolderPath.namePath(), remoteFolderPath.idPath(),
                taskFolderFile.getFileName(), taskFolderFile.getFileId(), taskFolderFile.getFileSize(), taskFolderFile.isDirectory(), 0, weight);
        pauseFlag = false;
        direction = 2;
        initialTime = 0;
        startTime = 0;
        finishTime = 0;
        totalTransmittedSize = 0;
        completedFilesSize = 0;
        status = 0;
        srcServer = taskFolderFile.getAttachedServer();
        destServer = remoteServer;
        subFileToTransQueue = new LinkedTransferQueue<>();
        pathMap = new HashMap<>();
        Log.e("TAG", "scanAndBackup: "+pauseFlag+"||"+direction+"||"+status+"||"+srcServer+"||"+destServer+"||"+subFileToTransQueue+"||"+pathMap);
    }

    /**
     * Empty body, so calls leave direction at the value set in the constructor.
     */
    @Override
    public void setDirection(int direction) {
    }

    @Override
    public void start() {
        // Sets status 105 when either server is null.
        if (srcServer == null || destServer == null) setStatus(105);
        initialTime = System.currentTimeMillis();
        prepare();
        // The task passes itself to transmit, and the returned code replaces the status.
        int status = srcServer.transmit(BackupTask.this, false);
        setStatus(status);
    }

    @Override
    public boolean checkPauseFlag() {

        // Returns true only when networkState is non-zero and Wi-Fi-only backup is enabled. With
        // that setting off, the network state never pauses the task.
        if (NetworkUtil.networkState != 0 && Configurations.isWifiOnlyBackUp())
            return true;
        else return false;
    }
}
