/*
 * Uploads a file of known size to Baidu BOS in 1 MiB parts through BosP2PUploadUtil. initUpload
 * must run after client is set and before the first write. write buffers bytes into a slice and
 * sends each full slice. When the received bytes reach fileSize it sends the remainder and then
 * asks the util to complete the upload. Any false result from the util becomes an IOException.
 */
package cn.fentelin.unetworking.transport.model.writer;

import android.text.TextUtils;

import cn.fentelin.unetworking.transport.httpprotocol.p2pUtils.BosP2PUploadUtil;

import com.baidubce.services.bos.BosClient;

import java.io.IOException;
import java.util.Arrays;

public class BaiduBytesWriter extends BytesWriter {
    private static final String TAG = "BaiduBytesWriter";

    public String bucketName;
    public String objectKey;
    public BosClient client;
    public BosP2PUploadUtil uploadUtil;
    public long fileSize;
    /**
     * Bytes already passed to uploadUtil; startOffset plus dataLength is the number of bytes
     * received.
     */
    public long startOffset;

    @Override
    public boolean isValid() {
        return client != null
                && !TextUtils.isEmpty(bucketName)
                && !TextUtils.isEmpty(objectKey);
    }

    public final int sliceSize = 1024 * 1024;
    private byte[] data = new byte[sliceSize];
    /**
     * Overflow for bytes past a full slice within one write; after the slice is sent they move to
     * the front of the slice buffer.
     */
    private byte[] temp = new byte[8 * 1024];
    private int dataLength;
    private int tempLength;

    @Override
    public void write(byte[] data, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            if (dataLength < sliceSize) {
                this.data[dataLength++] = data[off + i];
            } else {
                temp[tempLength++] = data[off + i];
            }
        }
        // A full slice is sent, and startOffset advances by the slice size only when the util
        // reports success.
        if (dataLength == sliceSize) {
            boolean result = uploadUtil.uploadSlice(this.data);
            if (!result)
                throw new IOException();
            startOffset += dataLength;
            dataLength = 0;
            if (tempLength > 0) {
                for (int i = 0; i < tempLength; i++) {
                    this.data[i] = temp[i];
                }
                dataLength = tempLength;
                tempLength = 0;
            }
        }
        // Example: a 2.5 MiB file sends two full slices; on the write that brings received bytes
        // to 2.5 MiB, the 0.5 MiB remainder goes out and startOffset equals fileSize, so
        // completion follows.
        if (startOffset + dataLength >= fileSize) {
            byte[] last = Arrays.copyOf(this.data, dataLength);
            boolean result = uploadUtil.uploadSlice(last);
            if (!result)
                throw new IOException();
            startOffset += dataLength;
        }
        if (startOffset == fileSize) {
            boolean done = uploadUtil.completeUpload();
            if (!done)
                throw new IOException();
        }
    }

    @Override
    public void closeFileConnection() {

    }

    public void initUpload(BosP2PUploadUtil.BosUploadData uploadData) {
        uploadUtil = new BosP2PUploadUtil(client, uploadData);
        uploadUtil.initUpload();
    }
}
