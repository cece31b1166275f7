/*
 * Backs up whole folders for type 6. Instead of the base comparison, it builds a local tree from
 * each monitored folder and a remote tree from the matching folders under the category path. It
 * subtracts the remote tree from the local one and returns the leaves as the files to upload.
 * Difference children with no children of their own get a new remote folder, filled with their
 * direct entries, and Backupnum's file counters are recomputed on each scan.
 */
package cn.fentelin.udrive.backup.service.auto;

import android.util.Log;
import android.util.Pair;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.data.BackupEntity;
import cn.fentelin.udrive.backup.data.FileNode;
import cn.fentelin.udrive.backup.data.TreeNode;
import cn.fentelin.udrive.backup.service.BackupService;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.util.Backupnum;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileBackupService extends AbsAutoBackupService {
    private static final String TAG = "FileBackupService";

    public FileBackupService(BackupService backupService, BackupPathEntity backupPathEntity) {
        super(backupService, backupPathEntity);
    }

    @Override
    public int getLocalBackupedN() {
        return Backupnum.LOCAL_FILES_backuped;
    }

    @Override
    public int getLocalallN() {
        return Backupnum.LOCAL_FILES;
    }

    @Override
    public long getLocalFileSize() {
        return Backupnum.LOCAL_FILES_SIZE;
    }

    @Override
    protected String getNotificationTitle() {
        return getContext().getString(R.string.backup_file_notification_prompt);
    }

    @Override
    public FileFilter getFilter() {
        // Accepts everything, including subdirectories. When listFiles at the folder step uses it,
        // each subdirectory becomes a single backup entry.
        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                //文件夹备份所有文件
                return true;
            }
        };
    }

    @Override
    protected List<BackupEntity> compareDifFiles() {
        // Zeroed before the trees are built; the backed-up count below is derived from whatever
        // LOCAL_FILES holds afterwards.
        Backupnum.LOCAL_FILES = 0;
        Backupnum.LOCAL_FILES_backuped = 0;
        if (monitorDirectories_new != null) { // the folders the screen handed over, as the base class applies them
            monitorDirectories.clear();
            monitorDirectories.putAll(monitorDirectories_new);
            monitorDirectories_new = null;
        }
        // Returns an empty list rather than null, as the base scanner expects.
        if (backupPathEntity == null || remoteServer == null || monitorDirectories.size() == 0) {
            return new ArrayList<BackupEntity>();
        }

        FileNode localNode = generateLocalTree();
        FileNode remoteNode = generateRemoteTree();
        // If either tree fails to build, this scan backs up nothing.
        if (localNode == null || remoteNode == null ) {
            return new ArrayList<BackupEntity>();
        }

        TreeNode<BackupEntity> compareNode = localNode.minusTreeNodes(remoteNode);
        if (compareNode != null) {
            // Failed folders are collected and removed after the loop, so the children collection
            // is not changed while it is being iterated.
            Set<TreeNode<BackupEntity>> toRemove = new HashSet<>();
            for (TreeNode<BackupEntity> backupNode : compareNode.getChildren()) {
                if (backupNode.getChildren().size() == 0) {
                    BackupEntity currentNode = backupNode.getValue();
                    //建立文件夹，并且全部备份
                    Pair<String, String> folderPair = remoteServer.createFolder(
                            currentNode.remoteFolderPath, currentNode.newName, null);
                    // If the remote folder cannot be created, the node is dropped; the next scan
                    // compares it again.
                    if (folderPair == null) {
                        toRemove.add(backupNode);
                        continue;
                    }

                    SmartPath remotePath = currentNode.remoteFolderPath.copy().appendBy(
                            folderPair.first, folderPair.second, false);
                    File[] subFiles = currentNode.file.listFiles(getFilter());
                    // listFiles gives null on an I/O error or a non-directory, and such a node is
                    // dropped as well.
                    if (subFiles == null) {
                        toRemove.add(backupNode);
                        continue;
                    }
                    for (File subFile : subFiles) {
                        BackupEntity subBackup = new BackupEntity(subFile, remotePath, subFile.getName());
                        TreeNode<BackupEntity> backupFile = new TreeNode<>(subBackup);
                        backupNode.addChild(backupFile);
                    }
                }
            }
            if (toRemove.size() > 0) {
                compareNode.getChildren().removeAll(toRemove);
            }
            Log.e(TAG, "FileCompare: " + Backupnum.LOCAL_FILES + ";"+ Backupnum.LOCAL_FILES_backuped);
            // For example, 10 local files with 3 leaves left to upload give 7 backed up.
            Backupnum.LOCAL_FILES_backuped = Backupnum.LOCAL_FILES-compareNode.traverseLeaves().size();
            return compareNode.traverseLeaves();
        } else {
            // A null difference means nothing is missing, so every local file counts as backed up.
            Backupnum.LOCAL_FILES_backuped = Backupnum.LOCAL_FILES;
            Log.e(TAG, "FileCompare: " + Backupnum.LOCAL_FILES + ";"+ Backupnum.LOCAL_FILES_backuped);
            return new ArrayList<>();
        }
    }

    private FileNode generateLocalTree() {
        SmartPath localRoot = new SmartPath();
        FileNode localNode = new FileNode(localRoot, "", "", true, 0);
        for (String fullPath : monitorDirectories.keySet()) {
            File currentFile = new File(fullPath);
            // Missing folders are skipped, but one tree that fails to build (null) aborts the
            // whole local tree.
            if (!currentFile.exists()) {
                continue;
            }
            String backupFileName = monitorDirectories.get(fullPath);
            //本地文件适配器
            LocalFileAdapter currentAdapter = new LocalFileAdapter(MyLocalHostServer.getInstance(), currentFile);
            //生成本地文件树
            FileNode currentNode = FileNode.generateFileTreeNode_local(currentAdapter);
            if (currentNode == null) {
                return null;
            }
            // The node takes the backup name so it lines up with remote folders of that name.
            currentNode.setValue(backupFileName);
            localNode.subTrees.add(currentNode);
        }
        return localNode;
    }

    private FileNode generateRemoteTree() {//此处仅返回远程备份的结构，用于备份文件结构的判断
        if (backupPathEntity == null || remoteServer == null) {
            return null;
        }
        //获取远程备份目录的下的配置目录
        SmartPath backupPath = backupPathEntity.getCategoryPath(getType());
        // Only directories directly under the category path are listed.
        AbsFile[] remoteFiles = remoteServer.listFiles_compare_null(
                backupPath,
                new AbsFileFilter() {
            @Override
            public boolean accept(AbsFile pathname) {
                return pathname.isDirectory();
            }
        }, null);
        FileNode remoteNode = new FileNode(backupPath, "", "", true, 0);
        if (remoteFiles == null) {
            return null;
        }
        for (AbsFile file : remoteFiles) {
            // Only remote folders whose name is one of the monitored backup names take part in the
            // comparison.
            if (monitorDirectories.values().contains(file.getFileName())) {
                FileNode currentNode = FileNode.generateFileTreeNode_remote(file);
                if (currentNode == null) {
                    return null;
                }
                remoteNode.subTrees.add(currentNode);
            }
        }
        return remoteNode;
    }

    @Override
    protected int getNotificationId() {
        return 8888;
    }

    @Override
    public int getType() {
        return 6;
    }

}
