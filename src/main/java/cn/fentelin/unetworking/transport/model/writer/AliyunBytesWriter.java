/*
 * Streams bytes into an Alibaba Cloud OSS object with append requests, one request for each write
 * call. The caller sets the client, bucket and key, and isValid reports whether all three are
 * present. startOffset holds the position the next append must name, so it has to start at the
 * object's current length, and it grows by each written length. Client and service failures are
 * rethrown as IOException carrying the cause's message.
 */
package cn.fentelin.unetworking.transport.model.writer;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;

import java.io.IOException;
import java.util.Arrays;

public class AliyunBytesWriter extends BytesWriter {
    private static final String TAG = "AliyunBytesWriter";

    public String bucketName;
    public OSS ossClient;
    public String objectKey;

    /**
     * Append position for the next request; starting from 0, after writes of 100 and 50 bytes it
     * is 150.
     */
    public long startOffset;

    @Override
    public boolean isValid() {
        return ossClient != null
                && !TextUtils.isEmpty(bucketName)
                && !TextUtils.isEmpty(objectKey);
    }

    @Override
    public void closeFileConnection() {

    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException {
        Log.e(TAG, "write:off " + off);
        Log.e(TAG, "write:len " + len);
        ObjectMetadata objectMetadata = new ObjectMetadata();
        //The application that reads the object should use the ContentType to determine the object type.
        objectMetadata.setContentType("application/octet-stream");
        try {
            // Copies just the requested range because the request takes a whole array; off 10 and
            // len 5 give bytes 10 to 14.
            byte[] slice = Arrays.copyOfRange(data, off, off + len);
            AppendObjectRequest appendObjectRequest = new AppendObjectRequest(bucketName, objectKey, slice);
            appendObjectRequest.setMetadata(objectMetadata);
            appendObjectRequest.setPosition(startOffset);
            ossClient.appendObject(appendObjectRequest);
            // Advanced only after appendObject returns, so an exception leaves the position
            // unchanged.
            startOffset += len;
        } catch (ClientException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } catch (ServiceException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }
}
