/*
 * Runs a resumable multipart upload to a BOS bucket through a BosClient, with the file cut into 1
 * MiB parts. After construction and an optional setCallBack, initUpload builds the part table. It
 * then either starts a new upload or, with a saved uploadId, lists the parts already stored and
 * moves the part counter past them. The caller then hands each part's bytes to uploadSlice in part
 * order and ends with completeUpload, which joins the parts from the collected ETags. SDK progress
 * is turned into per-event byte deltas before it reaches the callback; client failures are caught
 * and flagged in exception.
 */
package cn.fentelin.unetworking.transport.httpprotocol.p2pUtils;

import android.text.TextUtils;

import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.callback.BosProgressCallback;
import com.baidubce.services.bos.model.CompleteMultipartUploadRequest;
import com.baidubce.services.bos.model.InitiateMultipartUploadRequest;
import com.baidubce.services.bos.model.InitiateMultipartUploadResponse;
import com.baidubce.services.bos.model.ListPartsRequest;
import com.baidubce.services.bos.model.ListPartsResponse;
import com.baidubce.services.bos.model.PartETag;
import com.baidubce.services.bos.model.PartSummary;
import com.baidubce.services.bos.model.UploadPartRequest;
import com.baidubce.services.bos.model.UploadPartResponse;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BosP2PUploadUtil {

    private static final String TAG = "BosP2PUploadUtil";

    private BosClient bosClient;
    private String bucket;
    private String key;
    private String uploadId;

    /**
     * 文件总大小
     **/
    private long fileLength;
    /**
     * 分块大小 1M = 1024 * 1024
     **/
    private long sliceSize = 1024 * 1024;
    /**
     * 已经上传大小
     **/
    private long transmitted;
    /**
     * 回调
     **/
    private BosUploadCallBack callBack;
    /**
     * 实际上传数据的切片部分
     **/
    private Map<Integer, BosUploadItem> partStructMap;
    /**
     * 分片上传序列
     **/
    private int index = 1;

    /**
     * 是否暂停上传
     **/
    private boolean pause;
    /**
     * 上次进度回调时的已上传字节数
     **/
    private long lastTransmitted;
    /**
     * ETags in the order completeUpload sends them: resumed parts first, then parts uploaded by
     * uploadSlice.
     */
    private List<PartETag> eTagList = new ArrayList<>();
    /**
     * 是否异常
     **/
    private boolean exception;

    public BosP2PUploadUtil(BosClient bosClient, BosUploadData uploadData) {
        this.bosClient = bosClient;
        init(uploadData);
    }

    /**
     * 设置上传 cos、bucket，文件地址 亦或者 已经上传数据大小
     */
    private void init(BosUploadData uploadData) {
        bucket = uploadData.bucket;
        key = uploadData.key;
        uploadId = uploadData.uploadId;
        fileLength = uploadData.fileSize;

        partStructMap = new LinkedHashMap<>();
        pause = false;
        exception = false;
        transmitted = 0;
        lastTransmitted = 0;
    }


    public void pause() {
        pause = true;
    }


    /**
     * Must be called before initUpload for onStart to be delivered.
     */
    public void setCallBack(BosUploadCallBack callBack) {
        this.callBack = callBack;
    }

    public void initUpload() {

        initSlicePart();

        // Runs after initSlicePart so that updateSlicePart can match listed parts against table
        // keys. A null or empty uploadId starts a new upload instead.
        if (!TextUtils.isEmpty(uploadId)) {
            updateSlicePart();
        } else {
            try {
                //开始分片上传
                InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucket, key);
                //此操作用于初始化一个分块上传任务。一个成功的请求会返回一个UploadID。这个UploadID用来将分块上传任务中的所有操作关联起来，例如发送分块或者终止分块上传任务。
                InitiateMultipartUploadResponse initiateMultipartUploadResponse = bosClient.initiateMultipartUpload(request);
                uploadId = initiateMultipartUploadResponse.getUploadId();
            } catch (Exception e) {
                e.printStackTrace();
                // uploadId stays null or empty and is still passed to onStart.
                exception = true;
            }
        }
        if (callBack != null) {
            callBack.onStart(uploadId, transmitted);
        }
    }


    /**
     * 上传切片文件
     *
     * @param data
     */
    public boolean uploadSlice(final byte[] data) {

        // Part number and size come from index, so data must hold exactly the bytes of part index.
        BosUploadItem item = partStructMap.get(index);
        UploadPartRequest uploadPartRequest = new UploadPartRequest();
        uploadPartRequest.setPartNumber(index);
        uploadPartRequest.setPartSize(item.sliceSize);
        uploadPartRequest.setBucketName(bucket);
        uploadPartRequest.setKey(key);
        uploadPartRequest.setUploadId(uploadId);
        try {
            uploadPartRequest.setInputStream(new ByteArrayInputStream(data));
            uploadPartRequest.setProgressCallback(new BosProgressCallback<UploadPartRequest>() {
                @Override
                public void onProgress(UploadPartRequest request, long increment, long total) {
                    if (callBack != null) {
                        // increment is treated as a running total for the current part, and
                        // lastTransmitted carries over between parts. A total below the previous
                        // one means a new part has begun, so it is reported whole. Example: totals
                        // of 100 and 300, then 50 on the next part, report 100, 200, then 50; an
                        // unchanged total reports 0.
                        if (lastTransmitted > increment) {
                            callBack.progressChange(increment);
                        } else {
                            callBack.progressChange((increment - lastTransmitted));
                        }
                        lastTransmitted = increment;
                    }
                }
            });
            //将本次分块上传任务中的分块按分块号（part number）顺序编号。任何相同的分块号对应的文件都将被覆盖
            UploadPartResponse uploadPartResponse = bosClient.uploadPart(uploadPartRequest);

            eTagList.add(uploadPartResponse.getPartETag());
            // index moves on only after a successful upload, so a failed part can be retried with
            // the same number.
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
        // Completes with every ETag gathered so far, in list order.
        CompleteMultipartUploadRequest completeMultipartUploadRequest =
                new CompleteMultipartUploadRequest(bucket, key, uploadId, eTagList);
        try {
            bosClient.completeMultipartUpload(completeMultipartUploadRequest);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            exception = true;
            return false;
        }
    }

    private void updateSlicePart() {
        try {
            //列出已上传的分块,列出与指定UploadId关联的全部分块
            ListPartsRequest listPartsRequest = new ListPartsRequest(bucket, key, uploadId);
            ListPartsResponse response = bosClient.listParts(listPartsRequest);
            List<PartSummary> list = response.getParts();
            // Each listed part that has a table entry is marked, its ETag is kept and its size is
            // added to transmitted, which onStart then reports.
            for (PartSummary partSummary : list) {
                if (partStructMap.containsKey(partSummary.getPartNumber())) {
                    //设置分块为已上传
                    BosUploadItem item = partStructMap.get(partSummary.getPartNumber());
                    item.isAlreadyUpload = true;
                    item.eTag = new PartETag(partSummary.getPartNumber(), partSummary.getETag());
                    eTagList.add(item.eTag);
                    transmitted += partSummary.getSize();
                    // index ends at 1 plus the matched part count, which is the next part number
                    // only when the listed parts are 1..n without gaps. Example: parts 1 to 3
                    // listed at 1 MiB each give index 4 and transmitted 3145728.
                    index++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If listParts throws, nothing is marked, index stays 1 and transmitted stays 0.
            exception = true;
        }
    }

    private void initSlicePart() {
        //切块儿上传
        if (fileLength > 0 && sliceSize > 0) {
            int partIndex = 1;
            long fileOffset;
            // Full-size part count; the remainder becomes the extra last part. Example: 2621440
            // bytes (2.5 MiB) give 2 full parts, at offsets 0 and 1048576.
            int slices = (int) (fileLength / sliceSize);

            for (; partIndex <= slices; partIndex++) {
                //每片大小为 sliceSize，partIndex 为分块序号
                BosUploadItem item = new BosUploadItem();
                item.isAlreadyUpload = false;
                item.partNumber = partIndex;
                fileOffset = (partIndex - 1) * sliceSize;
                item.offset = fileOffset;
                item.sliceSize = sliceSize;
                partStructMap.put(partIndex, item);
            }
            // 最后一片
            BosUploadItem item = new BosUploadItem();
            item.isAlreadyUpload = false;
            item.partNumber = partIndex;
            item.isLast = true;
            // For 2.5 MiB the last part is 3, at offset 2097152 with 524288 bytes. An exact
            // multiple of 1 MiB gives a last part of size 0.
            fileOffset = (partIndex - 1) * sliceSize;
            item.offset = fileOffset;
            long lastSliceSize = fileLength - item.offset;
            item.sliceSize = lastSliceSize;
            partStructMap.put(partIndex, item);
        }

        for (Integer key : partStructMap.keySet()
        ) {
            BosUploadItem uploadItem = partStructMap.get(key);
        }

    }


    public interface BosUploadCallBack {

        void onStart(String uploadId, long transmitted);

        void progressChange(long value);

        void onSuccess();

        void onFailure();

        void onPause();
    }

    /**
     * Constructor input; init reads bucket, key, uploadId and fileSize.
     */
    public static class BosUploadData {
        /**
         * 云空间
         **/
        public String bucket;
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


    public static class BosUploadItem {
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


}
