/*
 * Builds the upload list for a first backup of one category by comparing local folders with their
 * counterparts on a remote server. getCompareResult resets the category's Backupnum counters and
 * creates the remote device folder and category folder. It then lists the remote subfolders and
 * handles each local folder in one of two ways. If a same-named remote folder exists, it diffs the
 * folder file by file through compareLocalAndRemoteFolder and compareLocalAndRemoteFiles.
 * Otherwise it creates the remote folder and queues the folder's filtered files. Throughout, it
 * adds to the category's total, backed-up and pending-size counters, and records local files
 * matched by size in the static path list.
 */
package cn.fentelin.udrive.backup.service.util;

import android.os.Build;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.data.BackupEntity;
import cn.fentelin.udrive.util.Backupnum;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileCompareUtil {

    private  static  final  String  TAG="FileCompareUtil";

    /**
     * Accumulates absolute paths of local files whose size equals that of a same-named remote
     * file; getPath exposes it.
     */
    private static List<String> path = new ArrayList<>();
    /**
     * 首次备份文件比较，如果存在的不备份，多余备份
     */
    public  static List<BackupEntity>  getCompareResult(int category,BackupPathEntity backupPathEntity, AbsRemoteServer remoteServer, HashMap<String,String> localPaths, FileFilter fileFilter){
        Log.e(TAG, "start:" );
        // Resetting first makes the counters describe only this run, since every later addlocal,
        // addlocalbackuped and addLocalBackupSize call adds to them.
        clear(category);
        List<BackupEntity> entityList = new ArrayList<>();
        if (backupPathEntity!=null){

            // The configured path is cut back and then extended so it ends at device folder then
            // category folder. For example, a stored path ending in "来自<model>的备份/相册" loses both
            // parts and gets them re-appended, so the folders are not nested twice.
            SmartPath sourcePath=backupPathEntity.getCategoryPath(category);


            if (sourcePath.namePath().endsWith(getBackFolderName(category))){     //如果设置的路径包含了备份文件夹
                sourcePath.removeLast();
            }
            // Build.MODEL is part of the name, so each phone model backs up into its own folder
            // under the configured path.
            String folderName="来自"+ Build.MODEL+"的备份";         //备份文件夹名称
            if (sourcePath.namePath().endsWith(folderName)){
                sourcePath.removeLast();
            }
            // This creation's result is not checked; only the category folder's result at the next
            // step decides whether the path is saved.
            remoteServer.createFolder(sourcePath,folderName,null);//创建备份文件夹
            sourcePath.appendSelf(folderName,folderName,true);

            Pair<String, String> targeFolder = remoteServer.createFolder(sourcePath, getBackFolderName(category), null);

            sourcePath.appendSelf(getBackFolderName(category),getBackFolderName(category),true);

            // The saved path ends at the category folder, which is why the trimming above is
            // needed on the next run.
            if (targeFolder!=null&&backupPathEntity!=null){
                backupPathEntity.setCategoryId(category,sourcePath.namePath());
                Configurations.setBackupPathEntity(backupPathEntity, BaseApplication.getThis()); // the screens read the stored one
            }
            if (sourcePath==null){
                return entityList;
            }
            // Only directories are kept from the category folder listing, because they are matched
            // against local folder names.
            AbsFile[] listFiles=remoteServer.listFiles_compare_null(sourcePath, new AbsFileFilter() {
                @Override
                public boolean accept(AbsFile pathname) {
                    if (!pathname.isDirectory()){
                        return false;
                    }
                    return true;
                }
            }, null);

            if (sourcePath!=null){
                if (listFiles!=null&&sourcePath!=null){


                    // localPaths maps each local folder's absolute path to the name its remote
                    // counterpart has or will get.
                    Set<String> localSet = localPaths.keySet();

                    Set<String> remoteSet = new HashSet<>();
                    HashMap<String,AbsFile> remoteMap = new HashMap<>();

                    for (int i=0;i<listFiles.length;i++){
                        remoteSet.add(listFiles[i].getFileName());
                        remoteMap.put(listFiles[i].getFileName(),listFiles[i]);
                    }

                        Log.e(TAG, "备份目录："+localSet.size());

                    for (String item : localSet) {

                        File folder = new File(item);
                        if (!folder.exists()) {
                            continue;
                        }

                        String name = localPaths.get(item);
                        boolean isExist=false;

                        // remoteSet.add returns false when the name already exists as a remote
                        // folder, which sends the folder to a per-file diff instead of a fresh
                        // upload.
                        if (!remoteSet.add(name)){
                            isExist = true;

                            List<BackupEntity> list = compareLocalAndRemoteFolder(remoteServer, fileFilter,folder,remoteMap.get(name), category);
                            entityList.addAll(list);
                        }

                        if (!isExist) {
                            // A null result skips this folder, so none of its files are queued.
                            Pair<String, String> result = remoteServer.createFolder(sourcePath, name, null);
                            if (result == null) {
                                continue;
                            }
                            SmartPath targetFolder = sourcePath.copy().appendBy(result.first,result.second,false);

                            // fileFilter is applied to the folder's immediate children only;
                            // nothing here descends into subfolders.
                            File[] files = folder.listFiles(fileFilter);


                            Set<String> backupFolders = Configurations.getBackupLocalFolders(BaseApplication.getThis(), category);
                            ArrayList<File> fileCopy = new ArrayList<>();
                            if (files!=null){
                                for (File file : files) {
                                    // A file is queued only when the stored backed-up set exists
                                    // and lacks its absolute path; a null set queues nothing.
                                    if (backupFolders != null && !backupFolders.contains(file.getAbsolutePath())){
                                        fileCopy.add(file);
                                    }
                                }
                            }

                            // Only queued files count toward the total here, whereas
                            // compareLocalAndRemoteFolder also counts files skipped as already
                            // backed up.
                            addlocal(category, fileCopy.size());
                            for (File file : fileCopy) {
                                entityList.add(new BackupEntity(file,targetFolder,file.getName()));
                                addLocalBackupSize(category,file.length());
                            }
                        }
                    }
                }
            }

        }
        return entityList;
    }

    /**
     * Category mapping shared with addlocalbackuped, clear and addLocalBackupSize: 0
     * LOCAL_PICTURES, 1 LOCAL_VIDEOS, 3 LOCAL_AUDIO, 4 LOCAL_DOC, 5 LOCAL_WECHAT, 6 LOCAL_FILES.
     * Any other value, including 2, changes nothing.
     */
    private static void addlocal(int category, int i) {
        switch (category){
            case 0:
                Backupnum.LOCAL_PICTURES+=i;
                break;
            case 3:
                Backupnum.LOCAL_AUDIO+=i;
                break;

            case 1:
                Backupnum.LOCAL_VIDEOS+=i;
                break;
            case 4:
                Backupnum.LOCAL_DOC+=i;
                break;
            case 5:
                Backupnum.LOCAL_WECHAT+=i;
                break;
            case 6:
                Backupnum.LOCAL_FILES+=i;
                break;
        }
    }


    private static void addlocalbackuped(int category, int i) {
        switch (category){
            case 0:
                Backupnum.LOCAL_PICTURES_backuped+=i;
                break;
            case 3:
                Backupnum.LOCAL_AUDIO_backuped+=i;
                break;

            case 1:
                Backupnum.LOCAL_VIDEOS_backuped+=i;
                break;
            case 4:
                Backupnum.LOCAL_DOC_backuped+=i;
                break;
            case 5:
                Backupnum.LOCAL_WECHAT_backuped+=i;
                break;
            case 6:
                Backupnum.LOCAL_FILES_backuped+=i;
                break;
        }
    }
    /**
     * Zeroes the total, backed-up and size counters of one category.
     */
    private static void clear(int category) {
        switch (category){
            case 0:
                Backupnum.LOCAL_PICTURES=0;
                Backupnum.LOCAL_PICTURES_backuped=0;
                Backupnum.LOCAL_PICTURES_SIZE=0;
                break;
            case 3:
                Backupnum.LOCAL_AUDIO=0;
                Backupnum.LOCAL_AUDIO_backuped=0;
                Backupnum.LOCAL_AUDIO_SIZE=0;
                break;

            case 1:
                Backupnum.LOCAL_VIDEOS=0;
                Backupnum.LOCAL_VIDEOS_backuped=0;
                Backupnum.LOCAL_VIDEOS_SIZE=0;
                break;
            case 4:
                Backupnum.LOCAL_DOC=0;
                Backupnum.LOCAL_DOC_backuped=0;
                Backupnum.LOCAL_DOC_SIZE=0;
                break;
            case 5:
                Backupnum.LOCAL_WECHAT=0;
                Backupnum.LOCAL_WECHAT_backuped=0;
                Backupnum.LOCAL_WECHAT_SIZE=0;
                break;
            case 6:
                Backupnum.LOCAL_FILES=0;
                Backupnum.LOCAL_FILES_backuped=0;
                Backupnum.LOCAL_FILES_SIZE=0;
                break;
        }
    }
    private static void addLocalBackupSize(int category,long l) {
        switch (category){
            case 0:
                Backupnum.LOCAL_PICTURES_SIZE+=l;
                break;
            case 3:
                Backupnum.LOCAL_AUDIO_SIZE+=l;
                break;

            case 1:
                Backupnum.LOCAL_VIDEOS_SIZE+=l;
                break;
            case 4:
                Backupnum.LOCAL_DOC_SIZE+=l;
                break;
            case 5:
                Backupnum.LOCAL_WECHAT_SIZE+=l;
                break;
            case 6:
                Backupnum.LOCAL_FILES_SIZE+=l;
                break;
        }
    }

    /**
     * 比较子层文件
     */
    private static List<BackupEntity> compareLocalAndRemoteFolder(AbsRemoteServer remoteServer, FileFilter fileFilter, File folder, AbsFile absFile, int category){

        // Lists all children without the filter so each entry can first be checked against the
        // backed-up set; filtering happens later in compareLocalAndRemoteFiles.
        File[] files = folder.listFiles();
        if (files==null||files.length==0){
            return new ArrayList<>();
        }
        if (absFile==null){
            return new ArrayList<>();
        }
        Set<String> configurations = Configurations.getBackupLocalFolders(BaseApplication.getThis(), category);
        ArrayList<File> fileCopy = new ArrayList<>();
        for (File file : files) {
            // Entries whose absolute path is in the stored backed-up set, or every entry when that
            // set is null, count as both local and backed up and skip the remote comparison. The
            // rest go into fileCopy.
            if (configurations == null || configurations.contains(file.getAbsolutePath())){
                addlocalbackuped(category,1);
                addlocal(category,1);
            }else {
                fileCopy.add(file);
            }
        }

        // A null listing is logged and treated as nothing to upload for this folder.
        AbsFile[] listFiles=remoteServer.listFiles_compare_null(absFile,null);
        if (listFiles==null){
            Log.e(TAG, "AUTO_BACKUP_SERVICE,getlisterror:"+absFile);
            return new ArrayList<>();
        }
        // Queued uploads target the remote folder's own full path.
        return compareLocalAndRemoteFiles(fileFilter,fileCopy,listFiles,absFile.getFullPath(),category);
    }



    /**
     * Diffs files by name, then by size. A name absent remotely is queued. A same-named remote
     * file of equal size, or of size 0, counts as backed up, and any other size is queued again.
     * For example, local a.jpg of 2048 bytes against remote a.jpg of 2048 bytes counts as backed
     * up and its path is recorded; against 1000 bytes it is queued and 2048 is added to the
     * pending size.
     */
    private static List<BackupEntity> compareLocalAndRemoteFiles(FileFilter fileFilter,List<File> localFiles,AbsFile[] remoteFiles, SmartPath targetFolder, int category){
        List<BackupEntity> copyList = new ArrayList<>();
        HashMap<String,Long> hashMap = new HashMap<>();
        Set<String> set = new HashSet<>();

        for (int i = 0; i < remoteFiles.length; i++) {
            // Remote subdirectories are left out, so a local file named like a remote folder is
            // treated as new.
            if (!remoteFiles[i].isDirectory()) {
                set.add(remoteFiles[i].getFileName());
                hashMap.put(remoteFiles[i].getFileName(),remoteFiles[i].getFileSize());
            }
        }

        Log.e(TAG, "localFiles.size:"+localFiles.size() );


        for (int j = 0; j < localFiles.size(); j++) {

            if (localFiles.get(j).isDirectory()) {
                continue;
            }

            if (fileFilter!=null&&!fileFilter.accept(localFiles.get(j))){
                continue;
            }
            String name = localFiles.get(j).getName();
            addlocal(category,1);   //本地文件总数
            // set.add returns true only when no remote file has this name.
            if (set.add(name)) {
                BackupEntity backupEntity = new BackupEntity();
                backupEntity.file=localFiles.get(j);
                backupEntity.remoteFolderPath=targetFolder;
                backupEntity.newName=localFiles.get(j).getName();
                copyList.add(backupEntity);
                addLocalBackupSize(category,localFiles.get(j).length());
            } else {

                // A remote size of 0 counts as a match without comparing lengths.
                if (hashMap.get(name)!=0){
                    if (hashMap.get(name).longValue()==localFiles.get(j).length()){   //判断服务器和本地是否一样

                        addlocalbackuped(category,1);
                        path.add(localFiles.get(j).getAbsolutePath());
                    }else {
                        BackupEntity backupEntity = new BackupEntity();
                        backupEntity.file=localFiles.get(j);
                        backupEntity.remoteFolderPath=targetFolder;
                        backupEntity.newName=localFiles.get(j).getName();
                        copyList.add(backupEntity);
                        addLocalBackupSize(category,localFiles.get(j).length());
                    }
                }else {
                    addlocalbackuped(category,1);

                }

            }


        }

        Log.e(TAG, "result size:"+copyList.size() );
        return copyList;
    }


    private  static final boolean compare(File local, AbsFile remote){
        if (local.isDirectory()){
            return false;
        }
        if (remote.isDirectory()){
            return false;
        }
        if (!local.getName().equals(remote.getFileName())){
            return false;
        }
        if (remote.getFileSize()==0){
            return true;
        }
        if (local.length()==remote.getFileSize()){
            return true;
        }
        return false;
    }

    /**
     * Returns the live static list rather than a copy, so callers see later additions.
     */
    public static List<String> getPath() {
        if (path == null) {
            return new ArrayList<>();
        }
        return path;
    }

    /**
     * Categories other than 0, 1, 3, 4 and 5 yield null.
     */
    public static String getBackFolderName(int category){
        switch (category){
            case 0:
                return "相册";
            case 3:
                return "音频";
            case 1:
                return "视频";
            case 4:
                return "文档";
            case 5:
                return "微信";
        }
        return null;
    }

}
