/*
 * Builds and runs a transfer task that moves one file or folder from a source server to a
 * destination server. The create and recreate factories turn live AbsFile, AbsServer and SmartPath
 * objects into the string descriptors the base task stores, then attach the live server objects as
 * well. start() needs both servers attached: it calls prepare(), hands the task to the source
 * server's transmit, and stores whatever status code comes back. When transmit returns 8, it also
 * records the source folder as a backup folder, chosen by file-type category.
 */
package cn.fentelin.udrive.model.transmitting;

import android.util.Log;

import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;

public class NormalTask extends MyAbsTask {

    private static final String TAG = "NormalTask";

    /**
     * Takes the serialized server descriptors, the name-path and id-path forms of both folders,
     * and the file's name, id, size and directory flag, and passes them all straight to the base
     * task.
     */
    protected NormalTask(String srcServerString, String srcServerIdentifier, String destServerString, String destServerIdentifier,
                           String srcPathName, String srcPathId, String destPathName, String destPathId,
                           String fileName, String fileId, long fileSize, boolean isDirectory,
                           int direction, float priority) {
        super(srcServerString, srcServerIdentifier, destServerString, destServerIdentifier,
                srcPathName, srcPathId, destPathName, destPathId, fileName, fileId, fileSize, isDirectory,
                direction, priority);
        this.pauseFlag = false;

        // Every counter starts at zero and status at 0, so start() sees no transmitted bytes and
        // does not ask to resume. The sub-file queue and path map start empty.
        this.initialTime = 0;
        this.startTime = 0;
        this.finishTime = 0;
        this.duration = 0;
        this.totalTransmittedSize = 0;
        this.completedFilesSize = 0;
        this.status = 0;
        this.subFileToTransQueue = new ArrayDeque<>();
        this.pathMap = new HashMap<>();
    }

    /**
     * Same as the first constructor, but it also passes a session id and session time to the base
     * task. The counter resets below are the same.
     */
    protected NormalTask(String srcServerString, String srcServerIdentifier, String destServerString, String destServerIdentifier,
                           String srcPathName, String srcPathId, String destPathName, String destPathId,
                           String fileName, String fileId, long fileSize, boolean isDirectory, int direction, float priority,
                           String sessionId, String sessionTime) {
        super(srcServerString, srcServerIdentifier, destServerString, destServerIdentifier,
                srcPathName, srcPathId, destPathName, destPathId, fileName, fileId, fileSize, isDirectory,
                direction, priority, sessionId, sessionTime);

        this.pauseFlag = false;

        this.initialTime = 0;
        this.startTime = 0;
        this.finishTime = 0;
        this.duration = 0;
        this.totalTransmittedSize = 0;
        this.completedFilesSize = 0;
        this.status = 0;
        this.subFileToTransQueue = new ArrayDeque<>();
        this.pathMap = new HashMap<>();
    }

    /**
     * Copies the source server's saved string and identifier, the source file's folder paths,
     * name, id, size and directory flag, and the destination's paths into the constructor.
     */
    public static NormalTask create(AbsFile srcFile, AbsServer destServer, SmartPath destPath,
                                      int direction, float priority) {
        NormalTask task = new NormalTask(srcFile.getAttachedServer().saveToString(),
                srcFile.getAttachedServer().getServerIdentifier(),
                destServer.saveToString(), destServer.getServerIdentifier(),
                srcFile.getFolder().namePath(), srcFile.getFolder().idPath(),
                destPath.namePath(), destPath.idPath(),
                srcFile.getFileName(), srcFile.getFileId(), srcFile.getFileSize(),
                srcFile.isDirectory(), direction, priority);
        // The live servers are attached here because start() checks srcServer and destServer and
        // sets status 105 instead of transmitting if either is null.
        task.srcServer = srcFile.getAttachedServer();
        task.destServer = destServer;
        return task;
    }

    /**
     * Variant of create that also forwards sessionId and sessionTime to the session-aware
     * constructor.
     */
    public static NormalTask create(AbsFile srcFile, AbsServer destServer, SmartPath destPath,
                                      int direction, float priority, String sessionId, String sessionTime) {
        NormalTask task = new NormalTask(srcFile.getAttachedServer().saveToString(),
                srcFile.getAttachedServer().getServerIdentifier(),
                destServer.saveToString(), destServer.getServerIdentifier(),
                srcFile.getFolder().namePath(), srcFile.getFolder().idPath(),
                destPath.namePath(), destPath.idPath(),
                srcFile.getFileName(), srcFile.getFileId(), srcFile.getFileSize(),
                srcFile.isDirectory(), direction, priority, sessionId, sessionTime);
        task.srcServer = srcFile.getAttachedServer();
        task.destServer = destServer;

        return task;
    }

    /**
     * Rebuilds a task whose source is a local file. localPath must contain a "/", since both
     * substrings are cut at its last occurrence. srcFile contributes only its directory flag.
     */
    public static NormalTask recreate(String localFolderPath, String localPath, AbsFile srcFile, AbsServer destServer, SmartPath destPath,
                                        int direction, float priority) {
        File file = new File(localPath);
        // File.length() returns 0 for a path that does not exist, so a missing file gives a task
        // of size 0 rather than an error here.
        long fileSize = file.length();

        // Splits at the last slash, for example "/sdcard/DCIM/a.jpg" gives srcPath "/sdcard/DCIM"
        // and fileName "a.jpg".
        String srcPath = localPath.substring(0, localPath.lastIndexOf("/"));
        String fileName = localPath.substring(localPath.lastIndexOf("/") + 1);

        // The literal LOCAL_SERVER fills both the source server string and identifier. Each path
        // string is used as both name path and id path, and localFolderPath fills the destination
        // folder fields.
        NormalTask task = new NormalTask("LOCAL_SERVER",
                "LOCAL_SERVER",
                destServer.saveToString(), destServer.getServerIdentifier(),
                srcPath, srcPath, localFolderPath, localFolderPath,
                fileName, fileName, fileSize,
                srcFile.isDirectory(), direction, priority);
        // The local host singleton becomes the live source server that start() will call transmit
        // on.
        task.srcServer = MyLocalHostServer.getInstance();
        task.destServer = destServer;
        
        return task;
    }

    @Override
    public void start() {
        // Without both live servers nothing is transmitted; status is set to 105 and the method
        // returns at once.
        if((srcServer == null) || (destServer == null)) {
            setStatus(105);
            return;
        }
        initialTime = System.currentTimeMillis();
        prepare();
        // Resume is inferred from progress. For example, a task that already moved 4096 bytes
        // passes true, while a fresh task at 0 passes false.
        boolean ifResume = (totalTransmittedSize > 0);
        Log.e("NormalTask", "NormalTask start--->" + ":" + fileName + ":" +direction);
        Log.e("TAGG", "00000:" + fileName);
        // transmit receives the task itself and returns an int status, which setStatus stores at
        // the end whatever its value.
        int result = srcServer.transmit(this, ifResume);
        Log.e("TAGG", "88888:" + fileName);
        // Only result 8 runs the backup-folder bookkeeping. Extension categories 11, 12, 13 and 4
        // add the source folder's name path to backup lists 0, 3, 1 and 4 respectively, and any
        // other category records nothing.
        if (result == 8) {
            // remember the source folder as a backup folder, by file type
            int type = FileUtil.getFileExtensionAll(fileName);
            switch (type) {
                case 11:
                    Log.e("NormalTask", "addBackupLocalFolders:photo:" + this.getSrcFolder().namePath());
                    Configurations.addBackupLocalFolders(BaseApplication.getThis(), 0, this.getSrcFolder().namePath());
                    break;
                case 12:
                    Configurations.addBackupLocalFolders(BaseApplication.getThis(), 3, this.getSrcFolder().namePath());
                    break;
                case 13:
                    Log.e("NormalTask", "addBackupLocalFolders:video:" + this.getSrcFolder().namePath());
                    Configurations.addBackupLocalFolders(BaseApplication.getThis(), 1, this.getSrcFolder().namePath());
                    break;
                case 4:
                    Configurations.addBackupLocalFolders(BaseApplication.getThis(), 4, this.getSrcFolder().namePath());
                    break;
                default:
                    break;
            }
        }
        Log.e("NormalTask", "NormalTask result--->" + result + ":" + fileName + ":" +this.getSrcFolder().namePath());
        setStatus(result);
    }

    @Override
    public void setDirection(int direction) {
        this.direction = direction;
    }

}
