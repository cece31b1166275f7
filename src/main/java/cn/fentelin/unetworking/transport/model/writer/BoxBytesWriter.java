package cn.fentelin.unetworking.transport.model.writer;

import cn.fentelin.unetworking.transport.model.writer.util.TestProgressRequestBody;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Hands each write to requestBody's queue. After the body length is reached, it waits for a
 * boolean result on blockingQueue.
 */
public class BoxBytesWriter extends BytesWriter {
    private static final String TAG = "BoxBytesWriter";

    public TestProgressRequestBody requestBody;
    private long transmittedBytes = 0;
    public final SynchronousQueue<Boolean> blockingQueue = new SynchronousQueue<>();

    @Override
    public boolean isValid() {
        return requestBody != null;
    }

    @Override
    public void closeFileConnection() {

    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException {
        byte[] slice = Arrays.copyOfRange(data, off, off + len);
        try {
            // The write fails if requestBody does not take the slice within 30 s.
            if (!requestBody.blockingQueue.offer(slice, 30000, TimeUnit.MILLISECONDS))
                throw new IOException("upload failed");
            transmittedBytes += len;
            if (transmittedBytes < requestBody.getBodyLength()) {
                return;
            }
            // Wait for the request body to report the upload result
            Boolean currentSliceEOF = blockingQueue.poll(30000, TimeUnit.MILLISECONDS);
            if (currentSliceEOF == null || !currentSliceEOF)
                throw new IOException("upload failed");
        } catch (InterruptedException e) {
            throw new IOException("put blocking queue interrupted");
        }
    }
}
