/*
 * Runs a resumable multipart upload to a COS bucket through a CosXmlService, with the file cut
 * into 1 MiB parts, and reports to a listener of the BOS utility's callback type. initUpload
 * builds the part table, then either starts a new upload or, with a saved uploadId, lists the
 * stored parts to mark them and total their size. The caller then passes part bytes to
 * uploadSlice, which numbers each part from the internal counter. completeUpload finishes the
 * upload, rebuilding the number-to-ETag pairs from the recorded parts. Failures in initUpload,
 * uploadSlice and updateSlicePart are caught and flagged in exception.
 */
package cn.fentelin.unetworking.transport.httpprotocol.p2pUtils;

import android.text.TextUtils;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.object.CompleteMultiUploadRequest;
import com.tencent.cos.xml.model.object.InitMultipartUploadRequest;
import com.tencent.cos.xml.model.object.InitMultipartUploadResult;
import com.tencent.cos.xml.model.object.ListPartsRequest;
import com.tencent.cos.xml.model.object.ListPartsResult;
import com.tencent.cos.xml.model.object.UploadPartRequest;
import com.tencent.cos.xml.model.object.UploadPartResult;
import com.tencent.cos.xml.model.tag.ListParts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TencentP2PUploadUtil {

    private static final String TAG = "BosP2PUploadUtil";

    private CosXmlService cosService;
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
    private final long sliceSize = 1024 * 1024;
    /**
     * 已经上传大小
     **/
    private long transmitted;
    /**
     * 回调
     **/
    private BosP2PUploadUtil.BosUploadCallBack callBack;
    /**
     * 实际上传数据的切片部分
     **/
    private Map<Integer, CosUploadItem> partStructMap;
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
     * Uploaded parts as SDK Part objects; the part number is kept as a decimal string and parsed
     * back in completeUpload.
     */
    private List<ListParts.Part> eTagList = new ArrayList<>();
    /**
     * 是否异常
     **/
    private boolean exception;

    public TencentP2PUploadUtil(CosXmlService cosService, CosUploadData uploadData) {
        this.cosService = cosService;
        init(uploadData);
    }

    /**
     * 设置上传 cos、bucket，文件地址 亦或者 已经上传数据大小
     */
    private void init(CosUploadData uploadData) {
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
     * Set before initUpload so that onStart reaches the listener.
     */
    public void setCallBack(BosP2PUploadUtil.BosUploadCallBack callBack) {
        this.callBack = callBack;
    }

    public void initUpload() {

        initSlicePart();

        // initSlicePart has already run, which updateSlicePart needs in order to match listed part
        // numbers to table keys.
        if (!TextUtils.isEmpty(uploadId)) {
            updateSlicePart();
        } else {
            try {
                //开始分片上传
                InitMultipartUploadResult uploadResult = cosService.initMultipartUpload(new
                        InitMultipartUploadRequest(bucket, key));
                uploadId = uploadResult.initMultipartUpload.uploadId;

            } catch (Exception e) {
                e.printStackTrace();
                // uploadId stays null or empty, and onStart below still reports it.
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
        CosUploadItem item = partStructMap.get(index);
        // The part number is index and data is sent as the part body, so data must be exactly the
        // bytes of part index.
        UploadPartRequest uploadPartRequest = new UploadPartRequest(bucket, key, index, data, uploadId);
        uploadPartRequest.setPartNumber(index);
        uploadPartRequest.setUploadId(uploadId);

        try {
            //将本次分块上传任务中的分块按分块号（part number）顺序编号。任何相同的分块号对应的文件都将被覆盖
            UploadPartResult uploadPartResponse = cosService.uploadPart(uploadPartRequest);
            ListParts.Part part = new ListParts.Part();
            // The part record is built locally from the number and the ETag in the response.
            part.partNumber = index+"";
            part.eTag = uploadPartResponse.eTag;
            eTagList.add(part);
            // index advances only after a successful upload, so a failed part can be retried under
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
        // The part list starts empty and is filled one number-ETag pair at a time from eTagList,
        // in its order.
        CompleteMultiUploadRequest completeMultiUploadRequest =
                new CompleteMultiUploadRequest(bucket, key, uploadId, null);
        for (int i = 0; i < eTagList.size(); i++) {
            ListParts.Part part = eTagList.get(i);
            completeMultiUploadRequest.setPartNumberAndETag(Integer.parseInt(part.partNumber), part
                    .eTag);

        }
        try {
            cosService.completeMultiUpload(completeMultiUploadRequest);
            return true;
        } catch (CosXmlClientException e) {
            e.printStackTrace();
            return false;
        } catch (CosXmlServiceException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void updateSlicePart() {
        try {
            //列出已上传的分块,列出与指定UploadId关联的全部分块
            ListPartsRequest listPartsRequest = new ListPartsRequest(bucket, key, uploadId);
            ListPartsResult result = cosService.listParts(listPartsRequest);
            List<ListParts.Part> list = result.listParts.parts;
            for (ListParts.Part partSummary : list) {
                // Part numbers and sizes arrive as strings and are parsed; a non-numeric value
                // throws and is caught below, setting exception.
                Integer partNumber = Integer.valueOf(partSummary.partNumber);
                if (partStructMap.containsKey(partNumber)) {
                    //设置分块为已上传
                    CosUploadItem item = partStructMap.get(partNumber);
                    item.isAlreadyUpload = true;
                    item.part = partSummary;
                    // transmitted becomes the sum of listed part sizes that have a table entry.
                    // Example: parts 1 and 2 of 1 MiB each give 2097152, which onStart reports.
                    transmitted += Long.valueOf(partSummary.size);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exception = true;
        }
    }

    private void initSlicePart() {
        //切块儿上传
        if (fileLength > 0) {
            int partIndex = 1;
            long fileOffset;
            // Full-size part count; the remainder goes into the extra last part. Example: 3670016
            // bytes (3.5 MiB) give 3 full parts, at offsets 0, 1048576 and 2097152.
            int slices = (int) (fileLength / sliceSize);

            for (; partIndex <= slices; partIndex++) {
                //每片大小为 sliceSize，partIndex 为分块序号
                CosUploadItem item = new CosUploadItem();
                item.isAlreadyUpload = false;
                item.partNumber = partIndex;
                fileOffset = (partIndex - 1) * sliceSize;
                item.offset = fileOffset;
                item.sliceSize = sliceSize;
                partStructMap.put(partIndex, item);
            }
            // 最后一片
            CosUploadItem item = new CosUploadItem();
            item.isAlreadyUpload = false;
            item.partNumber = partIndex;
            item.isLast = true;
            // For 3.5 MiB the last part is 4, at offset 3145728 with 524288 bytes. An exact
            // multiple of 1 MiB gives a last part of size 0.
            fileOffset = (partIndex - 1) * sliceSize;
            item.offset = fileOffset;
            long lastSliceSize = fileLength - item.offset;
            item.sliceSize = lastSliceSize;
            partStructMap.put(partIndex, item);
        }

        for (Integer key : partStructMap.keySet()
        ) {
            CosUploadItem uploadItem = partStructMap.get(key);
        }

    }


    public interface CosUploadCallBack {

        void onStart(String uploadId, long transmitted);

        void progressChange(long value);

        void onSuccess();

        void onFailure();

        void onPause();
    }

    /**
     * Constructor input; init reads bucket, key, uploadId and fileSize.
     */
    public static class CosUploadData {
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
     * One row of the part table; part holds the server's record for a part found on resume.
     */
    public static class CosUploadItem {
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

        public ListParts.Part part;
    }


}
