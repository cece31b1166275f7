/*
 * Serves a remote-storage protocol on top of one S3 bucket through the AWS SDK: listing, existence
 * checks, copy, move, rename, delete, folder creation, single-file and folder transfers, search,
 * and ranged stream readers and writers. Folders exist only as zero-byte objects whose key ends in
 * "/", and local or remote paths become keys by dropping a leading "/". Folder transfers first
 * fill the task's sub-file queue, then drain it one head entry at a time, retrying failures and
 * parking those that keep failing so they can be re-queued for a later resume. The S3 requests go
 * through the lazily built client from getClient, and the bucket name, credentials and region come
 * from the OSSServer passed to the constructor. Results are integer status codes, and the same
 * codes are also written into the task.
 */
package cn.fentelin.unetworking.transport.httpprotocol;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.callback.SearchCallback;
import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.httpprotocol.p2pUtils.AwsP2PUploadUtil;
import cn.fentelin.unetworking.transport.model.adapters.AwsFileAdapter;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.entity.aws.AwsItem;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.reader.AwsBytesReader;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.BreakPoint;
import cn.fentelin.unetworking.transport.model.server.OSSServer;
import cn.fentelin.unetworking.transport.model.writer.AwsBytesWriter;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.protocol.IProtocol;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.unetworking.transport.util.SignUtils;
import cn.fentelin.unetworking.transport.util.uploadutil.AwsUploadUtil;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.HeadBucketResult;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Maps the IProtocol operations onto S3 requests against the configured bucket.
 */
public class AwsImpl extends IProtocol {
    /**
     * Built on first use by getClient and then reused by every request in this instance.
     */
    private AmazonS3Client client = null;
    /**
     * Set in the constructor and set again from ossServer whenever getClient builds the client.
     */
    private String bucketName;
    /**
     * Built on first use by getTransferUtility and reused by downFileList for queued folder
     * downloads.
     */
    private TransferUtility sTransferUtility;
    /**
     * The same server object as mServer, cast once. It supplies the bucket, the credentials and
     * the region.
     */
    private OSSServer ossServer;
    /**
     * Built on first use by getOkHttpClient.
     */
    private OkHttpClient okHttpClient;
    private static final String TAG = "AwsImpl";
    /**
     * pServer must be an OSSServer, otherwise the cast below throws ClassCastException.
     */
    public AwsImpl(Context pContext, AbsRemoteServer pServer) {
        super(pContext, pServer);
        ossServer = (OSSServer) pServer;
        bucketName = ossServer.getBucketName();
    }

    @Override
    public SmartPath getRootDir() {
        // An empty name path stands for the bucket root. checkServerPath leaves "" unchanged, so
        // listing the root uses an empty prefix.
        return new SmartPath("", "",false);
    }

    @Override
    public int login() throws IOException {
        int resultCode = 0;
        HeadBucketResult headBucketResult = null;
        HeadBucketRequest headBucketRequest = new HeadBucketRequest(bucketName);
        try {
            headBucketResult = getClient().headBucket(headBucketRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (headBucketResult != null) {
            resultCode = 1;
        }
        return resultCode;
    }

    @Override
    public int uploadSingleFile(AbsTask pTask, boolean isResume){

        // Local file path on the device, built from the task's source folder and file name.
        String sourcePath = pTask.getSrcFolder().namePath() + "/" + pTask.getFileName();
        String s3Path = pTask.getDesFolder().namePath() + "/" + pTask.getFileName();
        // Object keys carry no leading slash, so "/docs/a.bin" becomes "docs/a.bin".
        if (s3Path.startsWith("/")) {
            s3Path = s3Path.substring(1);
        }
        // Files under 5242880 bytes (5 MiB) go up in one PUT. Larger files use the multipart
        // helper below, with parts of the same 5 MiB size.
        if(pTask.getFileSize() < 5242880L){
            int resultCode = sycnUploadFile(pTask);
            return resultCode;
        }

        AwsUploadUtil.UploadData uploadData = new AwsUploadUtil.UploadData();
        uploadData.bucket = bucketName;
        uploadData.key = s3Path;
        uploadData.sliceSize = 5242880L;
        uploadData.srcPath = sourcePath;
        // The task's stored session id is handed over as the upload id, so a multipart upload that
        // was started earlier can be continued. onStart writes the id actually in use back into
        // the task.
        uploadData.uploadId = pTask.getSessionId();

        AwsUploadUtil uploadUtil = new AwsUploadUtil(getClient(),uploadData);
        uploadUtil.setCallBack(new AwsUploadUtil.AwsUploadCallBack() {
            @Override
            public void onStart(String uploadedId,long lastUploadedProgress) {
                pTask.startDataTransfer();
                pTask.setTotalTransmittedSize(lastUploadedProgress);
                pTask.setSessionId(uploadedId);
            }

            @Override
            public void onFailure() {
                pTask.setStatus(106);
            }

            @Override
            public void onSuccess() {
                pTask.setStatus(8);
            }

            @Override
            public void progressChange(long bytes) {
                pTask.addTransmittedSizeBy(bytes);
                if(pTask.checkPauseFlag()){
                    uploadUtil.pause();
                }
            }

            @Override
            public void onPause() {
                pTask.setStatus(7);
            }
        });
        // The result is read from the task status that the callbacks set, so it reflects a
        // callback outcome only if one ran before upload() returned.
        uploadUtil.upload();
        return pTask.getStatus();
    }



    @Override
    public int uploadFolder(AbsTask pTask, boolean isResume){
        String s3RootPath = pTask.getDesFolder().namePath();
        String sourceRootPath = pTask.getSrcFolder().namePath();
        if (!isResume) {
            try {
                // The scan lists the remote side too, so network errors surface here as
                // IOException and end the task with 106.
                Queue<AbsFile> fileList = traverseLocalUploadFolder(pTask);
                pTask.getSubFileToTransQueue().addAll(fileList);
            } catch (IOException e) {
                e.printStackTrace();
                return 106;
            }
            // The total is the sum of getFileSize over every queued entry, directories included.
            long totalSize = 0;
            Iterator<AbsFile> iterator = pTask.getSubFileToTransQueue().iterator();
            while (iterator.hasNext()) {
                AbsFile absFile = iterator.next();
                totalSize += absFile.getFileSize();
            }
            pTask.setSize(totalSize);
            pTask.setTotalTransmittedSize(0);
            pTask.setCompletedFilesSize(0);
        }else{
            // On resume, the bytes of the file that was in flight are dropped. Progress restarts
            // from the sum of the files that already finished.
            pTask.setTotalTransmittedSize(pTask.getCompletedFilesSize());
        }
        int retryTime = 0;
        pTask.startDataTransfer();
        List<AbsFile> failedFileList = new ArrayList<AbsFile>();
        // Each pass works on the queue head and removes it only on success, so a pause return
        // leaves the unfinished entries queued for the next resume.
        while (!pTask.getSubFileToTransQueue().isEmpty()){
            if (pTask.checkPauseFlag()) {
                return 7;
            }
            AbsFile absFile = pTask.getSubFileToTransQueue().element();
            // retryTime counts failures of the current head. It is 0 on the first try and rises by
            // one per failure, so an entry gets four attempts before it is moved to failedFileList
            // and the next one starts with a fresh count.
            if(retryTime > 3){
                failedFileList.add(absFile);
                pTask.getSubFileToTransQueue().remove(absFile);
                retryTime = 0;
                continue;
            }
            String sourcePath = absFile.getFullPath().namePath();
            // Maps the local path to a key by replacing the local root with the remote root. For
            // example, root "/sdcard/A" and remote "/B" turn "/sdcard/A/x/y.txt" into
            // "/B/x/y.txt", and then into "B/x/y.txt".
            String s3Path = sourcePath.replace(sourceRootPath, s3RootPath);
            if (s3Path.startsWith("/")) {
                s3Path = s3Path.substring(1);
            }
            int resultCode = 0;
            // A directory becomes a folder marker under its parent. For key "B/x", getFolderPath
            // gives "B" and createFolder writes the key "B/x/".
            if (absFile.isDirectory()) {
                String fullPath = getFolderPath(s3Path);
                try {
                    SmartPath smartPath = new SmartPath(fullPath,fullPath,true);
                    Pair<String, String> newFolderName = createFolder(smartPath, absFile.getFileName());
                    if (newFolderName != null) {

                        resultCode = 1;

                    } else {
                        resultCode = 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                // Regular files in a folder always go up as one PUT, whatever their size.
                PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, s3Path, new File(sourcePath));
                putObjectRequest.setGeneralProgressListener(new ProgressListener() {
                    @Override
                    public void progressChanged(ProgressEvent progressEvent) {
                        // Each progress event reports only the bytes moved since the previous
                        // event, so they are added to the task total.
                        long bytesToTrans = progressEvent.getBytesTransferred();
                        pTask.addTransmittedSizeBy(bytesToTrans);
                    }
                });
                try {
                    getClient().putObject(putObjectRequest);
                    resultCode = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A failed entry is retried after a 3-second wait. If the sleep is interrupted,
            // retryTime is not increased.
            if (resultCode == 0) {
                try {
                    Thread.sleep(3 * 1000);
                    retryTime++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // Success removes the head and adds its full size to the completed-files counter.
                // Directories add 0.
                pTask.getSubFileToTransQueue().remove(absFile);
                pTask.addFolderTransmittedSizeBy(absFile.isFile()? absFile.getFileSize() : 0);
                retryTime = 0;
            }
        }
        // Parked failures go back into the task queue so that a later resume tries them again.
        pTask.getSubFileToTransQueue().addAll(failedFileList);
        // Success is judged only by comparing the transmitted byte count with getFileSize. Any
        // other outcome returns 106.
        if(pTask.getTotalTransmittedSize() == pTask.getFileSize()){
            return 8;
        }
        return 106;

    }

    // Chained HMAC-SHA256 key derivation: date, week, bucket host, request type.
    public static String getDownloadSign(String policy, String headers, String secretKey ,String week , String bucketName){
        // The date step uses today's date in UTC as yyyyMMdd, so the result does not depend on the
        // device's time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateKey = SignUtils.HMACSHA256(dateFormat.format(new Date()), secretKey);
        String weekKey = SignUtils.HMACSHA256(week, dateKey);
        String hostKey = SignUtils.HMACSHA256(bucketName + ".s3.amazonaws.com", weekKey);
        String requestKey = SignUtils.HMACSHA256("aws4_request", hostKey);
        // The last HMAC covers the policy string with the key derived in the chain above.
        String sign = SignUtils.HMACSHA256(policy, requestKey);
        return sign;
    }
    @Override
    public int downloadSingleFile(AbsTask pTask, boolean isResume){
        String desRootPath = pTask.getDesFolder().namePath();
        String s3RootPath = pTask.getSrcFolder().namePath();

        String localFullPath = desRootPath + "/" + pTask.getFileName();
        String s3FullPath = s3RootPath + "/" + pTask.getFileName();
        if (s3FullPath.startsWith("/")) {
            s3FullPath = s3FullPath.substring(1);
        }
        pTask.startDataTransfer();
        try {

            GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, s3FullPath);
            File openFile = new File(localFullPath);
            // Opening with "rw" creates the file if it is missing. The exists branch therefore
            // also runs for a new file, with length 0 and a range that starts at byte 0.
            RandomAccessFile randomAccessFile = new RandomAccessFile(openFile,"rw");
            if(openFile.exists()){
                // A local file that already has the full size counts as success, and no request is
                // sent.
                if(openFile.length() == pTask.getFileSize()){
                    randomAccessFile.close();
                    return 8;
                }
                // Asks only for the remaining bytes and appends them. With 3000 of 10000 bytes on
                // disk, the request starts at byte 3000, progress is preset to 3000, and writing
                // begins at offset 3000.
                getObjectRequest.setRange(openFile.length());
                pTask.setTotalTransmittedSize(openFile.length());
                randomAccessFile.seek(openFile.length());

            }


            S3Object s3Object = getClient().getObject(getObjectRequest);
            S3ObjectInputStream objectContent = s3Object.getObjectContent();
            byte[] buf = new byte[1024];
            int len = 0;
            // Copies in 1 KiB chunks. A pause breaks out of the loop and leaves the partial file
            // on disk for the next resume.
            while ((len = objectContent.read(buf)) > 0){
                if(pTask.checkPauseFlag()){
                    break;
                }
                randomAccessFile.write(buf, 0, len);
                pTask.addTransmittedSizeBy(len);
            }
            objectContent.close();
            randomAccessFile.close();

        } catch (Exception e) {
            e.printStackTrace();
            return 106;
        }
        // Completion is judged by byte count. A paused transfer returns 7, and anything else
        // returns 106.
        if (pTask.getTotalTransmittedSize() == pTask.getFileSize()) {
            return 8;
        } else if (pTask.checkPauseFlag()) {
            return 7;
        }
        return 106;
    }
    @Override
    public int downloadFolder(AbsTask pTask,boolean isResume){


        String desRootPath = pTask.getDesFolder().namePath();
        String s3RootPath = pTask.getSrcFolder().namePath();

        // The local target folder is desFolder/fileName, and the remote prefix is
        // srcFolder/fileName without a leading slash.
        String localFullPath = desRootPath + "/" + pTask.getFileName();
        String s3FullPath = s3RootPath + "/" + pTask.getFileName();
        if (s3FullPath.startsWith("/")) {
            s3FullPath = s3FullPath.substring(1);
        }

        if (!isResume) {

            ArrayDeque<AbsFile> fileList = new ArrayDeque<AbsFile>();
            // Files that already exist locally with the same name and size are not queued.
            getDownloadFileList(localFullPath, s3FullPath, fileList);

            pTask.getSubFileToTransQueue().addAll(fileList);
            long totalSize = 0;
            Iterator<AbsFile> iterator = pTask.getSubFileToTransQueue().iterator();
            while (iterator.hasNext()) {
                AbsFile absFile = iterator.next();
                totalSize += absFile.getFileSize();
            }
            pTask.setSize(totalSize);
            pTask.setTotalTransmittedSize(0);
            pTask.setCompletedFilesSize(0);
        }else{
            pTask.setTotalTransmittedSize(pTask.getCompletedFilesSize());
        }

        // With nothing to fetch, the result is decided right away by comparing the transmitted
        // count with getFileSize.
        if (pTask.getSubFileToTransQueue().isEmpty()) {
            if(pTask.getTotalTransmittedSize() == pTask.getFileSize()){
                return 8;
            }
            return 106;
        }
        pTask.startDataTransfer();
        List<AbsFile> failedFileList = new LinkedList<AbsFile>();
        downFileList(pTask,localFullPath,s3FullPath,failedFileList,0);
        return 3;
    }

    /**
     * Builds the client once, with 200-second connection and socket timeouts and at most 5
     * connections. The credential getters read ossServer on every call instead of keeping copies.
     */
    private AmazonS3Client getClient() {
            if(client == null){
                ClientConfiguration conf = new ClientConfiguration();
                conf.setConnectionTimeout(200000);
                conf.setSocketTimeout(200000);
                conf.setMaxConnections(5);
                client = new AmazonS3Client(new AWSCredentialsProvider() {
                    @Override
                    public AWSCredentials getCredentials() {
                        return new AWSCredentials() {
                            @Override
                            public String getAWSAccessKeyId() {
                                return ossServer.getAccessKeyId();
                            }

                            @Override
                            public String getAWSSecretKey() {
                                return ossServer.getAccessKeySecret();
                            }
                        };
                    }

                    @Override
                    public void refresh() {

                    }
                },conf);
                // Regions.fromName throws IllegalArgumentException for a name it does not know, so
                // a bad region setting fails on the first request.
                Region region = Region.getRegion(Regions.fromName(ossServer.getRegion()));
                client.setRegion(region);
                bucketName = ossServer.getBucketName();

                return client;
            }
        return client;
    }
    private AmazonS3Client getNewClient() {
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(30000);
        conf.setSocketTimeout(30000);
        conf.setMaxConnections(5);
        AmazonS3Client client = new AmazonS3Client(new AWSCredentialsProvider() {
            @Override
            public AWSCredentials getCredentials() {
                return new AWSCredentials() {
                    @Override
                    public String getAWSAccessKeyId() {
                        return ossServer.getAccessKeyId();
                    }

                    @Override
                    public String getAWSSecretKey() {
                        return ossServer.getAccessKeySecret();
                    }
                };
            }

            @Override
            public void refresh() {

            }
        },conf);
        Region region = Region.getRegion(Regions.fromName(ossServer.getRegion()));
        client.setRegion(region);
        bucketName = ossServer.getBucketName();
        return client;
    }

    /**
     * Makes a presigned GET URL that expires 720000 ms (12 minutes) from now. The first character
     * of key is dropped, so key must begin with "/".
     */
    private String getTempUrl(String key,OSSServer config){
        Date expirationDate = new Date(System.currentTimeMillis() + 720000L);
        URL url = getClient().generatePresignedUrl(config.getBucketName(), key.substring(1), expirationDate);
        return url.toString();
    }
    @Override
    public AbsFile[] list(SmartPath pRemoteFolder) throws IOException {
        Log.e("AwsImpl", "list: "+ pRemoteFolder.namePath());
        List<AwsItem> awsList = new ArrayList<AwsItem>();
        // Turns the folder into prefix form, for example "/docs/a" into "docs/a/".
        String ossPath = checkServerPath(pRemoteFolder.namePath());

        String marker = null;
        do {
            try {

                ListObjectsRequest listObjectsRequest = new ListObjectsRequest(bucketName, ossPath, "", "/",Integer.valueOf(1000));
                listObjectsRequest.setMarker(marker);
                ObjectListing objectListing = getClient().listObjects(listObjectsRequest);
                // The next page starts after this marker.
                marker = objectListing.getNextMarker();
                List<String> commonPrefixes = objectListing.getCommonPrefixes();
                if (commonPrefixes != null) {
                    for (int i = 0; i < commonPrefixes.size(); i++) {
                        AwsItem awsItem = new AwsItem();
                        awsItem.setBucketName(bucketName);
                        awsItem.setKey(commonPrefixes.get(i));
                        awsList.add(awsItem);
                    }
                }
                List<S3ObjectSummary> objectSummaries = objectListing.getObjectSummaries();
                if (null != objectSummaries) {
                    for (int i = 0; i < objectSummaries.size(); i++) {
                        S3ObjectSummary s3det = objectSummaries.get(i);
                        // Skips the folder's own marker object, whose key equals the prefix.
                        if (s3det.getKey().equals(ossPath)) {
                            continue;
                        }
                        AwsItem awsItem = new AwsItem();
                        awsItem.setKey(s3det.getKey());
                        awsItem.setLastModify(s3det.getLastModified());
                        awsItem.setSize(s3det.getSize());
                        awsList.add(awsItem);
                    }
                }
                // The loop stops on the last page even if a marker came back.
                if (!objectListing.isTruncated()) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException(e);
            }
        } while (marker != null);
        return AwsFileAdapter.convert(awsList, mServer, pRemoteFolder);
    }

    @Override
    public int exists(AbsFile pFile) throws IOException {
        String path = pFile.getFullPath().namePath();
        boolean returnCode = false;
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        try {
            returnCode = getClient().doesObjectExist(bucketName,path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnCode ? 1 : 0;
    }

    @Override
    public int moveTo(AbsFile pRemoteFile, SmartPath pNewServerParentPath) throws IOException {
        String oldPara = pRemoteFile.getFullPath().namePath();
        if (oldPara.startsWith("/")) {
            oldPara = oldPara.substring(1);
        }
        // The new parent is in prefix form, so the name can be appended directly: "/docs" and
        // "a.txt" give "docs/a.txt".
        String destPath = checkServerPath(pNewServerParentPath.namePath());
        if (pRemoteFile.isDirectory()) {
            return renameFolder(oldPara,destPath + pRemoteFile.getFileName());
        } else {
            CopyObjectResult copyObjectResult = null;
            try {
                // The copy source key is percent-encoded segment by segment through gbkEncode,
                // while the destination and the delete below use the raw key.
                copyObjectResult = getClient().copyObject(bucketName,gbkEncode(oldPara), bucketName, destPath + pRemoteFile.getFileName());
                getClient().deleteObject(bucketName,oldPara);
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
            // Returns 1 only when the copy returned a result, and 0 on any exception.
            if(copyObjectResult != null){
                return 1;
            }
            return 0;
        }
    }

    @Override
    public int copyTo(AbsFile pRemoteFile, SmartPath pNewPath) throws IOException {
        String sourcePath = pRemoteFile.getFullPath().namePath();
        if (sourcePath.startsWith("/")) {
            sourcePath = sourcePath.substring(1);
        }
        String desPath = checkServerPath(pNewPath.namePath());
        if (pRemoteFile.isDirectory()) {
            return copyFolder(sourcePath,desPath + pRemoteFile.getFileName());
        } else {
            CopyObjectResult copyObjectResult = null;
            try {
                copyObjectResult = getClient().copyObject(bucketName,gbkEncode(sourcePath), bucketName, desPath + pRemoteFile.getFileName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(copyObjectResult != null){
                return 1;
            }
            return 0;

        }
    }

    @Override
    public AbsFile[] search(SmartPath pRemotePath, final String pSearchKey, AbsFileFilter pFilter, BreakPoint pBreakPoint, SearchCallback pCallback) {

        // An empty key returns at once, and onSearchEnd is not called.
        if (TextUtils.isEmpty(pSearchKey)) {
            return new AbsFile[0];
        }
        String path = pRemotePath.namePath();
        String s3Path = checkServerPath(path);

        List<AbsFile> list = new ArrayList<AbsFile>();
        String marker = null;

        do {
            ObjectListing objectListing = null;
            try {
                final ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
                listObjectsRequest.setBucketName(bucketName);
                listObjectsRequest.setMarker(marker);
                listObjectsRequest.setPrefix(s3Path);
                objectListing = getClient().listObjects(listObjectsRequest);
                marker = objectListing.getNextMarker();
                Log.e("AwsImpl", "search:marker " + marker);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A page that failed or has no summaries skips to the loop condition, so when there is
            // no marker the scan ends there.
            if (objectListing == null || objectListing.getObjectSummaries() == null) {
                continue;
            }
            List<S3ObjectSummary> objectSummaries = objectListing.getObjectSummaries();
            Log.e("AwsImpl", "search:size " + objectSummaries.size());
            for (int i = 0; i < objectSummaries.size(); i++) {
                S3ObjectSummary s3det = objectSummaries.get(i);
                AwsItem awsItem = new AwsItem();
                // This test on pSearchKey only decides whether a log line is written.
                // pFilter.accept alone decides whether the entry is returned.
                if (s3det.getKey().contains(pSearchKey)) {
                    Log.e("AwsImpl", "search: " + s3det.getKey());
                }
                awsItem.setKey(s3det.getKey());
                awsItem.setSize(s3det.getSize());
                awsItem.setLastModify(s3det.getLastModified());
                awsItem.setBucketName(bucketName);
                // The parent folder comes from the key, for example "a/b/c.txt" gives "a/b".
                String parentPath = getFolderPath(s3det.getKey());
                SmartPath smartPath = new SmartPath(parentPath, parentPath, true);
                AbsFile absFile = new AwsFileAdapter(mServer, smartPath, awsItem);
                if (pFilter.accept(absFile)) {
                    list.add(absFile);
                    pCallback.onFindAbsFile(absFile);
                }
            }
            // A page with fewer than 1000 summaries, the S3 default page size, is taken as the
            // last one.
            if (objectSummaries.size() < 1000) {
                break;
            }
        } while (marker != null);


        AbsFile[] absFiles = new AbsFile[list.size()];
        for (int i = 0; i < absFiles.length; i++) {
            absFiles[i] = list.get(i);
        }
        // onSearchEnd is called once, after all pages are done.
        pCallback.onSearchEnd();
        return absFiles;
    }

    @Override
    public int logout() throws IOException {
        return 0;
    }

    @Override
    public int loginAnonymous() throws IOException {
        return 0;
    }

    @Override
    public int login(String pPassword) throws IOException {

        return 0;

    }

    @Override
    public int switchAccount(AccountInfo pAccount) throws IOException {
        return 0;
    }

    @Override
    public int renameTo(AbsFile pRemoteFile, String pNewName) throws IOException {
        String oldPara = pRemoteFile.getFullPath().namePath();
        if (oldPara.startsWith("/")) {
            oldPara = oldPara.substring(1);
        }
        String parentPath = getFolderPath(pRemoteFile.getFullPath().namePath());
        String newPara = parentPath + "/" + pNewName;
        if (newPara.startsWith("/")) {
            newPara = newPara.substring(1);
        }
        if (pRemoteFile.isDirectory()) {
            // A folder is renamed by moving every key under its prefix.
            return renameFolder(oldPara, newPara);
        }
        CopyObjectResult copyObjectResult = null;
        try {
            // A file is renamed by a copy followed by a delete. Exceptions are swallowed, and the
            // result is 1 only when the copy returned a result.
            copyObjectResult = getClient().copyObject(bucketName, gbkEncode(oldPara), bucketName, newPara);
            getClient().deleteObject(bucketName, oldPara);
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (copyObjectResult != null) {
            return 1;
        }
        return 0;

    }

    @Override
    public Pair<String, String> createFolder(SmartPath pRemoteFolder, String pFolderName) throws IOException {
        if(TextUtils.isEmpty(pFolderName)){
            return null;
        }
        String s3FolderPath = pRemoteFolder.namePath();
        s3FolderPath = checkServerPath(s3FolderPath) + pFolderName + "/";
        PutObjectResult putObjectResult = null;
        try {
            putObjectResult = getClient().putObject(bucketName,s3FolderPath, "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (putObjectResult != null & putObjectResult.getMetadata() != null) {
            return new Pair<>(pFolderName, pFolderName);
        }
        return null;

    }

    @Override
    public int uploadFileInFolder(AbsTask pTask, File pDic) {
        return 0;
    }

    @Override
    public int downloadFileInFolder(AbsTask pTask, AbsFile pDic) {
        return 0;
    }

    @Override
    public int delete(AbsFile pRemoteFile) throws IOException {
        if (pRemoteFile.isDirectory()) {
            return deleteFolder(pRemoteFile);
        }
        String s3FilePath = pRemoteFile.getFullPath().namePath();
        if (TextUtils.isEmpty(s3FilePath)) {
            return 0;
        }
        if (s3FilePath.startsWith("/")) {
            s3FilePath = s3FilePath.substring(1);
        }
        // Entries that are not plain files get a trailing "/", so that their folder marker key is
        // the one deleted.
        if(!pRemoteFile.isFile()){
            s3FilePath = s3FilePath+"/";
        }
        // S3 deleteObject does not fail when the key is missing, so 1 is also returned when
        // nothing was there.
        try {
            getClient().deleteObject(bucketName,s3FilePath);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return 1;

    }

    @Override
    public int replaceFileWithNewName(SmartPath pFilePathTobeReplaced, String pCandidateFileName) throws IOException {
        SmartPath srcPath = pFilePathTobeReplaced.copy();
        srcPath.removeLast();
        srcPath.appendSelf(pCandidateFileName, pCandidateFileName, false);
        String oldPath = combineObjectKey(pFilePathTobeReplaced, false);
        String newPath = combineObjectKey(srcPath, false);
        try {
            getClient().copyObject(bucketName, gbkEncode(oldPath), bucketName,newPath);
            getClient().deleteObject(bucketName, oldPath);
        } catch (Exception e) {
            throw new IOException();
        }
        return 1;
    }

    @Override
    public int replaceFileWithNewNameAtTaskEnd(SmartPath pFilePathTobeReplaced, String pCandidateFileName) throws IOException {
        SmartPath srcPath = pFilePathTobeReplaced.copy();
        srcPath.removeLast();
        srcPath.appendSelf(pCandidateFileName, pCandidateFileName, false);
        String oldPath = combineObjectKey(pFilePathTobeReplaced, false);
        String newPath = combineObjectKey(srcPath, false);
        try {
            getClient().copyObject(bucketName, gbkEncode(oldPath), bucketName,newPath);
            getClient().deleteObject(bucketName, oldPath);
        } catch (Exception e) {
            throw new IOException();
        }
        return 1;
    }

    /**
     * Turns a path into S3 prefix form, with no leading slash and one trailing slash: "/a/b" gives
     * "a/b/", and "a/b/" stays as it is. null, "" and "/" are returned unchanged.
     */
    private String checkServerPath(String path) {
        if (!TextUtils.isEmpty(path) && !path.equals("/")) {
            if(path.startsWith("/")){
                path = path.substring(1);
            }
            if (!path.endsWith("/")) {
                path = path + "/";
            }
        }
        return path;
    }

    private String getFileName(String filePath){
        String[] split = filePath.split("/");
        return split[split.length - 1];
    }

    /**
     * Returns the parent key without leading or trailing slashes. "/a/b/c.txt" gives "a/b", "a/b/"
     * gives "a" because split drops the trailing empty part, and a single segment gives "". Empty
     * or null input comes back unchanged.
     */
    private String getFolderPath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return filePath;
        }
        if (filePath.startsWith("/")) {
            filePath = filePath.substring(1);
        }
        String[] split = filePath.split("/");
        if (split.length <= 1) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder(split[0]);
        for (int i = 1; i < split.length - 1; i++) {
            stringBuilder.append("/");
            stringBuilder.append(split[i]);
        }
        return stringBuilder.toString();
    }

    @Deprecated
    private TransferUtility getTransferUtility() {
        if (sTransferUtility == null) {
            sTransferUtility = new TransferUtility(getClient(), appContext.getApplicationContext());
        }
        return sTransferUtility;
    }

    /**
     * Walks the remote folder depth-first. It recurses into each subfolder before queuing this
     * folder's files, and queues only files that are missing locally or whose local size differs.
     * Each folder is read with one listing request, with "/" as the delimiter.
     */
    private void getDownloadFileList(String localPath, String ossPath, Queue<AbsFile> taskList){
        File file = new File(localPath);
        ObjectListing objectListing = null;
        try {
            objectListing = getClient().listObjects(new ListObjectsRequest(bucketName,ossPath + "/", "", "/",Integer.valueOf(1000)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (objectListing == null) {
            return;
        }
        List<String> commonPrefixes = objectListing.getCommonPrefixes();
        for (int i = 0; i < commonPrefixes.size(); i++) {
            // The subfolder name is the last segment of its prefix, for example "a/b/" gives "b".
            String[] nameS = commonPrefixes.get(i).split("/");

            String localPathName = localPath + "/" + nameS[nameS.length - 1];
            if (localPathName.endsWith("/")) {
                localPathName = localPathName.substring(1);
            }
            // Canonical paths keep the walk under the local root. A name such as ".." resolves
            // outside the root and is skipped.
            if (!isInsideFolder(localPath, localPathName)) {
                continue;
            }
            String ossPathName = ossPath + "/" + nameS[nameS.length - 1];
            getDownloadFileList(localPathName, ossPathName, taskList);
        }

        List<S3ObjectSummary> objectSummaries = objectListing.getObjectSummaries();
        if(file.exists()){
            File[] files = file.listFiles();
            for (int i = 0; i < objectSummaries.size(); i++) {
                S3ObjectSummary s3det = objectSummaries.get(i);
                // Folder marker keys are not downloaded as files.
                if (s3det.getKey().endsWith("/")) {
                    continue;
                }
                String[] split = s3det.getKey().split("/");
                String stringName = split[split.length - 1];
                boolean add = true;
                for (int j = 0; j < files.length; j++) {
                    File file1 = files[j];
                    // A local file with the same name and size counts as done. A partial file of
                    // another size is queued again.
                    if (file1.getName().equals(stringName) && file1.length() == s3det.getSize()) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    AwsItem awsItem = new AwsItem();
                    awsItem.setKey(s3det.getKey());
                    awsItem.setLastModify(s3det.getLastModified());
                    awsItem.setSize(s3det.getSize());
                    // The queued entry's parent is the remote folder path.
                    SmartPath parentPath = new SmartPath(ossPath, ossPath,true);
                    AwsFileAdapter awsFileAdapter = new AwsFileAdapter(mServer, parentPath, awsItem);
                    taskList.add(awsFileAdapter);
                }
            }
        }else{
            // When the local folder is absent, it is created with mkdir and every file in the
            // listing is queued.
            file.mkdir();
            for (int i = 0; i < objectSummaries.size(); i++) {
                AwsItem awsItem = new AwsItem();
                S3ObjectSummary s3det = objectSummaries.get(i);
                if (s3det.getKey().endsWith("/")) {
                    continue;
                }
                awsItem.setKey(s3det.getKey());
                awsItem.setLastModify(s3det.getLastModified());
                awsItem.setSize(s3det.getSize());
                SmartPath parentPath = new SmartPath(ossPath, ossPath,true);
                AwsFileAdapter awsFileAdapter = new AwsFileAdapter(mServer, parentPath, awsItem);
                taskList.add(awsFileAdapter);
            }
        }
    }
    /**
     * Downloads the queue head through TransferUtility. Each completion or error callback starts
     * the next step, so the queue is drained across callbacks rather than in a loop. The final
     * status is written into the task.
     */
    private void downFileList(final AbsTask pTask, final String localPath, final String ossPathListName, final List<AbsFile> failedFileList, final int retryTime){
        final AbsFile absFile = pTask.getSubFileToTransQueue().element();
        // After the fourth failure the head is parked as failed. If nothing is left, the failures
        // are re-queued and the task is marked 106.
        if(retryTime > 3){
            pTask.getSubFileToTransQueue().remove(absFile);
            failedFileList.add(absFile);
            if (pTask.getSubFileToTransQueue().isEmpty()) {
                pTask.getSubFileToTransQueue().addAll(failedFileList);
                pTask.setStatus(106);
                return;
            }
            downFileList(pTask,localPath,ossPathListName,failedFileList,0);
            return;
        }
        String es3 = absFile.getFullPath().namePath();
        if (es3.startsWith("/")) {
            es3 = es3.substring(1);
        }
        final String ossPathName = es3;
        // Maps a key to a local path by replacing the remote folder prefix once, quoted so that
        // regex characters in names are taken literally. With ossPathListName "B/x" and localPath
        // "/sdcard/x", "B/x/y/z.txt" becomes "/sdcard/x/y/z.txt".
        final String mLocalPath = ossPathName.replaceFirst(Pattern.quote(ossPathListName), Matcher.quoteReplacement(localPath));
        // A key that would land outside the local root is parked as failed without being
        // transferred.
        if (!isInsideFolder(localPath, mLocalPath)) {
            pTask.getSubFileToTransQueue().remove(absFile);
            failedFileList.add(absFile);
            if (pTask.getSubFileToTransQueue().isEmpty()) {
                pTask.getSubFileToTransQueue().addAll(failedFileList);
                pTask.setStatus(106);
                return;
            }
            downFileList(pTask,localPath,ossPathListName,failedFileList,0);
            return;
        }

        // bytesCurrent in the progress callback is cumulative for this file, so only its increase
        // over what was already added is counted. With lastProgress 1000, an event of 300 adds 300
        // (total 1300), and an event of 800 then adds 500 (total 1800).
        final long lastProgress = pTask.getTotalTransmittedSize();
        getTransferUtility().download(bucketName, ossPathName, new File(mLocalPath),new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED moves the queue forward. Other states are ignored here.
                if(TransferState.COMPLETED == state){
                    pTask.addFolderTransmittedSizeBy(absFile.getFileSize());
                    pTask.getSubFileToTransQueue().remove(absFile);
                    if (pTask.getSubFileToTransQueue().isEmpty()) {
                        // When the queue is empty, the status is 8 if nothing failed. Otherwise
                        // the failures are re-queued and the status is 106.
                        if(failedFileList.size() == 0){
                            pTask.setStatus(8);
                        }else{
                            pTask.getSubFileToTransQueue().addAll(failedFileList);
                            pTask.setStatus(106);
                        }
                        return;
                    }
                    // Pause is checked only between files, never in the middle of one.
                    if (pTask.checkPauseFlag()) {
                        pTask.setStatus(7);
                        return;
                    }

                    downFileList(pTask,localPath,ossPathListName,failedFileList,retryTime);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                long downLoadLen = pTask.getTotalTransmittedSize() - lastProgress;
                pTask.addTransmittedSizeBy(bytesCurrent - downLoadLen);
            }

            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
                // On error, the failing file stays at the head and is tried again with retryTime +
                // 1.
                if (pTask.getSubFileToTransQueue().isEmpty()) {
                    pTask.setStatus(106);
                    return;
                }
                if (pTask.checkPauseFlag()) {
                    pTask.setStatus(7);
                    return;
                }
                downFileList(pTask,localPath,ossPathListName,failedFileList,retryTime+1);
            }
        });
    }
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. Appending
     * the separator stops "/data/ab" from counting as inside "/data/a".
     */
    private static boolean isInsideFolder(String basePath, String targetPath) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(targetPath).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void uploadFileList(final AbsTask pTask, final String desRootPath, final String s3RootPath){

        final AbsFile absFile = pTask.getSubFileToTransQueue().element();
        String source = absFile.getFullPath().namePath();
        String es3 = source.replace(desRootPath, s3RootPath);
        if (es3.startsWith("/")) {
            es3 = es3.substring(1);
        }
        final String tempKey = es3;
        if (absFile.isDirectory()) {
            Thread createThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String fullPath = getFolderPath(tempKey);
                    try {
                        SmartPath smartPath = new SmartPath(fullPath,fullPath,true);
                        createFolder(smartPath, absFile.getFileName());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pTask.getSubFileToTransQueue().remove(absFile);
                    if (pTask.getSubFileToTransQueue().isEmpty()) {
                        pTask.setStatus(8);
                        return;
                    }
                    if (pTask.checkPauseFlag()) {
                        pTask.setStatus(7);
                        return;
                    }
                    uploadFileList(pTask,desRootPath,s3RootPath);
                }
            });
            createThread.start();

        }else{
            final long lastProgress = pTask.getTotalTransmittedSize();
            getTransferUtility().upload(bucketName, tempKey, new File(source),new ObjectMetadata(),null, new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    if(TransferState.COMPLETED == state){
                        pTask.addFolderTransmittedSizeBy(absFile.getFileSize());
                        pTask.getSubFileToTransQueue().remove(absFile);
                        if (pTask.getSubFileToTransQueue().isEmpty()) {
                            pTask.setStatus(8);
                            return;
                        }
                        if (pTask.checkPauseFlag()) {
                            pTask.setStatus(7);
                            return;
                        }

                        uploadFileList(pTask, desRootPath, s3RootPath);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    long downLoadLen = pTask.getTotalTransmittedSize() - lastProgress;
                    pTask.addTransmittedSizeBy(bytesCurrent - downLoadLen);
                }

                @Override
                public void onError(int id, Exception ex) {
                    ex.printStackTrace();
                }
            });
        }
    }

    /**
     * Walks the local tree breadth-first from srcFolder/fileName. Each directory is compared with
     * the remote listing of its mapped path, and children that already exist remotely with the
     * same name and size are left out. Every entry taken from the queue, the root included, is
     * added to the result, so parents come before their children.
     */
    protected Queue<AbsFile> traverseLocalUploadFolder(AbsTask pTask) throws IOException {
        Queue<File> fileQueue = new ArrayDeque<File>();
        fileQueue.add(new File(pTask.getSrcFolder().appendPath(pTask.getFileName())));
        Queue<AbsFile> fileList = new ArrayDeque<AbsFile>();
        String desRootPath = pTask.getDesFolder().namePath();
        String s3RootPath = pTask.getSrcFolder().namePath();
        while (!fileQueue.isEmpty()) {
            File file1 = fileQueue.remove();
            if (file1.isDirectory()) {
                AbsFile[] remoteFiles;
                // Maps the local directory to its remote path by replacing the source folder path,
                // held in s3RootPath, with the destination path in desRootPath.
                String mFullPath = file1.getPath().replace(s3RootPath, desRootPath);
                SmartPath smartPath = new SmartPath(mFullPath,mFullPath,true);
                // A failed remote listing throws IOException, which ends the whole scan.
                remoteFiles = list(smartPath);
                // Only readable children are considered.
                File[] tempFiles = file1.listFiles(new FileFilter() {

                    @Override
                    public boolean accept(File file) {
                        if (file.canRead()) {
                            return true;
                        }
                        return false;
                    }
                });
                if (remoteFiles != null && remoteFiles.length > 0) {
                    for (int i = 0; i < tempFiles.length; i++) {
                        File tempFile = tempFiles[i];
                        boolean add = true;
                        for (int j = 0; j < remoteFiles.length; j++) {
                            AbsFile remoteFile = remoteFiles[j];
                            if (tempFile.getName().equals(remoteFile.getFileName()) && tempFile.length() == remoteFile.getFileSize()) {
                                add = false;
                                break;
                            }
                        }
                        if (add) {
                            fileQueue.add(tempFile);
                        }
                    }
                } else {
                    fileQueue.addAll(Arrays.asList(tempFiles));
                }
            }
            // Directories are queued as well, so uploadFolder can create their folder markers.
            fileList.add(new LocalFileAdapter(file1));
        }

        return fileList;
    }

    /**
     * Uploads a small file in one PUT request. It returns 8 when putObject completes and 106 on
     * any exception.
     */
    private int sycnUploadFile(AbsTask task) {


        String sourcePath = task.getSrcFolder().namePath() + "/" + task.getFileName();

        String s3Path = task.getDesFolder().namePath() + "/" + task.getFileName();
        if (s3Path.startsWith("/")) {
            s3Path = s3Path.substring(1);
        }

        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, s3Path, new File(sourcePath));

        putObjectRequest.setGeneralProgressListener(new ProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                long bytesToTrans = progressEvent.getBytesTransferred();

                task.addTransmittedSizeBy(bytesToTrans);
            }
        });
        task.startDataTransfer();
        try {
            getClient().putObject(putObjectRequest);
            return 8;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 106;
    }

    private void listFolder(AbsFile localFile){
        String localPath = localFile.getFullPath().namePath();
        if (localPath.startsWith("/")) {
            localPath = localPath.substring(1);
        }
        ObjectListing objectListing = getClient().listObjects(new ListObjectsRequest(bucketName,localPath + "/", "", "/",Integer.valueOf(1000)));

        List<S3ObjectSummary> objectSummaries = objectListing.getObjectSummaries();
        for (int i = 0; i < objectSummaries.size(); i++) {
            S3ObjectSummary s3det = objectSummaries.get(i);

        }
    }

    /**
     * Deletes every key returned by one listObjects call on "path/", from last to first, then
     * deletes the folder's own marker. It returns 0 at the first exception.
     */
    private int deleteFolder(AbsFile localFile){
        String localPath = localFile.getFullPath().namePath();
        if (localPath.startsWith("/")) {
            localPath = localPath.substring(1);
        }
        try {
            ObjectListing bucket = getClient().listObjects(bucketName,localPath + "/");
            List<S3ObjectSummary> list = bucket.getObjectSummaries();
            for (int i = list.size()-1; i >= 0; i--) {
                getClient().deleteObject(bucketName,list.get(i).getKey());
            }
            getClient().deleteObject(bucketName,localPath + "/");

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return 1;
    }

    /**
     * Moves every key under sourcePath to the same relative key under desPath, reading all listing
     * pages. For "a/" to "b/", "a/x/y.txt" is copied to "b/x/y.txt".
     */
    private int renameFolder(String sourcePath, String desPath){
        if(!sourcePath.endsWith("/")){
            sourcePath = sourcePath + "/";
        }
        if(!desPath.endsWith("/")){
            desPath = desPath + "/";
        }
        ObjectListing bucket = null;
        try {
            bucket = getClient().listObjects(bucketName,sourcePath);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        if (bucket == null) {
            return 0;
        }
        List<S3ObjectSummary> list = new ArrayList<S3ObjectSummary>(bucket.getObjectSummaries());
        try {
            while (bucket.isTruncated()) {
                bucket = getClient().listNextBatchOfObjects(bucket);
                list.addAll(bucket.getObjectSummaries());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        // All copies finish before any delete starts, so a copy failure returns 0 and leaves the
        // source complete.
        for (int i = 0; i < list.size(); i++) {
            S3ObjectSummary s3ObjectSummary = list.get(i);
            String des = s3ObjectSummary.getKey().replace(sourcePath, desPath) ;
            try {
                getClient().copyObject(bucketName,gbkEncode(s3ObjectSummary.getKey()), bucketName, des);
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        try {
            // Originals are deleted in reverse order, and then the source marker key is deleted.
            for (int i = list.size() - 1; i >= 0; i--) {
                getClient().deleteObject(bucketName, list.get(i).getKey());
            }
            getClient().deleteObject(bucketName,sourcePath);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return 1;

    }
    /**
     * Copies every key from one listing page of sourcePath to the same relative key under desPath.
     * The source is left as it is.
     */
    private int copyFolder(String sourcePath, String desPath){
        if(!sourcePath.endsWith("/")){
            sourcePath = sourcePath + "/";
        }
        if(!desPath.endsWith("/")){
            desPath = desPath + "/";
        }
        ObjectListing bucket = null;
        try {
            bucket = getClient().listObjects(bucketName,sourcePath);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        if (bucket == null) {
            return 0;
        }
        List<S3ObjectSummary> list = bucket.getObjectSummaries();


        for (int i = 0; i < list.size(); i++) {
            S3ObjectSummary s3ObjectSummary = list.get(i);
            String des = s3ObjectSummary.getKey().replace(sourcePath, desPath) ;
            try {
                getClient().copyObject(bucketName,gbkEncode(s3ObjectSummary.getKey()), bucketName, des);
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }


        return 1;

    }

    /**
     * Percent-encodes each path segment on its own, so the "/" separators stay literal. The
     * one-argument URLEncoder.encode uses the platform default charset and turns spaces into "+",
     * so "a b/c" becomes "a+b/c".
     */
    private String gbkEncode(String f) {
        if (TextUtils.isEmpty(f)) {
            return f;
        }
        String[] split = f.split("/");
        String[] encode = new String[split.length];
        for (int i = 0; i < split.length; i++) {
            try {
                encode[i] = URLEncoder.encode(split[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StringBuilder builder = new StringBuilder(encode[0]);
        for (int i = 1; i < encode.length; i++) {
            builder.append("/" + encode[i]);
        }
        // The trailing slash is added back because split drops trailing empty segments.
        if (f.endsWith("/")) {
            builder.append("/");
        }
        return builder.toString();
    }

    @Override
    public Queue<AbsFile> traverseSubFiles(AbsFile pFile) {
        String s3Path = pFile.getFullPath().namePath();
        if (s3Path.startsWith("/")) {
            s3Path = s3Path.substring(1);
        }
        Queue<AbsFile> fileList = new ArrayDeque<AbsFile>();
        ObjectListing objectListing = null;
        try {
            objectListing = getClient().listObjects(new ListObjectsRequest(bucketName, s3Path + "/", "", null, Integer.valueOf(1000)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (objectListing == null) {
            return fileList;
        }
        List<S3ObjectSummary> objectSummaries = objectListing.getObjectSummaries();
        for (int i = 0; i < objectSummaries.size(); i++) {
            S3ObjectSummary s3det = objectSummaries.get(i);
            AwsItem awsItem = new AwsItem();
            awsItem.setKey(s3det.getKey());
            awsItem.setLastModify(s3det.getLastModified());
            awsItem.setSize(s3det.getSize());
            fileList.add(new AwsFileAdapter(mServer, pFile.getFolder(), awsItem));
        }
        return fileList;
    }

    @Override
    public int getType() {

        return 3100;
    }

    @Override
    public String getTypeString() {

        return "Aws s3";
    }

    /**
     * Built once with 200-second connect, read and write timeouts.
     */
    public OkHttpClient getOkHttpClient() {
        if(okHttpClient == null){
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(200, TimeUnit.SECONDS);
            builder.readTimeout(200, TimeUnit.SECONDS);
            builder.writeTimeout(200, TimeUnit.SECONDS);
            okHttpClient = builder.build();
            return okHttpClient;
        }
        return okHttpClient;
    }

    @Override
    public Object prepareForTransmitting() {
        return super.prepareForTransmitting();
    }

    @Override
    public Object prepareForReceiving() {
        return super.prepareForReceiving();
    }

    @Override
    public BytesReader openFileInputStream(SmartPath pSmartPath, long pOffset, Object pCookie) {
        String objectKey = pSmartPath.namePath();
        objectKey = objectKey.substring(1);
        GetObjectRequest objectRequest = new GetObjectRequest(bucketName, objectKey);
        objectRequest.setRange(pOffset);
        AwsBytesReader bytesReader = new AwsBytesReader();
        bytesReader.skippedBytes = pOffset;
        try {
            bytesReader.inputStream = getClient().getObject(objectRequest).getObjectContent();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bytesReader;
    }

    /**
     * Static and fair with one permit, so across all instances only one writer is open at a time,
     * in the order the calls arrived.
     */
    private static Semaphore semaphore = new Semaphore(1,true);

    @Override
    public BytesWriter openFileOutputStream(SmartPath pSmartPath, long pTotalSize, boolean pMightToCreate, Object pCookie) {
        String objectKey = pSmartPath.namePath();
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        AwsBytesWriter bytesWriter = new AwsBytesWriter(new AwsBytesWriter.ReleaseCallback() {
            @Override
            public void release() {
                semaphore.release();
            }
        });
        bytesWriter.client = getClient();
        bytesWriter.bucketName = bucketName;
        bytesWriter.objectKey = objectKey;
        bytesWriter.fileSize = pTotalSize;

        AwsP2PUploadUtil.UploadData data = new AwsP2PUploadUtil.UploadData();
        data.key = bytesWriter.objectKey;
        data.bucket = bucketName;
        data.fileSize = pTotalSize;
        // The key, bucket and total size are passed to the writer's initUpload before the writer
        // is returned.
        bytesWriter.initUpload(data);
        return bytesWriter;
    }

    /**
     * Joins the path names with File.separator, with no leading separator. When pIsFolder is set,
     * a trailing separator is added, so names [docs, a.txt] give "docs/a.txt", or "docs/a.txt/"
     * for a folder.
     */
    private String combineObjectKey(SmartPath pSmartPath, boolean pIsFolder) {
        List<String> nameHierarchy = pSmartPath.getNameHierarchy();
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < nameHierarchy.size(); ++i) {
            builder.append(nameHierarchy.get(i));
            if(i != nameHierarchy.size() - 1) {
                builder.append(File.separator);
            }
        }
        if(pIsFolder) {
            builder.append(File.separator);
        }
        return builder.toString();
    }

    @Override
    public boolean downloadFileToStream(String pPath, OutputStream pOutputStream) {
        return false;
    }

    @Override
    public int initVideoMessage(Map<String, String> videoInfos, AbsFile pAbsFile) {
        videoInfos.put("uri", getTempUrl(pAbsFile.getFullPath().namePath(),ossServer));
        return 0;
    }
}
