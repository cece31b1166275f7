/*
 * Runs an Amazon S3 multipart upload in which the caller feeds the file one part at a time as byte
 * arrays. Construct with a client and UploadData, optionally set a callback, call initUpload, then
 * call uploadSlice once per part in order, and finish with completeUpload. initUpload splits the
 * file length into numbered parts in partStructMap, then either resumes an existing upload ID by
 * listing parts already on S3 or starts a new upload. The part counter index, the collected
 * eTagList, the transmitted total and the exception flag are shared across these calls.
 */
package cn.fentelin.unetworking.transport.httpprotocol.p2pUtils;

import android.text.TextUtils;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PartListing;
import com.amazonaws.services.s3.model.PartSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AwsP2PUploadUtil {

    private static final String TAG = "AwsUploadUtil";

    /**
     * 当前SDK AwsS3客户端
     **/
    private AmazonS3Client awsClient;

    /**
     * 空间
     **/
    private String bucket;

    /**
     * S3 唯一标识
     **/
    private String key;

    /**
     * Part length of 5 * 1024 * 1024 = 5,242,880 bytes, used for every part except the last.
     */
    private final long sliceSize = 5 * 1024 * 1024;

    /**
     * multipartId
     **/
    private String uploadId;

    /**
     * 文件总大小
     **/
    private long fileLength;

    /**
     * 已经上传大小
     **/
    private long transmitted;

    /**
     * 回调
     **/
    private AwsUploadCallBack callBack;

    /**
     * 实际上传数据的切片部分
     **/
    private Map<Integer, UploadItem> partStructMap;

    /**
     * 分片上传序列
     **/
    public int index = 1;

    /**
     * 是否暂停上传
     **/
    private boolean pause;


    /**
     * ETags in the order parts were recorded; completeUpload sends this list as is.
     */
    private List<PartETag> eTagList = new ArrayList<PartETag>();

    /**
     * 是否异常
     **/
    private boolean exception;

    public AwsP2PUploadUtil(AmazonS3Client awsClient, UploadData uploadData) {
        this.awsClient = awsClient;
        init(uploadData);
    }

    public void setCallBack(AwsUploadCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * 设置上传 cos、bucket，文件地址 亦或者 已经上传数据大小
     */
    private void init(UploadData uploadData) {
        bucket = uploadData.bucket;
        key = uploadData.key;
        // Drops one leading slash so "/a/b.bin" becomes the object key "a/b.bin".
        if (key.startsWith("/")) {
            key = key.substring(1);
        }

        uploadId = uploadData.uploadId;
        fileLength = uploadData.fileSize;

        partStructMap = new LinkedHashMap<>();
        pause = false;
        exception = false;
        // Counts only bytes of parts already on S3 when resuming; uploadSlice does not add to it.
        transmitted = 0;
    }

    /**
     * 将文件切片成分片上传
     */
    private void initSlicePart() {
        //切块儿上传
        if (fileLength > 0) {
            int partIndex = 1;
            long fileOffset;
            // Integer division gives the count of full parts; the remainder goes to one extra last
            // part. Example: a 12,582,912-byte file gives slices = 2, so parts 1 and 2 start at 0
            // and 5,242,880, and last part 3 starts at 10,485,760 with 2,097,152 bytes.
            int slices = (int) (fileLength / sliceSize);
            for (; partIndex <= slices; partIndex++) {
                UploadItem item = new UploadItem();
                item.isAlreadyUpload = false;
                item.partNumber = partIndex;
                fileOffset = (partIndex - 1) * sliceSize;
                item.offset = fileOffset;
                item.sliceSize = sliceSize;
                partStructMap.put(partIndex, item);
            }
            // 最后一片
            UploadItem item = new UploadItem();
            item.isAlreadyUpload = false;
            item.partNumber = partIndex;
            item.isLast = true;

            // partIndex has already been moved one past the full parts by the loop, so this offset
            // is where the full parts end.
            fileOffset = (partIndex - 1) * sliceSize;
            item.offset = fileOffset;
            long lastSliceSize = fileLength - item.offset;
            item.sliceSize = lastSliceSize;
            partStructMap.put(partIndex, item);
        }
    }

    /**
     * 开始上传
     */
    public void initUpload() {
        //切块
        initSlicePart();

        // A non-empty uploadId means an earlier upload is resumed, so existing parts are read back
        // instead of starting a new upload.
        if (!TextUtils.isEmpty(uploadId)) {
            updateSlicePart();
        } else {
            try {
                //开始分片上传
                InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucket, key);
                //此操作用于初始化一个分块上传任务。一个成功的请求会返回一个UploadID。这个UploadID用来将分块上传任务中的所有操作关联起来，例如列举分块或者终止分块上传任务。
                InitiateMultipartUploadResult result = awsClient.initiateMultipartUpload(request);
                uploadId = result.getUploadId();
            } catch (Exception e) {
                // On failure uploadId stays as it was and onStart below still fires with it, so
                // callers should check the flag or the ID.
                e.printStackTrace();
                exception = true;
            }
        }
        if (callBack != null) {
            // transmitted is the size of the parts already on S3 when resuming, otherwise 0.
            callBack.onStart(uploadId, transmitted);
        }
    }

    /**
     * 上传切片文件
     *
     * @param data
     */
    public boolean uploadSlice(final byte[] data) {
        try {
            // The part is chosen by index, so data must be exactly the bytes of that part,
            // item.sliceSize bytes starting at item.offset. If index is past the last part, item
            // is null and the call returns false.
            UploadItem item = partStructMap.get(index);
            UploadPartRequest request = new UploadPartRequest();
            request.setInputStream(new ByteArrayInputStream(data));
            request.setFileOffset(item.offset);
            request.setKey(key);
            request.setUploadId(uploadId);
            request.setPartNumber(index);
            request.setPartSize(item.sliceSize);
            request.setBucketName(bucket);
            request.setLastPart(item.isLast);
            request.setGeneralProgressListener(new ProgressListener() {
                @Override
                public void progressChanged(ProgressEvent progressEvent) {
                    if (callBack != null) {
                        // Forwards the byte count each progress event carries, not a running
                        // total.
                        callBack.progressChange(progressEvent.getBytesTransferred());
                    }
                }
            });
            UploadPartResult uploadPartResult = awsClient.uploadPart(request);
            item.eTag = uploadPartResult.getPartETag();
            eTagList.add(uploadPartResult.getPartETag());
            // index advances only after S3 accepts the part, so a failed call can be retried with
            // the same part number.
            index++;
        } catch (Exception e) {
            e.printStackTrace();
            exception = true;
            return false;
        }
        return true;
    }

    /**
     * 完成上传
     */
    public boolean completeUpload() {
        // S3 joins the parts named in eTagList, so every part must have been uploaded or found on
        // resume before this call.
        CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest();
        completeMultipartUploadRequest.setBucketName(bucket);
        completeMultipartUploadRequest.setKey(key);
        completeMultipartUploadRequest.setUploadId(uploadId);
        completeMultipartUploadRequest.setPartETags(eTagList);
        try {
            awsClient.completeMultipartUpload(completeMultipartUploadRequest);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            exception = true;
        }

        return false;
    }

    private void updateSlicePart() {
        try {
            ListPartsRequest listPartsRequest = new ListPartsRequest(bucket, key, uploadId);
            PartListing partListing = awsClient.listParts(listPartsRequest);
            List<PartSummary> partSummaries = partListing.getParts();
            for (int i = 0; i < partSummaries.size(); i++) {
                PartSummary partSummary = partSummaries.get(i);
                // Only parts whose numbers match a local slice are counted, added to transmitted
                // and eTagList, and move index forward.
                if (partStructMap.containsKey(partSummary.getPartNumber())) {
                    UploadItem item = partStructMap.get(partSummary.getPartNumber());
                    item.isAlreadyUpload = true;
                    item.eTag = new PartETag(partSummary.getPartNumber(), partSummary.getETag());
                    transmitted += partSummary.getSize();
                    eTagList.add(item.eTag);
                    index++;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            exception = true;
        }
    }

    /**
     * Input for one upload; a non-empty uploadId resumes that upload instead of starting a new
     * one.
     */
    public static class UploadData {
        /**
         * 云空间
         **/
        public String bucket;
        /**
         * 本地文件
         **/
        public String srcPath;
        /**
         * 分块大小
         **/
        public long sliceSize;
        /**
         * 文件总大小
         */
        public long fileSize;
        /**
         * 上传任务的持久化ID
         */
        public String uploadId;
        /**
         * 上传路径
         */
        public String key;
    }


    /**
     * One planned part: its number, its byte range in the file, whether it is the last part, and
     * its ETag once S3 has it.
     */
    public static class UploadItem {
        /**
         * 是否已上传
         **/
        public boolean isAlreadyUpload;
        /**
         * 此分块偏移量
         **/
        public long offset;
        /**
         * 此分块大小
         **/
        public long sliceSize;
        /**
         * 此分块序列
         **/
        public int partNumber;
        /***
         * 最后一片
         */
        public boolean isLast;

        public PartETag eTag;
    }

    /**
     * Upload event callbacks; in this class only onStart and progressChange are called.
     */
    public interface AwsUploadCallBack {

        void onStart(String uploadId, long transmitted);

        void progressChange(long value);

        void onSuccess();

        void onFailure();

        void onPause();
    }
}
