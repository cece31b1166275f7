// Replacement for the ownCloud Android library (not served by any registry): downloads one remote file.
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.OnDatatransferProgressListener;
import com.owncloud.android.lib.common.network.WebdavUtils;
import com.owncloud.android.lib.common.operations.OperationCancelledException;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.common.operations.RemoteOperationResult.ResultCode;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/** GET of remotePath into the local file localFolder + remotePath, reporting progress. */
public class DownloadRemoteFileOperation extends RemoteOperation {

    private static final int BUFFER_SIZE = 16 * 1024;

    private final String mRemotePath;
    private final String mLocalFolderPath;
    private final Set<OnDatatransferProgressListener> mListeners =
            new CopyOnWriteArraySet<OnDatatransferProgressListener>();
    private final AtomicBoolean mCancelled = new AtomicBoolean(false);
    private volatile GetMethod mGet;
    private long mModificationTimestamp;
    private String mEtag;

    public DownloadRemoteFileOperation(String remotePath, String localFolderPath) {
        mRemotePath = remotePath;
        mLocalFolderPath = localFolderPath;
    }

    /** Local file the download is written to. */
    public String getSavePath() {
        String folder = mLocalFolderPath != null ? mLocalFolderPath : "";
        while (folder.endsWith("/")) {
            folder = folder.substring(0, folder.length() - 1);
        }
        // the app passes the folder the file goes into
        String remote = FileOps.normalize(mRemotePath);
        // Only the last segment of the remote path is appended: folder "/sdcard/dl/" and remote
        // "a/b.mp4" normalize to "/sdcard/dl" and "/a/b.mp4", lastIndexOf('/') is 2, and the
        // result is "/sdcard/dl/b.mp4". ownCloud's own download operation instead writes to the
        // local folder followed by the whole remote path.
        return folder + remote.substring(remote.lastIndexOf('/'));
    }

    public long getModificationTimestamp() {
        return mModificationTimestamp;
    }

    public String getEtag() {
        return mEtag;
    }

    public void addDatatransferProgressListener(OnDatatransferProgressListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /** Stops a running download; execute() then returns a CANCELLED result. */
    public void cancel() {
        mCancelled.set(true);
        GetMethod get = mGet;
        if (get != null) {
            get.abort();
        }
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        if (mCancelled.get()) {
            return new RemoteOperationResult(ResultCode.CANCELLED);
        }
        File target = new File(getSavePath());
        GetMethod get = new GetMethod(FileOps.uri(client, mRemotePath));
        mGet = get;
        boolean written = false;
        boolean success = false;
        try {
            int status = client.executeMethod(get);
            if (status != HttpStatus.SC_OK) {
                client.exhaustResponse(get.getResponseBodyAsStream());
                return new RemoteOperationResult(false, get);
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                client.exhaustResponse(get.getResponseBodyAsStream());
                return new RemoteOperationResult(ResultCode.LOCAL_STORAGE_NOT_COPIED, status, get.getStatusText());
            }
            long total = -1;
            Header length = get.getResponseHeader("Content-Length");
            if (length != null) {
                try {
                    total = Long.parseLong(length.getValue().trim());
                } catch (NumberFormatException e) {
                    total = -1;
                }
            }
            long transferred = 0;
            InputStream body = get.getResponseBodyAsStream();
            if (body != null) {
                InputStream in = new BufferedInputStream(body);
                OutputStream out = new FileOutputStream(target);
                written = true;
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (mCancelled.get()) {
                            throw new OperationCancelledException();
                        }
                        out.write(buffer, 0, n);
                        transferred += n;
                        for (OnDatatransferProgressListener l : mListeners) {
                            l.onTransferProgress(n, transferred, total, target.getAbsolutePath());
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } else {
                new FileOutputStream(target).close();
                written = true;
            }
            if (mCancelled.get()) {
                throw new OperationCancelledException();
            }
            if (total >= 0 && transferred != total) {
                throw new IOException("Incomplete download: " + transferred + " of " + total + " bytes");
            }
            Header lastModified = get.getResponseHeader("Last-Modified");
            if (lastModified != null) {
                Date date = WebdavUtils.parseResponseDate(lastModified.getValue());
                if (date != null) {
                    mModificationTimestamp = date.getTime();
                    target.setLastModified(mModificationTimestamp);
                }
            }
            Header etag = get.getResponseHeader("ETag");
            mEtag = etag != null ? etag.getValue() : null;
            success = true;
            return new RemoteOperationResult(true, get);
        } catch (Exception e) {
            // abort() makes HttpClient fail in various ways; report them all as cancellation
            if (mCancelled.get()) {
                return new RemoteOperationResult(new OperationCancelledException());
            }
            throw e;
        } finally {
            if (written && !success) {
                target.delete();
            }
            mGet = null;
            get.releaseConnection();
        }
    }
}
