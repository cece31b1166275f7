/*
 * Serves as a request body of fixed, declared length whose bytes come from another thread through
 * a SynchronousQueue rather than from a buffer. The HTTP client calls writeRequest, which pulls
 * chunks until the declared length is reached. Because the data cannot be replayed, the entity
 * reports itself as not repeatable.
 */
package cn.fentelin.unetworking.transport.model.writer.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.methods.RequestEntity;

public class TestRequestEntity implements RequestEntity {

    public final SynchronousQueue<byte[]> blockingQueue = new SynchronousQueue<byte[]>();
    private static final String TAG = "TestRequestEntity";
    private long bodyLength = 0;

    public TestRequestEntity(long length){
        this.bodyLength=length;
    }

    @Override
    public void writeRequest(OutputStream out) throws IOException {
        long offset = 0;
        // A producer gap of more than one second fails the upload with an IOException. With
        // bodyLength 10 and chunks of 4, 4 and 2, the loop ends after the third poll.
        while (offset < bodyLength) {
            try {
                byte[] poll = blockingQueue.poll(1000, TimeUnit.MILLISECONDS);
                if (poll==null){
                    throw new IOException("data not set");
                }
                out.write(poll, 0, poll.length);
                offset += (poll.length);
            } catch (InterruptedException e) {
                throw new IOException("blocking queue interrupted");
            }
        }
    }

    @Override
    public long getContentLength() {
        return bodyLength;
    }

    @Override
    public String getContentType() {
        return "application/octet-stream";
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }
}
