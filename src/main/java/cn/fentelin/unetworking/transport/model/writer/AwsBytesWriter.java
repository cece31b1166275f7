/*
 * Uploads a file of known size to Amazon S3 from a series of write calls, and fileSize picks the
 * path. Files of at least 5 MiB go through AwsP2PUploadUtil as a multipart upload. For these,
 * initUpload must run after fileSize and client are set; writes then fill a 5 MiB slice buffer,
 * each full slice is sent, the remainder is sent once every byte has arrived, and completeUpload
 * ends the upload. Smaller files are collected whole and sent with one putObject. The
 * ReleaseCallback is invoked when the upload finishes or when an upload step fails.
 */
package cn.fentelin.unetworking.transport.model.writer;

import android.text.TextUtils;

import cn.fentelin.unetworking.transport.httpprotocol.p2pUtils.AwsP2PUploadUtil;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

public class AwsBytesWriter extends BytesWriter {
    public String bucketName;
    public String objectKey;
    public AmazonS3Client client;
    public AwsP2PUploadUtil uploadUtil;
    /**
     * Total bytes expected; it selects multipart or single upload and tells write when the last
     * byte has arrived.
     */
    public long fileSize;
    /**
     * Bytes received so far on the multipart path, counting buffered bytes that are not yet
     * uploaded.
     */
    public long startOffset;
    private ReleaseCallback callback;

    @Override
    public boolean isValid() {
        return client != null
                && !TextUtils.isEmpty(bucketName)
                && !TextUtils.isEmpty(objectKey);
    }

    /**
     * Part size for multipart uploads, and also the size below which a single put is used.
     */
    public final int sliceSize = 5 * 1024 * 1024;
    private byte[] data = new byte[sliceSize];
    private byte[] large = null;
    /**
     * Holds bytes that arrive in the same write after the slice buffer is full; once the slice is
     * sent they move to the front of the slice buffer.
     */
    private byte[] temp = new byte[8 * 1024];
    private int dataLength;
    private int largeLength;
    private int tempLength;

    public AwsBytesWriter(ReleaseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException {
        if (fileSize >= sliceSize) {
            // Multipart upload: buffer bytes into slices, overflow goes to temp
            for (int i = 0; i < len; i++) {
                if (dataLength < sliceSize) {
                    this.data[dataLength++] = data[off + i];
                } else {
                    temp[tempLength++] = data[off + i];
                }
            }
            startOffset += len;
            // A full slice is uploaded at once; on failure the callback is released before the
            // exception is thrown.
            if (dataLength == sliceSize) {
                if (!uploadUtil.uploadSlice(this.data)) {
                    if (callback != null) {
                        callback.release();
                    }
                    throw new IOException();
                }
                dataLength = 0;
                // Example: with 5 MiB minus 100 bytes buffered, a 300-byte write puts 100 bytes
                // into the slice and 200 into temp, and after the upload those 200 start the next
                // slice.
                if (tempLength > 0) {
                    for (int i = 0; i < tempLength; i++) {
                        this.data[i] = temp[i];
                    }
                    dataLength = tempLength;
                    tempLength = 0;
                }
            }
            // Once every expected byte has been received, the partial last slice is sent; a 12 MiB
            // file goes up as two 5 MiB slices and then one 2 MiB slice.
            if (startOffset >= fileSize && dataLength != 0) {
                byte[] last = Arrays.copyOf(this.data, dataLength);
                if (!uploadUtil.uploadSlice(last)) {
                    if (callback != null) {
                        callback.release();
                    }
                    throw new IOException();
                }
                dataLength = 0;
            }
            // completeUpload runs on the write that delivers the last byte, and the callback is
            // released whether it succeeds or fails.
            if (startOffset == fileSize) {
                if (!uploadUtil.completeUpload()) {
                    if (callback != null) {
                        callback.release();
                    }
                    throw new IOException();
                } else {
                    if (callback != null) {
                        callback.release();
                    }
                }
            }
        } else {
            // Small file: collect the whole content and upload it in one request
            if (large == null) {
                // Sized to the whole file; the int cast cannot overflow because this branch runs
                // only when fileSize is below 5 MiB.
                large = new byte[(int) fileSize];
            }
            for (int i = 0; i < len; i++) {
                large[largeLength++] = data[off + i];
            }
            if (largeLength == fileSize) {
                // A leading slash is stripped from the key before the put.
                if (objectKey.startsWith("/"))
                    objectKey = objectKey.substring(1);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(large);
                ObjectMetadata objectMetadata = new ObjectMetadata();
                //The application that reads the object should use the ContentType to determine the object type.
                objectMetadata.setContentType("application/octet-stream");
                PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, objectKey, inputStream, objectMetadata);
                try {
                    client.putObject(putObjectRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IOException();
                } finally {
                    if (callback != null) {
                        callback.release();
                    }
                }
            }
        }
    }

    @Override
    public void closeFileConnection() {

    }

    /**
     * Call this after client and fileSize are set and before the first write. For files under 5
     * MiB it does nothing, and uploadUtil stays null.
     */
    public void initUpload(AwsP2PUploadUtil.UploadData uploadData) {
        if (fileSize >= sliceSize) {
            uploadUtil = new AwsP2PUploadUtil(client, uploadData);
            uploadUtil.initUpload();
        }
    }

    public interface ReleaseCallback {
        void release();
    }
}
