// Replacement for the ownCloud Android library (not served by any registry): streaming file body with progress.
package com.owncloud.android.lib.common.network;

import com.owncloud.android.lib.common.operations.OperationCancelledException;

import org.apache.commons.httpclient.methods.RequestEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/** Request body streamed from a local file (optionally from an offset), reporting progress. */
public class ProgressiveFileRequestEntity implements RequestEntity {

    private static final int BUFFER_SIZE = 16 * 1024;

    private final File mFile;
    private final long mOffset;
    private final String mContentType;
    private final Set<OnDatatransferProgressListener> mListeners =
            new CopyOnWriteArraySet<OnDatatransferProgressListener>();
    private final AtomicBoolean mCancelled;

    public ProgressiveFileRequestEntity(File file, long offset, String contentType, AtomicBoolean cancelled) {
        mFile = file;
        mOffset = Math.max(0, offset);
        mContentType = contentType;
        mCancelled = cancelled != null ? cancelled : new AtomicBoolean(false);
    }

    public void addDatatransferProgressListeners(Collection<OnDatatransferProgressListener> listeners) {
        mListeners.addAll(listeners);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        return Math.max(0, mFile.length() - mOffset);
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public void writeRequest(OutputStream out) throws IOException {
        long total = getContentLength();
        long sent = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        InputStream in = new FileInputStream(mFile);
        try {
            long toSkip = mOffset;
            while (toSkip > 0) {
                long skipped = in.skip(toSkip);
                if (skipped <= 0) {
                    throw new IOException("Cannot skip to offset " + mOffset + " in " + mFile);
                }
                toSkip -= skipped;
            }
            while (sent < total) {
                if (mCancelled.get()) {
                    throw new OperationCancelledException();
                }
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, total - sent));
                if (n < 0) {
                    throw new IOException("Local file shrank while uploading: " + mFile);
                }
                out.write(buffer, 0, n);
                sent += n;
                for (OnDatatransferProgressListener l : mListeners) {
                    l.onTransferProgress(n, sent, total, mFile.getAbsolutePath());
                }
            }
            if (mCancelled.get()) {
                throw new OperationCancelledException();
            }
        } finally {
            in.close();
        }
    }
}
