/*
 * Feeds upload bytes to a TestProgressRequestBody that another thread is streaming into an HTTP
 * request. Each write hands a copy of its slice across the body's synchronous queue and blocks
 * until the body takes it or 30 seconds pass. The write that brings the running total to the body
 * length then waits on its own queue for a Boolean outcome, and null or false becomes an
 * IOException.
 */
package cn.fentelin.unetworking.transport.model.writer;

import android.util.Log;

import cn.fentelin.unetworking.transport.model.writer.util.TestProgressRequestBody;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class GoogleDriveBytesWriter extends BytesWriter{

    private final static String TAG = "GoogleDriveBytesWriter";
    public TestProgressRequestBody requestBody;
    private long transmittedBytes = 0;
    /**
     * Hand-off point for the upload outcome, polled only by the write that completes the body.
     */
    public final SynchronousQueue<Boolean> blockingQueue = new SynchronousQueue<>();

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        // Copied so the handed-over bytes stay fixed even if the caller reuses buf afterwards.
        byte[] data = Arrays.copyOfRange(buf, off, off + len);
        try {
            if (!requestBody.blockingQueue.offer((data), 30000L, TimeUnit.MILLISECONDS)) {
                throw new IOException("upload failed");
            }
            Log.i(TAG, "block put in " + len + ", queue size:" + requestBody.blockingQueue.size());
            transmittedBytes += len;
            if (transmittedBytes >= requestBody.getBodyLength()) {
                Boolean result = blockingQueue.poll(30000, TimeUnit.MILLISECONDS);
                if (result == null || !result) {
                    throw new IOException("upload failed");
                }
            }
        }catch (InterruptedException e) {
            Log.i(TAG, "block put error");
            throw new IOException("put blocking queue interrupted");
        }
    }

    @Override
    public void closeFileConnection() {
        return;
    }

    @Override
    public boolean isValid() {
        return requestBody != null;
    }
}
