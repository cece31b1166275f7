// Replacement for the ownCloud Android library (not served by any registry): transfer progress callback.
package com.owncloud.android.lib.common.network;

/** Receives progress of uploads and downloads. */
public interface OnDatatransferProgressListener {

    /**
     * @param progressRate          bytes moved since the previous call
     * @param totalTransferredSoFar bytes moved in total
     * @param totalToTransfer       expected total, or -1 if unknown
     * @param fileName              local file being transferred
     */
    void onTransferProgress(long progressRate, long totalTransferredSoFar, long totalToTransfer, String fileName);
}
