/*
 * Wraps a java.io.File on the device as an AbsFile. Name, path, size, time and permission queries
 * are answered straight from the file system, and rename, delete, move and copy act on disk. Copy
 * first picks a non-clashing target name with findSuitableFileName, then streams a single file
 * through FileChannel or rebuilds a folder tree recursively. Mutating operations report 1 for
 * success and 0 for failure. The static convert helpers wrap arrays or lists of Files for one
 * LocalServer.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import android.text.TextUtils;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.LocalServer;
import cn.fentelin.unetworking.transport.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class LocalFileAdapter extends AbsFile {

    private File mFile;
    /**
     * Display name cached from the file at construction. setFileName can replace it, and
     * getFileName falls back to the file's own name when it is empty.
     */
    private String fileName;

    public LocalFileAdapter(LocalServer server,File file){
        mFile = file;
        fileName=mFile.getName();
        attachedServer = server;
    }

    public LocalFileAdapter(File file){
        mFile = file;
        fileName=mFile.getName();
        // Without a server argument a fresh LocalServer built with null is attached, so both
        // constructors leave attachedServer set.
        attachedServer = new LocalServer(null);
    }

    @Override
    public int renameTo(String newName) {
        // The target sits in the same parent directory; only the last name component changes.
        File newFile = new File(mFile.getParentFile() + File.separator + newName);
        boolean result;
        // An identical name counts as success without touching the disk, though the timestamp
        // below is still refreshed.
        if (newName.equals(mFile.getName())) {
            result = true;
        } else if (newName.equalsIgnoreCase(mFile.getName())) {
            result = renameEqualFileIgnoreCase(newFile);
        } else {
            result = mFile.renameTo(newFile);
        }
        // On success the renamed file's modification time is set to the current time.
        if (result) {
            newFile.setLastModified(System.currentTimeMillis());
        }
        return result ? 1 : 0;
    }

    // A name differing only in case is renamed via a free temporary name first.
    protected boolean renameEqualFileIgnoreCase(File newFile) {
        // mFile.getName() holds no separator, so the format is the name followed by (%d), e.g.
        // photo.JPG gives photo.JPG(1), photo.JPG(2) and so on.
        String renamableFormat = fetchRenameFormat(mFile.getName());
        // Only the first unused temporary name among 1 to 99 is tried. If either rename step fails
        // there, the method returns false without trying another index.
        for (int i = 1; i < 100; i++) {
            File innerTemp = new File(mFile.getParent(), String.format(renamableFormat, i));
            if (!innerTemp.exists()) {
                if (mFile.renameTo(innerTemp)) {
                    if (innerTemp.renameTo(newFile)) {
                        return true;
                    }
                }
                return false;
            }
        }
        // Reached when all 99 candidate names already exist.
        return false;
    }

    protected String fetchRenameFormat(String origin) {
        // If origin contains a separator, the counter is inserted just before the last one, e.g.
        // dir/x becomes dir(%d)/x; otherwise it is appended to the end.
        int separatorIndex = origin.lastIndexOf(File.separator);
        if (separatorIndex < 0) {
            return origin + "(%d)";
        }
        return origin.substring(0, separatorIndex) + "(%d)" + origin.substring(separatorIndex, origin.length());
    }

    @Override
    public int delete() {
        // Directories need their contents removed first, since File.delete fails on a non-empty
        // directory.
        if (mFile.isDirectory()) {
            return deleteDirWithFile(mFile) ? 1 : 0;
        }
        return mFile.delete() ? 1 : 0;
    }

    private boolean deleteDirWithFile(File dir) {
        // Depth first: every child file or subdirectory is removed before dir itself. The first
        // failure stops the walk and returns false, and whatever was already deleted stays
        // deleted.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return false;
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                if (!file.delete())
                    return false;
            } else if (file.isDirectory()) {
                if (!deleteDirWithFile(file))
                    return false;
            }
        }
        return dir.delete();
    }

    @Override
    public int moveTo(SmartPath destPath) {
        try {
            // Moving is a rename into the destination folder under the current name. Any exception
            // is logged and reported as 0.
            boolean move = mFile.renameTo(new File(destPath.appendPath(mFile.getName())));
            if (move)
                return 1;
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int copyTo(SmartPath destPath) {
        // Both branches resolve a non-clashing name inside destPath before copying.
        if (mFile.isFile()) {
            String filePath = findSuitableFileName(mFile, destPath);
            return copyFile(mFile, new File(filePath)) ? 1 : 0;
        } else {
            String filePath = findSuitableFileName(mFile, destPath);
            return copyFolder(mFile, new File(filePath)) ? 1 : 0;
        }
    }

    /**
     * Returns destPath joined with the name when that is free. Otherwise it scans the destination
     * folder for siblings named base_N with the same extension, collects each N, and picks the
     * smallest positive number not used in the run starting at 1.
     */
    public String findSuitableFileName(File sourceFile, SmartPath desPath) {
        File destFile = new File(desPath.appendPath(sourceFile.getName()));
        if (!destFile.exists()) {
            return desPath.appendPath(sourceFile.getName());
        }
        String innerSplitter = "_";
        String innerFileNameWithoutExtension = FileUtil.getFileNameWithoutExtension(sourceFile.getName());
        String innerExtension = FileUtil.getFileExtensionString(sourceFile.getName());
        String desDirPath = desPath.namePath();
        File tempDestDir = new File(desDirPath);

        String[] sameDirs = tempDestDir.list();
        // One slot per directory entry. Entries that do not match stay 0 and are passed over by
        // the suffix scan below.
        int[] history = new int[sameDirs.length];
        for (int i = 0; i < sameDirs.length; i++) {
            String innerAvailableFileName = sameDirs[i];
            String innerAvailableFileNameWithoutTail = FileUtil.getFileNameWithoutExtension(innerAvailableFileName);
            String innerAvailableExtension = FileUtil.getFileExtensionString(innerAvailableFileName);
            if (innerAvailableFileNameWithoutTail.startsWith(innerFileNameWithoutExtension + innerSplitter)) {
                String innerAvailableFileNumber = innerAvailableFileNameWithoutTail.substring(innerFileNameWithoutExtension.length() + innerSplitter.length());
                String pattern = "[0-9]+$";
                Pattern r = Pattern.compile(pattern);
                // N must be all digits and the extension must match, so a_2.log does not block
                // a_2.txt.
                if (r.matcher(innerAvailableFileNumber).matches() && innerExtension.equals(innerAvailableExtension)) {
                    try {
                        // Digit strings too large for an int throw here and are treated as 0.
                        history[i] = Integer.parseInt(innerAvailableFileNumber);
                    } catch (NumberFormatException e) {
                        history[i] = 0;
                        e.printStackTrace();
                    }
                } else {
                    history[i] = 0;
                }
            }
        }
        // Sorting puts the zeros first and lets the next loop walk the numbers in order. Example:
        // with a_1.txt and a_3.txt present, history ends in 1,3; 1 matches so suffix becomes 2,
        // then 3 is larger so the loop stops and a_2.txt is chosen. A duplicate such as a_01 also
        // gives 1 and is skipped as smaller.
        Arrays.sort(history);
        int suffix = 1;
        for (int i = 0; i < history.length; i++) {
            int availableSuffix = history[i];
            if (availableSuffix < suffix) {
                continue;
            } else if (availableSuffix == suffix) {
                suffix++;
            } else {
                break;
            }
        }
        // An empty extension yields no dot, and a source name ending in a dot keeps a single
        // trailing dot.
        String tailString = TextUtils.isEmpty(innerExtension) ? "" : "." + innerExtension;
        if (sourceFile.getName().endsWith(".")) tailString = ".";
        return desPath.appendPath(File.separator + innerFileNameWithoutExtension + "_" + suffix + tailString);
    }

    /**
     * desDir is the target file path itself; FileOutputStream creates it or truncates an existing
     * file.
     */
    private boolean copyFile(File source, File desDir) {
        FileInputStream inputStream = null;
        FileChannel sourceChannel = null;
        FileOutputStream outputStream = null;
        FileChannel destinationChannel = null;
        try {
            inputStream = new FileInputStream(source);
            sourceChannel = inputStream.getChannel();
            outputStream = new FileOutputStream(desDir);
            destinationChannel = outputStream.getChannel();
            // A single transferTo call from position 0 for the full source size moves the bytes
            // from channel to channel.
            sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (sourceChannel != null)
                    sourceChannel.close();
                if (outputStream != null)
                    outputStream.close();
                if (destinationChannel != null)
                    destinationChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    private boolean copyFolder(File sourceDir, File desDir) {
        // The returned value is whether mkdir created desDir; the return values of the nested
        // copies are not folded into it.
        boolean result = desDir.mkdir();
        // Each child is copied under the same name into desDir, recursing into subdirectories.
        for (File file : sourceDir.listFiles()) {
            File temp = new File(desDir.getPath() + File.separator + file.getName());
            if (file.isFile()) {
                copyFile(file, temp);
            } else if (file.isDirectory()) {
                copyFolder(file, temp);
            }
        }
        return result;
    }

    @Override
    public boolean exists() {
        return mFile.exists();
    }

    @Override
    public String getFileName() {
        if (!TextUtils.isEmpty(fileName)) {
            return fileName;
        } else {
            return mFile.getName();
        }
    }

    @Override
    public String getFileId() {
        return getFileName();
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public SmartPath getFolder() {
        String tempName = mFile.getParent();
        return new SmartPath(tempName, tempName, true);
    }

    @Override
    public SmartPath getFullPath() {
        String fullPathName = mFile.getPath();
        return new SmartPath(fullPathName, fullPathName, true);
    }

    @Override
    public long getFileSize() {
        // Directories report size 0 rather than File.length.
        if (isDirectory()) {
            return 0;
        }
        return mFile.length();
    }

    @Override
    public long getFileTime() {
        return mFile.lastModified();
    }

    @Override
    public boolean isFile() {
        return mFile.isFile();
    }

    @Override
    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    @Override
    public boolean isLink() {
        return false;
    }

    @Override
    public boolean isReadable() {
        return mFile.canRead();
    }

    @Override
    public boolean isWritable() {
        return mFile.canWrite();
    }

    @Override
    public boolean isExecutable() {
        return mFile.canExecute();
    }

    @Override
    public Object getOriginFile() {
        return mFile;
    }

    public static AbsFile[] convert(File[] files,LocalServer server){
        // A null or empty array gives an empty array, never null.
        if (files==null||files.length==0){
            return new AbsFile[0];
        }
        LocalFileAdapter[] resultFiles = new LocalFileAdapter[files.length];
        for (int i=0;i<files.length;i++){
            resultFiles[i]=new LocalFileAdapter(server,files[i]);
        }
        return resultFiles;
    }

    public static ArrayList<AbsFile> convert(List<File> files,LocalServer server){
        ArrayList<AbsFile> resultFiles = new ArrayList<>();
        // Each File is wrapped in list order with the same server.
        for (File file:files){
            resultFiles.add(new LocalFileAdapter(server,file));
        }
        return resultFiles;
    }
}
