// Replacement for the ownCloud Android library (not served by any registry): uploads one local file.
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.OnDatatransferProgressListener;
import com.owncloud.android.lib.common.network.ProgressiveFileRequestEntity;
import com.owncloud.android.lib.common.operations.OperationCancelledException;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.common.operations.RemoteOperationResult.ResultCode;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PutMethod;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PUT of a local file with a streamed body that reports progress and honours cancel().
 * Sends X-OC-Mtime (timestamp, seconds) and OC-Total-Length like ownCloud clients do.
 */
public class UploadRemoteFileOperation extends RemoteOperation {

    private static final String DEFAULT_MIME = "application/octet-stream";

    private final String mLocalPath;
    private final String mRemotePath;
    private final String mMimeType;
    private final String mTimestamp;
    private final long mTotalLength;
    private final long mStartOffset;
    private final Set<OnDatatransferProgressListener> mListeners =
            new CopyOnWriteArraySet<OnDatatransferProgressListener>();
    private final AtomicBoolean mCancelled = new AtomicBoolean(false);
    private volatile PutMethod mPut;

    public UploadRemoteFileOperation(String localPath, String remotePath, String mimeType, String timestamp) {
        this(localPath, remotePath, mimeType, timestamp, -1L, 0L);
    }

    /**
     * @param totalLength size announced in OC-Total-Length (-1: the local file size)
     * @param startOffset first byte of the local file to send; above 0 a Content-Range header
     *                    asks the server to write the rest of the file from that offset
     */
    public UploadRemoteFileOperation(String localPath, String remotePath, String mimeType, String timestamp,
            long totalLength, long startOffset) {
        mLocalPath = localPath;
        mRemotePath = remotePath;
        mMimeType = mimeType;
        mTimestamp = timestamp;
        mTotalLength = totalLength;
        mStartOffset = Math.max(0L, startOffset);
    }

    public void addDatatransferProgressListener(OnDatatransferProgressListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /** Stops a running upload; execute() then returns a CANCELLED result. Safe from a progress callback. */
    public void cancel() {
        mCancelled.set(true);
        PutMethod put = mPut;
        if (put != null) {
            put.abort();
        }
    }

    public boolean isCancelled() {
        return mCancelled.get();
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        if (mCancelled.get()) {
            return new RemoteOperationResult(ResultCode.CANCELLED);
        }
        File file = mLocalPath != null ? new File(mLocalPath) : null;
        if (file == null || !file.isFile()) {
            return new RemoteOperationResult(ResultCode.LOCAL_FILE_NOT_FOUND);
        }
        long fileLength = file.length();
        if (mStartOffset > 0 && mStartOffset >= fileLength) {
            return new RemoteOperationResult(new IllegalArgumentException(
                    "Start offset " + mStartOffset + " beyond file length " + fileLength));
        }
        String mime = mMimeType != null && mMimeType.trim().length() > 0 ? mMimeType.trim() : DEFAULT_MIME;

        PutMethod put = new PutMethod(FileOps.uri(client, mRemotePath));
        mPut = put;
        try {
            ProgressiveFileRequestEntity entity =
                    new ProgressiveFileRequestEntity(file, mStartOffset, mime, mCancelled);
            entity.addDatatransferProgressListeners(mListeners);
            put.setRequestEntity(entity);
            put.setRequestHeader("OC-Total-Length", String.valueOf(mTotalLength >= 0 ? mTotalLength : fileLength));
            if (mTimestamp != null && mTimestamp.length() > 0) {
                put.setRequestHeader("X-OC-Mtime", mTimestamp);
            }
            if (mStartOffset > 0) {
                put.setRequestHeader("Content-Range",
                        "bytes " + mStartOffset + "-" + (fileLength - 1) + "/" + fileLength);
            }
            int status = client.executeMethod(put);
            client.exhaustResponse(put.getResponseBodyAsStream());
            if (mCancelled.get()) {
                return new RemoteOperationResult(ResultCode.CANCELLED, status, put.getStatusText());
            }
            boolean ok = status == HttpStatus.SC_OK || status == HttpStatus.SC_CREATED
                    || status == HttpStatus.SC_NO_CONTENT;
            return new RemoteOperationResult(ok, put);
        } catch (Exception e) {
            // abort() makes HttpClient fail in various ways; report them all as cancellation
            if (mCancelled.get()) {
                return new RemoteOperationResult(new OperationCancelledException());
            }
            throw e;
        } finally {
            mPut = null;
            put.releaseConnection();
        }
    }
}
