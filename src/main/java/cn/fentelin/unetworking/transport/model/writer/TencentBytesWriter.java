/*
 * Uploads to a Tencent COS bucket along one of two paths chosen by fileSize. At 5 MiB or more,
 * bytes are gathered into 1 MiB slices sent through TencentP2PUploadUtil, and a short last slice
 * is sent once startOffset reaches fileSize. At exactly fileSize the upload is completed, and
 * initUpload must run before the first write on this path. Smaller files are collected whole and
 * sent with a single putObject call once every byte has arrived.
 */
package cn.fentelin.unetworking.transport.model.writer;

import android.text.TextUtils;

import cn.fentelin.unetworking.transport.httpprotocol.p2pUtils.TencentP2PUploadUtil;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.object.PutObjectRequest;

import java.io.IOException;
import java.util.Arrays;

public class TencentBytesWriter extends BytesWriter{

    public CosXmlService client;
    public String bucketName;
    public String objectKey;
    public long fileSize;
    /**
     * Advanced by len on every large-file write and compared with fileSize to find the last slice.
     */
    public long startOffset;
    public TencentP2PUploadUtil uploadUtil;

    public final int sliceSize = 1024*1024;
    private byte[] data = new byte[sliceSize];
    private int dataLength;
    private byte[] large = null;
    private int largeLength;
    // overflow buffer for bytes that arrive after the current slice is full
    private byte[] temp = new byte[8192];
    private int tempLength;

    public void initUpload(TencentP2PUploadUtil.CosUploadData data) {
        if (fileSize >= 5 * 1024 * 1024) {
            uploadUtil = new TencentP2PUploadUtil(client, data);
            uploadUtil.initUpload();
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {

        if (fileSize >= 5 * 1024 * 1024) {
            // Bytes beyond a full slice go to temp and become the start of the next slice once the
            // full one is sent.
            for (int i = 0; i < len; i++) {
                if (dataLength < sliceSize) {
                    data[dataLength++] = buf[off + i];
                }else {
                    temp[tempLength++] = buf[off + i];
                }
            }
            startOffset += len;
            // Example: dataLength 1,048,000 plus a 1000-byte write fills the slice at 1,048,576
            // and leaves 424 bytes in temp, which move to the front of data after the upload.
            if (dataLength == sliceSize) {
                if (uploadUtil.uploadSlice(data)) {
                    dataLength = 0;
                }else {
                    throw new IOException();
                }
                if (tempLength > 0) {
                    for (int i = 0; i < tempLength; i++) {
                        data[i] = temp[i];
                    }
                    dataLength = tempLength;
                    tempLength = 0;
                }
            }
            // Sends the trailing partial slice, trimmed to dataLength, once all bytes are in.
            if (startOffset >= fileSize && dataLength != 0) {
                byte[] d = Arrays.copyOf(data, dataLength);
                if (uploadUtil.uploadSlice(d)) {
                    dataLength = 0;
                }else {
                    throw new IOException();
                }
            }
            if (startOffset == fileSize) {
                if(!uploadUtil.completeUpload()) {
                    throw new IOException();
                }
            }

        }else {

            if (large == null) {
                // The cast fits in an int because this branch only runs when fileSize is below 5
                // MiB.
                large = new byte[(int) fileSize];
            }
            for (int i = 0; i < len; i++) {
                large[largeLength++] = buf[off + i];
            }
            if (largeLength == fileSize) {
                PutObjectRequest request = new PutObjectRequest(bucketName, objectKey, large);
                try {
                    client.putObject(request);
                } catch (CosXmlClientException e) {
                    e.printStackTrace();
                } catch (CosXmlServiceException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void closeFileConnection() {
        return;
    }

    @Override
    public boolean isValid() {
        return client != null && !TextUtils.isEmpty(bucketName) && !TextUtils.isEmpty(objectKey);
    }
}
