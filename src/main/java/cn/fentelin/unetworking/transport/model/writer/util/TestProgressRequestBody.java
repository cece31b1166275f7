/*
 * Supplies an OkHttp request body whose bytes arrive at run time from another thread instead of
 * being held in memory. writeTo drains byte arrays from a SynchronousQueue into the sink until
 * bodyLength bytes are written, then flushes. A producer must therefore offer data while OkHttp is
 * writing. contentLength reports bodyLength, so the producer's chunks should total that length.
 */
package cn.fentelin.unetworking.transport.model.writer.util;

import java.io.IOException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class TestProgressRequestBody extends RequestBody {

    private static final String TAG = "MyProgressRequestBody";
    private long bodyLength;

    public final SynchronousQueue<byte[]> blockingQueue = new SynchronousQueue<>();

    public TestProgressRequestBody(long length) {

        bodyLength = length;
    }

    public long getBodyLength() {
        return bodyLength;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public long contentLength() throws IOException {

        return bodyLength;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        writeToSink(sink);

        sink.flush();
    }

    private void writeToSink(BufferedSink sink) throws IOException {

        int readCount = 0;
        while (readCount < bodyLength) {

            try {
                // A 30-second gap with no chunk aborts the body with an IOException.
                byte[] data = blockingQueue.poll(30000L, TimeUnit.MILLISECONDS);
                if (data != null) {
                    sink.write(data, 0, data.length);
                    readCount += data.length;
                }
                else {
                    throw new IOException("data not set");
                }
            }
            catch (InterruptedException e) {
                throw new IOException("blocking queue interrupted");
            }
        }
    }

}
