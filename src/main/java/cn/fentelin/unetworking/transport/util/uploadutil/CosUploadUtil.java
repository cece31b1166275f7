/*
 * Uploads one local file to a COS bucket in 2 MiB parts through the multipart API, and can resume
 * an upload that was started earlier. upload() first splits the file into part records keyed by
 * part number. It then either starts a new multipart upload or, given a stored uploadId, asks the
 * service which parts it already holds and marks them done. The remaining parts are sent one at a
 * time in part order, each part's number and eTag is collected, and the upload is completed with
 * the full list. Start, progress and the final outcome go to the optional callback, and pause() or
 * any error stops the loop before the next part.
 */
package cn.fentelin.unetworking.transport.util.uploadutil;

import android.text.TextUtils;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.model.object.CompleteMultiUploadRequest;
import com.tencent.cos.xml.model.object.InitMultipartUploadRequest;
import com.tencent.cos.xml.model.object.ListPartsRequest;
import com.tencent.cos.xml.model.object.UploadPartRequest;
import com.tencent.cos.xml.model.object.UploadPartResult;
import com.tencent.cos.xml.model.tag.ListParts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CosUploadUtil {
    private CosXmlService cosService;
    private CosUploadCallBack callBack;
    private static final String TAG = "CosUploadUtil";

    private String bucket;
    private String key;
    private String srcPath;
    private String uploadId;
    /**
     * Part records keyed by part number, starting at 1. LinkedHashMap keeps insertion order, which
     * initSlicePart makes ascending, so parts are sent and completed in number order.
     */
    private Map<Integer,CosUploadItem> partStructMap;
    /**
     * Last cumulative byte count from the COS progress listener. It turns cumulative progress into
     * the delta passed to progressChange and is not reset between parts.
     */
    private long lastTransmitted;
    /**
     * Bytes the service already holds for a resumed upload, summed from listParts and passed to
     * onStart.
     */
    private long transmitted;
    private long fileLength;
    private int sliceSize = 2* 1024 * 1024;
    /**
     * Read only between parts, so a part already being sent finishes before the loop stops.
     */
    private boolean pause;
    /**
     * Set by any failed service call or file read; once true, no further part is sent and
     * completion is skipped.
     */
    private boolean exception;
    public CosUploadUtil(CosXmlService cosService,CosUploadData cosUploadData){
        this.cosService = cosService;
        init(cosUploadData);
    }

    /**
     * Resets the per-upload state and creates an empty part map; upload() fills the map, not this
     * method.
     */
    private void init(CosUploadData cosUploadData) {
        bucket = cosUploadData.bucket;
        key = cosUploadData.key;
        srcPath = cosUploadData.srcPath;
        uploadId = cosUploadData.uploadId;
        partStructMap = new LinkedHashMap<>();
        pause =false;
        exception = false;
        transmitted =0L;
        lastTransmitted = 0L;
    }

    public void pause(){
        pause = true;
    }
    public void setCallBack(CosUploadCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Runs on the calling thread and blocks on each COS call in turn: initiate or list, each part
     * upload, then complete.
     */
    public void upload(){
        initSlicePart();

        // With no stored uploadId a new multipart upload is started; otherwise the existing one is
        // resumed and parts already on the service are skipped.
        if(TextUtils.isEmpty(uploadId)){
            try {
                uploadId = cosService.initMultipartUpload(new InitMultipartUploadRequest(bucket, key)).initMultipartUpload.uploadId;;
            } catch (Exception e) {
                e.printStackTrace();
                exception = true;
            }
        }else{
            updateSlicePart();
        }

        // onStart receives the uploadId to keep for a later resume and the bytes already uploaded,
        // which is 0 for a new upload.
        if(null != callBack){
            callBack.onStart(uploadId,transmitted);
        }

        Iterator<Map.Entry<Integer, CosUploadItem>> iterator = partStructMap.entrySet().iterator();
        List<ListParts.Part> parts = new ArrayList<>();
        // One buffer of sliceSize bytes is reused for every part.
        byte[] sData  = new byte[sliceSize];

        while(iterator.hasNext() && !pause && !exception){
            Map.Entry<Integer, CosUploadItem> next = iterator.next();
            CosUploadItem cosUploadItem = next.getValue();
            if(!cosUploadItem.isAlreadyUpload){
                try {
                    // Each part reopens the file and skips to its own offset, so no stream
                    // position is shared between parts.
                    InputStream fis = new FileInputStream(new File(srcPath));
                    fis.skip(cosUploadItem.offset);
                    long len = fis.read(sData);
                    fis.close();
                    byte[] newData = null;
                    // Only the tail part is shorter than sliceSize, and it is copied into an array
                    // of exact length; a 5242880-byte file's third part reads 1048576 bytes.
                    if(len < sliceSize){
                        newData = Arrays.copyOf(sData, (int) len);
                    }
                    UploadPartRequest uploadPartRequest;

                    if(null != newData){
                        uploadPartRequest = new UploadPartRequest(bucket, key, next.getKey(), newData, uploadId);
                    }else{
                        uploadPartRequest = new UploadPartRequest(bucket, key, next.getKey(), sData, uploadId);
                    }

                    uploadPartRequest.setProgressListener(new CosXmlProgressListener() {
                        @Override
                        public void onProgress(long l, long l1) {
                            if(null != callBack){
                                // l counts bytes sent for the current part, so when a new part
                                // starts it drops below the previous part's final value and is
                                // itself the delta. Part 1 ends at 2097152, so part 2's first
                                // report of 65536 passes 65536, and a later 131072 passes 65536.
                                if(lastTransmitted > l){
                                    callBack.progressChange(l);
                                }else{
                                    callBack.progressChange(l-lastTransmitted);
                                }
                                lastTransmitted = l;
                            }
                        }
                    });
                    UploadPartResult uploadPartResult = cosService.uploadPart(uploadPartRequest);
                    ListParts.Part part = new ListParts.Part();
                    part.partNumber = ""+next.getKey();
                    part.eTag = uploadPartResult.eTag;
                    // The number and eTag of each uploaded part are kept for the completion
                    // request.
                    parts.add(part);

                } catch (CosXmlClientException e) {
                    e.printStackTrace();
                    exception =true;
                } catch (CosXmlServiceException e) {
                    e.printStackTrace();
                    exception =true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    exception =true;
                } catch (IOException e) {
                    e.printStackTrace();
                    exception =true;
                }
            }else{
                // Resumed parts reuse the Part returned by listParts, which carries its eTag.
                parts.add(cosUploadItem.part);
            }
        }

        // Completion is requested only when every part was sent in this run or was already on the
        // service.
        if(!pause && !exception){
            // 完成分块上传
            CompleteMultiUploadRequest completeMultiUploadRequest = new CompleteMultiUploadRequest(bucket, key, uploadId, null);
            // Parts arrive here in ascending part number order, taken from the map.
            for (int i = 0; i < parts.size(); i++) {
                ListParts.Part part = parts.get(i);
                completeMultiUploadRequest.setPartNumberAndETag(Integer.parseInt(part.partNumber), part.eTag);
            }
            try {
                cosService.completeMultiUpload(completeMultiUploadRequest);
            } catch (CosXmlClientException e) {
                e.printStackTrace();
                exception = true;
            } catch (CosXmlServiceException e) {
                e.printStackTrace();
                exception = true;
            }
        }
        // Failure outranks pause, so a pause that is followed by an error still reports onFailure.
        if(null != callBack){
            if(exception){
                callBack.onFailure();
            }else if(pause){
                callBack.onPause();
            }else{
                callBack.onSuccess();
            }
        }
    }

    /**
     * Asks the service for the parts stored under uploadId, marks the matching part records as
     * uploaded and adds their sizes to transmitted. Listed part numbers with no record in the map
     * are ignored. Any error sets exception, so upload() sends no parts.
     */
    private void updateSlicePart(){

        try {
            ListParts listPartsResult = cosService.listParts(new ListPartsRequest(bucket, key, uploadId)).listParts;
            List<ListParts.Part> parts = listPartsResult.parts;
            Iterator<ListParts.Part> iterator = parts.iterator();
            while(iterator.hasNext()){
                ListParts.Part part = iterator.next();
                if(partStructMap.containsKey(Integer.valueOf(part.partNumber))){
                    CosUploadItem cosUploadItem = partStructMap.get(Integer.valueOf(part.partNumber));
                    cosUploadItem.isAlreadyUpload = true;
                    cosUploadItem.part = part;
                    transmitted += Long.valueOf(part.size);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exception = true;
        }

    }

    /**
     * Splits the file into numbered parts of sliceSize bytes plus one shorter last part for any
     * remainder. A 5242880-byte file gives sliceNum 2: parts 1 and 2 at offsets 0 and 2097152,
     * then part 3 at 4194304 with 1048576 bytes, marked isLast. A file of exactly 4194304 bytes
     * gets no extra part. An empty or absent file (length 0) leaves the map empty.
     */
    private void initSlicePart() {
        File srcFile = new File(srcPath);
        fileLength = srcFile.length();
        if(fileLength<=0 || sliceSize<=0)
            return;
        int sliceNum = (int) (fileLength/sliceSize);
        int i =1;
        for(;i<=sliceNum;i++){
            CosUploadItem cosUploadItem = new CosUploadItem();
            cosUploadItem.isAlreadyUpload = false;
            cosUploadItem.partNumber = i;
            cosUploadItem.offset = ((long)(i-1))*sliceSize;
            cosUploadItem.sliceSize = sliceSize;
            partStructMap.put(i,cosUploadItem);
        }
        // remaining bytes that do not fill a whole slice
        if(fileLength >((long)(i-1))*sliceSize){
            CosUploadItem cosUploadItem = new CosUploadItem();
            cosUploadItem.isAlreadyUpload = false;
            cosUploadItem.partNumber = i;
            cosUploadItem.isLast = true;
            cosUploadItem.offset = ((long)(i-1))*sliceSize;
            cosUploadItem.sliceSize = fileLength-cosUploadItem.offset;
            partStructMap.put(i,cosUploadItem);
        }
    }

    /**
     * progressChange receives byte deltas, not totals. When a callback is set, each upload() call
     * ends with exactly one of onFailure, onPause or onSuccess.
     */
    public interface CosUploadCallBack{
        void onStart(String uploadId,long transmitted);
        void onSuccess();
        void onFailure();
        void progressChange(long len);
        void onPause();
    }

    /**
     * Per-part record: its byte offset and length in the source file and, for a resumed part, the
     * Part from the service.
     */
    public static class  CosUploadItem{
        public boolean isAlreadyUpload;
        public boolean isLast;
        public int partNumber;
        public long offset;
        public long sliceSize;
        public ListParts.Part part;
    }

    /**
     * Constructor input; uploadId is empty for a new upload or holds a stored id to resume one.
     */
    public static class CosUploadData{
        public String bucket;
        public String key;
        public String srcPath;
        public String uploadId;
        public long sliceSize;
    }
}
