/*
 * Feeds bytes into a streaming WebDAV PUT. Each write copies the slice and hands it through the
 * entity's SynchronousQueue to the thread running the request, which consumes it in
 * TestRequestEntity.writeRequest. Setting OutputStreamEnd makes pending hand-offs stop waiting.
 * closeFileConnection passes the response body to client.exhaustResponse and then releases the
 * connection.
 */
package cn.fentelin.unetworking.transport.model.writer;

import cn.fentelin.unetworking.transport.model.writer.util.TestRequestEntity;

import com.owncloud.android.lib.common.OwnCloudClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.methods.PutMethod;

public class WebdavBytesWriter extends BytesWriter{

    private static final String TAG ="WebdavBytesWriter";
    public OwnCloudClient client;
    public PutMethod method;
    public TestRequestEntity entity;
    public volatile boolean  OutputStreamEnd = false;

    public long transmittedBytes =0;

    public volatile boolean OutputStreamEndresult = false;

    @Override
    public  void write(byte[] bytes, int offset, int length) throws IOException {
        // The copy is needed because the queue passes the array itself to another thread, and the
        // caller may reuse its buffer once write returns.
        byte[] buf = Arrays.copyOfRange(bytes, offset, offset + length);
        dooffer(buf);
        transmittedBytes+=length;
        long entityContentLength = entity.getContentLength();
    }

    private void dooffer(byte[] buf){
        Boolean success = false;
        // Offers again each second until the request thread takes the chunk or OutputStreamEnd
        // becomes true; an interruption is printed and the loop retries.
        while (!success) {
            if(OutputStreamEnd){
                return ;
            }
            try {
                success = entity.blockingQueue.offer(buf,1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isValid() {
        return client!=null && method!=null && entity!=null;
    }

    @Override
    public void closeFileConnection() {
        if (isValid()){
            try {
                client.exhaustResponse(method.getResponseBodyAsStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Released whenever a method exists, even if client or entity is null.
        if (method!=null){
            method.releaseConnection();
        }

    }
}
