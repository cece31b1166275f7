/*
 * Uploads one local file to a BOS bucket in parts, with pause and resume, following the same flow
 * as the S3 uploader. It cuts the file into numbered parts, starts or resumes a multipart upload,
 * sends the missing parts in order, and then completes the upload. Each part is read from its own
 * file stream positioned at the part's offset. BOS reports cumulative bytes per part, so
 * lastTransmitted turns those counts into increments before they reach the callback.
 */
package cn.fentelin.unetworking.transport.util.uploadutil;

import android.text.TextUtils;
import android.util.Log;

import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.callback.BosProgressCallback;
import com.baidubce.services.bos.model.CompleteMultipartUploadRequest;
import com.baidubce.services.bos.model.InitiateMultipartUploadRequest;
import com.baidubce.services.bos.model.ListPartsRequest;
import com.baidubce.services.bos.model.ListPartsResponse;
import com.baidubce.services.bos.model.PartETag;
import com.baidubce.services.bos.model.PartSummary;
import com.baidubce.services.bos.model.UploadPartRequest;
import com.baidubce.services.bos.model.UploadPartResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BosUploadUtil  {
    private static final String TAG = "BosUploadUtil";
    /**
     * 5,242,880 bytes by default, always overwritten from BosUploadData in the constructor.
     */
    private long sliceSize =5 *1024*1024;
    private long fileLength;
    private String uploadId;
    private Map<Integer, BosUploadItem> partStructMap;
    private String bucket;
    private String key;
    private boolean pause;
    /**
     * Checked before each part: once set, the loop stops and completion is skipped.
     */
    private boolean exception;
    private String srcPath;
    /**
     * Sum of the part sizes the service already holds, given to onStart when resuming.
     */
    private long transmitted;

    public static class BosUploadItem {
        public boolean isAlreadyUpload;
        public PartETag eTag;
        public long offset;
        public int partNumber;
        public long sliceSize;
        public boolean isLast;
    }

    private BosUploadCallBack callBack;
    public interface BosUploadCallBack {
        void onStart(String uploadId, long transmitted);
        void progressChange(long progress);

        void onSuccess();

        void onPause();

        void onFailure();
    }
    /**
     * An empty or null uploadId means start a new upload; otherwise the parts already stored under
     * it are kept.
     */
    public static class BosUploadData{
        public String bucket;
        public String key;
        public String srcPath;
        public String uploadId;
        public long sliceSize;
    }

    private BosClient bosClient;

    public BosUploadUtil(BosClient bosClient, BosUploadData aws_UploadData) {
        this.bosClient =bosClient;
        init(aws_UploadData);
    }

    private void init(BosUploadData aws_UploadData) {
        bucket =aws_UploadData.bucket;
        key=aws_UploadData.key;
        srcPath=aws_UploadData.srcPath;
        sliceSize =aws_UploadData.sliceSize;
        uploadId =aws_UploadData.uploadId;
        partStructMap =new LinkedHashMap<>();
        pause=false;
        exception=false;
        this.transmitted=0;
        // Reset so that the first progress count is taken as a plain increment from zero.
        this.lastTransmitted=0;
    }

    /**
     * Sets the flag only; a part in flight finishes before the loop sees it.
     */
    public void pause(){
        pause=true;
    }

    public void setCallBack(BosUploadCallBack bcallBack){
        this.callBack=bcallBack;
    }

    public void upload(){
        // Builds the parts first so updateSlicePart can mark the ones already stored.
        initSlicePart();
        if (!TextUtils.isEmpty(uploadId)){
            updateSlicePart();
        }else {
            try {
                InitiateMultipartUploadRequest initiateMultipartUploadRequest=new InitiateMultipartUploadRequest(bucket, key);
                uploadId=bosClient.initiateMultipartUpload(initiateMultipartUploadRequest).getUploadId();
            } catch (Exception e) {
                e.printStackTrace();
                exception=true;

            }
        }
        // Called even if starting the upload failed; that error then shows up as onFailure.
        if (callBack!=null)callBack.onStart(uploadId,transmitted);
        Iterator<Map.Entry<Integer, BosUploadItem>> iterator = partStructMap.entrySet().iterator();
        // ETags are added in ascending part order because the map keeps insertion order.
        List<PartETag> uploadPartEtags=new ArrayList<>();
        while (iterator.hasNext()&&!pause&&!exception){
            Map.Entry<Integer, BosUploadItem> itemEntry= iterator.next();
            BosUploadItem uploadItem=itemEntry.getValue();
            if (!uploadItem.isAlreadyUpload){
                UploadPartRequest uploadPartRequest=new UploadPartRequest();
                uploadPartRequest.setPartNumber(itemEntry.getKey());
                Log.e(TAG, "upload: "+itemEntry.getKey() );
                uploadPartRequest.setPartSize(uploadItem.sliceSize);
                uploadPartRequest.setBucketName(bucket);
                uploadPartRequest.setKey(key);
                uploadPartRequest.setUploadId(uploadId);
                try {
                    // Opens a fresh stream per part and skips it forward to the part's offset,
                    // with setPartSize giving the part's length.
                    InputStream inputStream=new FileInputStream(new File(srcPath));
                    inputStream.skip(uploadItem.offset);
                    uploadPartRequest.setInputStream(inputStream);
                    uploadPartRequest.setProgressCallback(new BosProgressCallback<UploadPartRequest>() {
                        @Override
                        public void onProgress(UploadPartRequest request, long bytesWritten, long totalSize) {
                            if (callBack!=null) {
                                // a smaller count than last time means a new part has started
                                if (lastTransmitted>bytesWritten){
                                     callBack.progressChange(bytesWritten);
                                }else {
                                    // Example: counts of 65,536 then 131,072 within one part
                                    // report 65,536 and 65,536; when the next part's first count,
                                    // say 32,768, is below the last value, it is reported whole.
                                    callBack.progressChange(bytesWritten-lastTransmitted);
                                }
                                lastTransmitted=bytesWritten;
                            }
                        }
                    });
                    UploadPartResponse uploadPartResponse=bosClient.uploadPart(uploadPartRequest);
                    // Only newly sent parts need the returned ETag here; stored parts get theirs
                    // from updateSlicePart.
                    uploadPartEtags.add(uploadPartResponse.getPartETag());
                } catch (Exception e) {
                    e.printStackTrace();
                    exception=true;
                }
            }else {
                uploadPartEtags.add(uploadItem.eTag);
            }

        }
        // Reached only after the iterator is exhausted, so every part was either sent now or
        // already stored, with ETags in part order.
        if (!pause&&!exception){
            CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(bucket, key,uploadId,uploadPartEtags);
            try {
                bosClient.completeMultipartUpload(compRequest);
            } catch (Exception e) {
                exception=true;
                e.printStackTrace();

            }
        }
        // One outcome is reported, with an error taking precedence over a pause.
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
     * Cumulative count from the previous progress callback, carried across parts.
     */
    private long lastTransmitted;
    /**
     * Marks local parts whose numbers the service lists as stored, copies their ETags and adds
     * their sizes to transmitted. Numbers with no local part are ignored, and a failed listing
     * sets the error flag.
     */
    private void updateSlicePart() {
        try {
            ListPartsRequest listPartsRequest=new ListPartsRequest(bucket,key,uploadId);
            ListPartsResponse partListing = bosClient.listParts(listPartsRequest);
            List<PartSummary> partSummaryList=partListing.getParts();
            for (int i=0;i<partSummaryList.size();i++){
                PartSummary partSummary=partSummaryList.get(i);
                if (partStructMap.containsKey(partSummary.getPartNumber())){
                    BosUploadItem uploadItem =partStructMap.get(partSummary.getPartNumber());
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
     * Example: a 10 MB file with 5 MB slices gives count 2, making part 1 at offset 0 and the last
     * part 2 at offset 5 MB with size 5 MB. The last part absorbs any remainder, and an empty file
     * or a zero slice size yields no parts.
     */
    private void initSlicePart() {
        fileLength=new File(srcPath).length();
        if (fileLength>0&& sliceSize >0){
            int count=((int) (fileLength/ sliceSize));
            int i=1;
            for (;i<count;i++){
                BosUploadItem uploadItem=new BosUploadItem();
                uploadItem.isAlreadyUpload=false;
                uploadItem.partNumber=i;
                uploadItem.offset=(i-1)*sliceSize;
                uploadItem.sliceSize= sliceSize;
                partStructMap.put(i,uploadItem);
            }

            BosUploadItem uploadItem=new BosUploadItem();
            uploadItem.isAlreadyUpload=false;
            uploadItem.partNumber=i;
            uploadItem.isLast=true;
            uploadItem.offset=(i-1)* sliceSize;
            uploadItem.sliceSize=fileLength-uploadItem.offset;
            partStructMap.put(i,uploadItem);
        }
    }
}
