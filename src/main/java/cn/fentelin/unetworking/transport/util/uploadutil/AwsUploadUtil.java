/*
 * Uploads one local file to an S3 bucket as a multipart upload that can be paused and resumed.
 * upload first cuts the file into numbered parts. It then either starts a new upload or, given an
 * earlier uploadId, asks the service which parts already landed and marks them done. The remaining
 * parts are sent one at a time and ETags are collected in part order. The upload is completed only
 * if neither the pause flag nor the error flag was raised, and a set callback hears onStart,
 * progress, and then one of onFailure, onPause or onSuccess.
 */
package cn.fentelin.unetworking.transport.util.uploadutil;

import android.text.TextUtils;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PartListing;
import com.amazonaws.services.s3.model.PartSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AwsUploadUtil{
    private static final String TAG = "AwsUploadUtil";
    /**
     * Default of 5,242,880 bytes; the constructor always replaces it with UploadData.sliceSize.
     */
    private long sliceSize = 5*1024*1024;
    private long fileLength;
    private String uploadId;
    private Map<Integer, UploadItem> partStructMap;
    private String bucket;
    private String key;
    /**
     * Both flags are checked before each part; once either is set, no further part is sent and
     * completion is skipped.
     */
    private boolean pause;
    private boolean exception;
    private String srcPath;
    /**
     * Bytes the service already holds when resuming, passed to onStart so progress can begin from
     * there.
     */
    private long transmitted;

    /**
     * An empty or null uploadId starts a new upload; a non-empty one resumes it.
     */
    public static class UploadData{
       public String bucket;
       public String key;
       public String srcPath;
       public String uploadId;
       public long sliceSize;
    }

    private AmazonS3Client awsClient;
    public AwsUploadUtil(AmazonS3Client awsClient, UploadData aws_UploadData) {
          this.awsClient=awsClient;
          init(aws_UploadData);
    }

    private void init(UploadData aws_UploadData) {
        this.bucket=aws_UploadData.bucket;
        this.key=aws_UploadData.key;
        this.srcPath=aws_UploadData.srcPath;
        this.sliceSize =aws_UploadData.sliceSize;
        this.uploadId =aws_UploadData.uploadId;
        partStructMap =new LinkedHashMap<>();
        pause=false;
        exception=false;
        this.transmitted=0;

    }
    /**
     * Example: a 12 MB file with 5 MB slices gives count 2, so the loop makes part 1 at offset 0
     * and the tail makes part 2 at offset 5 MB holding the last 7 MB. A file under one slice
     * becomes a single part 1, and a zero length or slice size leaves the map empty.
     */
    private void initSlicePart() {
        fileLength=new File(srcPath).length();
        if (fileLength>0&&sliceSize>0){
            int count=((int) (fileLength/sliceSize));
                int i=1;
                for (;i<count;i++){
                    UploadItem uploadItem=new UploadItem();
                    uploadItem.isAlreadyUpload=false;
                    uploadItem.partNumber=i;
                    uploadItem.offset=(i-1)*sliceSize;
                    uploadItem.sliceSize=sliceSize;
                    partStructMap.put(i,uploadItem);
                }

                // The last part takes whatever is left, so it can be just under twice sliceSize.
                UploadItem uploadItem=new UploadItem();
                uploadItem.isAlreadyUpload=false;
                uploadItem.partNumber=i;
                uploadItem.isLast=true;
                uploadItem.offset=(i-1)*sliceSize;
                uploadItem.sliceSize=fileLength-uploadItem.offset;
                partStructMap.put(i,uploadItem);
        }
    }

    /**
     * Only raises the flag; a part already being sent finishes, then upload stops before the next
     * part and reports onPause.
     */
    public void pause(){
        pause=true;
    }


    public void upload(){
        // Parts must exist before updateSlicePart runs, because it marks them by part number.
        initSlicePart();
        if (!TextUtils.isEmpty(uploadId)){
            updateSlicePart();
        }else {
             try {
                 uploadId=awsClient.initiateMultipartUpload(new InitiateMultipartUploadRequest(bucket, key)).getUploadId();
            } catch (Exception e) {
                e.printStackTrace();
                exception=true;

            }
        }
        // Fires even when starting the upload failed, in which case uploadId may still be empty or
        // null.
        if (callBack!=null)callBack.onStart(uploadId,transmitted);
        Iterator<Map.Entry<Integer, UploadItem>> iterator = partStructMap.entrySet().iterator();
        // Filled in map order, which is ascending part number because the map keeps insertion
        // order.
        List<PartETag> uploadPartEtags=new ArrayList<>();
        while (iterator.hasNext()&&!pause&&!exception){
            Map.Entry<Integer, UploadItem> itemEntry= iterator.next();
            UploadItem uploadItem=itemEntry.getValue();
            if (!uploadItem.isAlreadyUpload){
                UploadPartRequest uploadPartRequest=new UploadPartRequest();
                uploadPartRequest.setFile(new File(srcPath));
                uploadPartRequest.setFileOffset(uploadItem.offset);
                uploadPartRequest.setKey(key);
                uploadPartRequest.setUploadId(uploadId);
                uploadPartRequest.setPartNumber(itemEntry.getKey());
                uploadPartRequest.setPartSize(uploadItem.sliceSize);
                uploadPartRequest.setBucketName(bucket);
                uploadPartRequest.setLastPart(uploadItem.isLast);
                uploadPartRequest.setGeneralProgressListener(new ProgressListener() {
                    @Override
                    public void progressChanged(ProgressEvent progressEvent) {
                          // Forwards each event's byte count unchanged; the callback does any
                          // summing.
                          if (callBack!=null)callBack.progressChange(progressEvent.getBytesTransferred());
                    }
                });
                try {
                    UploadPartResult uploadPartResult= awsClient.uploadPart(uploadPartRequest);
                    uploadItem.eTag=uploadPartResult.getPartETag();
                    uploadPartEtags.add(uploadPartResult.getPartETag());
                } catch (Exception e) {
                   e.printStackTrace();
                    exception=true;
                }
            }else {
                // Resumed parts reuse the ETag read from the service, so completion lists every
                // part.
                uploadPartEtags.add(uploadItem.eTag);
            }

        }
        if (!pause&&!exception){
            CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest();
            compRequest.setBucketName(bucket);
            compRequest.setKey(key);
            compRequest.setUploadId(uploadId);
            compRequest.setPartETags(uploadPartEtags);
            try {
                 awsClient.completeMultipartUpload(compRequest);
            } catch (Exception e) {
                exception=true;
                e.printStackTrace();

            }
        }
        // An error outranks a pause when both flags are set.
        if (callBack!=null){
            if (exception)
                callBack.onFailure();
            else if (pause)
                callBack.onPause();
            else
                callBack.onSuccess();
        }

    }

    /**
     * Parts the service lists but the local map lacks, such as after a change of slice size, are
     * ignored. A listing failure raises the error flag, so upload sends nothing and reports
     * onFailure.
     */
    private void updateSlicePart() {
        try {
            ListPartsRequest listPartsRequest=new ListPartsRequest(bucket,key,uploadId);
            PartListing partListing = awsClient.listParts(listPartsRequest);
            List<PartSummary> partSummaryList=partListing.getParts();
            for (int i=0;i<partSummaryList.size();i++){
                PartSummary partSummary=partSummaryList.get(i);
                if (partStructMap.containsKey(partSummary.getPartNumber())){
                    UploadItem uploadItem =partStructMap.get(partSummary.getPartNumber());
                    uploadItem.isAlreadyUpload=true;
                    uploadItem.eTag=new PartETag(partSummary.getPartNumber(),partSummary.getETag());
                    transmitted+=partSummary.getSize();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exception=true;
        }

    }

    /**
     * State of one part; eTag is set once the part is on the server, whether it was sent now or
     * found by listing.
     */
    public static class UploadItem {
        public boolean isAlreadyUpload;
        public PartETag eTag;
        public long offset;
        public int partNumber;
        public long sliceSize;
        public boolean isLast;
    }

    private AwsUploadCallBack callBack;
    public void setCallBack(AwsUploadCallBack awsUploadCallBack){
       this.callBack=awsUploadCallBack;
    }

    public interface AwsUploadCallBack {
        void onStart(String uploadId,long transmitted);
        void progressChange(long progress);

        void onSuccess();

        void onPause();

        void onFailure();
    }

}
