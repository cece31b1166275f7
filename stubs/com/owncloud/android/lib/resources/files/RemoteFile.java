// Replacement for the ownCloud Android library (not served by any registry): one file or folder on the server.
package com.owncloud.android.lib.resources.files;

import java.io.Serializable;

/**
 * A remote entry. remotePath is decoded and relative to the WebDAV root, starts with "/",
 * and ends with "/" for folders; mimeType is "DIR" for folders.
 */
public class RemoteFile implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String MIME_DIR = "DIR";

    private String mRemotePath;
    private String mMimeType;
    private long mLength;
    private long mCreationTimestamp;
    private long mModifiedTimestamp;
    private String mEtag;
    private String mPermissions = "";
    private String mRemoteId;

    public RemoteFile() {
    }

    public RemoteFile(String remotePath) {
        if (remotePath == null || !remotePath.startsWith("/")) {
            throw new IllegalArgumentException("Remote path must start with \"/\": " + remotePath);
        }
        mRemotePath = remotePath;
    }

    public String getRemotePath() {
        return mRemotePath;
    }

    public void setRemotePath(String remotePath) {
        mRemotePath = remotePath;
    }

    public boolean isFolder() {
        return MIME_DIR.equals(mMimeType);
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    /** Size in bytes (0 for folders when the server gives none). */
    public long getLength() {
        return mLength;
    }

    public void setLength(long length) {
        mLength = length;
    }

    /** Creation time in milliseconds, 0 if unknown. */
    public long getCreationTimestamp() {
        return mCreationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        mCreationTimestamp = creationTimestamp;
    }

    /** Last modification time in milliseconds, 0 if unknown. */
    public long getModifiedTimestamp() {
        return mModifiedTimestamp;
    }

    public void setModifiedTimestamp(long modifiedTimestamp) {
        mModifiedTimestamp = modifiedTimestamp;
    }

    public String getEtag() {
        return mEtag;
    }

    public void setEtag(String etag) {
        mEtag = etag;
    }

    /** ownCloud permission letters (e.g. "RDNVW"); "" when the server does not report them. */
    public String getPermissions() {
        return mPermissions;
    }

    public void setPermissions(String permissions) {
        mPermissions = permissions != null ? permissions : "";
    }

    public String getRemoteId() {
        return mRemoteId;
    }

    public void setRemoteId(String remoteId) {
        mRemoteId = remoteId;
    }

    @Override
    public String toString() {
        return "RemoteFile[" + mRemotePath + ", " + mMimeType + ", " + mLength + " bytes]";
    }
}
