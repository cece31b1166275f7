/*
 * Adapts one remote card's VCardInfo to the AbsFile shape, so code written for AbsFile can handle
 * a card like any file. Name, id, size and time come straight from the card info, with the card's
 * href serving as the file name. The fixed flags describe a readable, writable plain file that is
 * never a folder, link or executable.
 */
package cn.fentelin.unetworking.transport.carddav.utils;

import cn.fentelin.unetworking.transport.carddav.model.VCardInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

/**
 * A contact's .vcf file in a backup folder, so that the server's protocol can act on it.
 */
public class VCardFile extends AbsFile {

    private final SmartPath folder;
    private final VCardInfo info;

    public VCardFile(SmartPath folder, VCardInfo info) {
        this.folder = folder;
        this.info = info;
    }

    @Override
    public String getFileName() {
        return info.getHref();
    }

    @Override
    public String getFileId() {
        return info.getFileId();
    }

    @Override
    public SmartPath getFolder() {
        return folder;
    }

    @Override
    public SmartPath getFullPath() {
        // Built on each call from the folder and the card's href and id, so it always agrees with
        // getFolder and getFileName.
        return folder.appendBy(info.getHref(), info.getFileId(), false);
    }

    @Override
    public long getFileSize() {
        return info.getFileLength();
    }

    @Override
    public long getFileTime() {
        return info.getModifyTime();
    }

    @Override
    public boolean isFile() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isLink() {
        return false;
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public boolean isExecutable() {
        return false;
    }

    @Override
    public Object getOriginFile() {
        // Hands back the wrapped VCardInfo, for code that needs the card itself rather than the
        // file view.
        return info;
    }
}
