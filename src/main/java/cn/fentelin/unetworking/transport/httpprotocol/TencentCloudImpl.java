/*
 * Maps the generic file protocol onto one COS bucket through the COS XML SDK, treating
 * slash-separated object keys as a folder tree. Paths from SmartPath and AbsFile become keys by
 * dropping a leading slash, and folder prefixes get a trailing one. Rename and move copy the
 * object and then delete the source, and a new folder is made by writing an empty placeholder
 * object under its prefix. Folder transfers first fill the task's sub-file queue, then drain it
 * with per-file retries and put the failed files back at the end. Streamed reads use a hand-signed
 * OkHttp request; all other calls share one lazily built CosXmlService.
 */
package cn.fentelin.unetworking.transport.httpprotocol;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.callback.SearchCallback;
import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.httpprotocol.p2pUtils.TencentP2PUploadUtil;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.adapters.TencentCloudFileAdapter;
import cn.fentelin.unetworking.transport.model.entity.tencent.TencentSearchFolder;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.reader.TencentBytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.BreakPoint;
import cn.fentelin.unetworking.transport.model.server.OSSServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.model.writer.TencentBytesWriter;
import cn.fentelin.unetworking.transport.protocol.IProtocol;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.unetworking.transport.util.LocalCredentialProvider;
import cn.fentelin.unetworking.transport.util.SignUtils;
import cn.fentelin.unetworking.transport.util.uploadutil.CosUploadUtil;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.model.bucket.GetBucketRequest;
import com.tencent.cos.xml.model.bucket.GetBucketResult;
import com.tencent.cos.xml.model.bucket.HeadBucketRequest;
import com.tencent.cos.xml.model.bucket.HeadBucketResult;
import com.tencent.cos.xml.model.object.CopyObjectRequest;
import com.tencent.cos.xml.model.object.DeleteObjectRequest;
import com.tencent.cos.xml.model.object.GetObjectRequest;
import com.tencent.cos.xml.model.object.HeadObjectRequest;
import com.tencent.cos.xml.model.object.HeadObjectResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectResult;
import com.tencent.cos.xml.model.tag.ListBucket;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Every operation targets the single bucket named by the OSSServer given at construction; integer
 * results follow the IProtocol convention of 1/0 for file operations and 7/8/106 for transfers.
 */
public class TencentCloudImpl extends IProtocol {
    private final static String TAG = "TencentCloudImpl";
    /**
     * Built on first use by getService and reused for all later SDK calls on this instance.
     */
    private CosXmlService cosXmlService;
    /**
     * Same object as the inherited server, kept under its concrete type so appId, region, keys and
     * bucket can be read from it.
     */
    private OSSServer ossServer;
    /**
     * Read once in the constructor, so a later change to the server's bucket name is not seen
     * here.
     */
    private String bucketName;
    /**
     * Used only for the hand-signed range reads in openFileInputStream; created lazily by
     * getOkHttpClient.
     */
    private OkHttpClient okHttpClient;

    /**
     * The cast requires the server to be an OSSServer; any other AbsRemoteServer fails here with a
     * ClassCastException.
     */
    public TencentCloudImpl(Context context, AbsRemoteServer server){
        super(context, server);
        ossServer= (OSSServer) server;
        bucketName=ossServer.getBucketName();
    }


    /**
     * Lazily creates one client with 30-second connect, read and write timeouts and caches it in
     * the field for reuse.
     */
    private OkHttpClient getOkHttpClient(){
        if(okHttpClient==null){
            OkHttpClient.Builder builder=new OkHttpClient.Builder();
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30,TimeUnit.SECONDS);
            builder.writeTimeout(30,TimeUnit.SECONDS);
            // With redirects off, a 3xx reply is returned as is and then rejected by the
            // isSuccessful check in openFileInputStream.
            builder.followRedirects(false);
            okHttpClient=builder.build();
        }
        return okHttpClient;
    }


    @Override
    public SmartPath getRootDir() {
        return new SmartPath("","",false);
    }

    /**
     * Checks the credentials and bucket with a HEAD request on the bucket: any 2xx code gives 1,
     * while a null result, any other code or either SDK exception gives 0.
     */
    @Override
    public int login() throws IOException {
        HeadBucketRequest headBucketRequest=new HeadBucketRequest(bucketName);
        try {
            HeadBucketResult headBucketResult=getService().headBucket(headBucketRequest);
            if(headBucketResult==null){
                return 0;
            }
            if(headBucketResult.httpCode>=200&&headBucketResult.httpCode<300){
                return 1;
            }
            return 0;
        }catch (CosXmlClientException e){
            e.printStackTrace();
            return 0;
        }catch (CosXmlServiceException e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The new key keeps the old parent folder and swaps only the last segment: "/a/b/c.txt" with
     * "new.txt" gives parent "a/b" and key "a/b/new.txt", while "/c.txt" gives parent "" and,
     * after the leading slash is dropped, "new.txt".
     */
    @Override
    public int renameTo(AbsFile oldfile, String newname) throws IOException {
        String srcObjectKey=oldfile.getFullPath().namePath();
        String desObjectKey;
        String sourceKey;
        String desKey;

        //源文件key
        if(srcObjectKey.startsWith("/")){
            srcObjectKey=srcObjectKey.substring(1);
        }
        sourceKey=srcObjectKey;
        //目标文件Key
        desObjectKey=getFolderPath(oldfile.getFullPath().namePath())+"/"+newname;
        if(desObjectKey.startsWith("/")){
            desObjectKey=desObjectKey.substring(1);
        }
        desKey=desObjectKey;
        //如果是文件夹
        if(oldfile.isDirectory()){
            // Folders have no single object to copy, so every object under the prefix is moved by
            // renameFolder.
            return renameFolder(sourceKey,desKey);
        }else {
            //文件
            CopyObjectRequest.CopySourceStruct sourceStruct=new CopyObjectRequest.CopySourceStruct(ossServer.getAppId(),
                    bucketName,ossServer.getRegion(),sourceKey);
            CopyObjectRequest copyObjectRequest=new CopyObjectRequest(bucketName,desKey,sourceStruct);
            try {
                // The copy must succeed before the delete runs, so the source is never lost; if
                // the delete then fails, 0 is returned while both keys exist.
                getService().copyObject(copyObjectRequest);
                getService().deleteObject(new DeleteObjectRequest(bucketName,sourceKey));
                return 1;
            }catch (CosXmlClientException e){
                e.printStackTrace();
                return 0;
            }catch (CosXmlServiceException e){
                e.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * Folders are removed object by object through deleteFolder; a single object is deleted by its
     * key, and an empty key gives 0 without any request.
     */
    @Override
    public int delete(AbsFile absFile) throws IOException {
        if(absFile.isDirectory()){
            //如果是文件夹
            return deleteFolder(absFile);
        }
        String objectKey=absFile.getFullPath().namePath();
        if(TextUtils.isEmpty(objectKey)){
            return 0;
        }
        if(objectKey.startsWith("/")){
            objectKey=objectKey.substring(1);
        }
        // Reached only when the entry reports neither directory nor file; such an entry is treated
        // as a folder placeholder whose key ends in "/".
        if(!absFile.isFile()){
            //如果是目录，则需要加“/”
            objectKey+="/";
        }

        try {
            getService().deleteObject(new DeleteObjectRequest(bucketName,objectKey));
            return 1;
        }catch (CosXmlClientException e){
            e.printStackTrace();
            return 0;
        }catch (CosXmlServiceException e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The destination key is the target folder prefix plus the file's own name: moving "c.txt"
     * into "/x" gives "x/c.txt", and an empty target gives just "c.txt".
     */
    @Override
    public int moveTo(AbsFile absFile, SmartPath smartPath) throws IOException {
        String srcObjectKey=absFile.getFullPath().namePath();
        String desObjectKey;
        String sourceKey;
        String desKey;

        //源文件key
        if(srcObjectKey.startsWith("/")){
            srcObjectKey=srcObjectKey.substring(1);
        }
        sourceKey=srcObjectKey;
        //目标文件Key
        desObjectKey=checkServerPath(smartPath.namePath())+absFile.getFileName();
        desKey=desObjectKey;
        if(absFile.isDirectory()){
            // A folder move reuses renameFolder, which copies every object under the source prefix
            // to the new prefix and then deletes the originals.
            return renameFolder(sourceKey,desKey);
        }else{
            CopyObjectRequest.CopySourceStruct sourceStruct=new CopyObjectRequest.CopySourceStruct(ossServer.getAppId(),
                    bucketName,ossServer.getRegion(),sourceKey);
            CopyObjectRequest copyObjectRequest=new CopyObjectRequest(bucketName,desKey,sourceStruct);
            try {
                getService().copyObject(copyObjectRequest);
                getService().deleteObject(new DeleteObjectRequest(bucketName,sourceKey));
                return 1;
            }catch (CosXmlClientException e){
                e.printStackTrace();
                return 0;
            }catch (CosXmlServiceException e){
                e.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * Same key building as moveTo, but the source is kept; folders go through copyFolder with the
     * folder's name added to the target prefix.
     */
    @Override
    public int copyTo(AbsFile absFile, SmartPath smartPath) throws IOException {
        String srcObjectKey=absFile.getFullPath().namePath();
        String desObjectKey;
        String sourceKey;
        String desKey;

        //源文件key
        if(srcObjectKey.startsWith("/")){
            srcObjectKey=srcObjectKey.substring(1);
        }
        sourceKey=srcObjectKey;
        //目标文件Key
        desObjectKey=checkServerPath(smartPath.namePath());
        desKey=desObjectKey;
        if(absFile.isDirectory()){
            return copyFolder(sourceKey,desKey+absFile.getFileName());
        }else{
            CopyObjectRequest.CopySourceStruct sourceStruct=new CopyObjectRequest.CopySourceStruct(ossServer.getAppId(),
                    bucketName,ossServer.getRegion(),sourceKey);
            CopyObjectRequest copyObjectRequest=new CopyObjectRequest(bucketName,desKey+absFile.getFileName(),sourceStruct);
            try {
                getService().copyObject(copyObjectRequest);
                return 1;
            }catch (CosXmlClientException e){
                e.printStackTrace();
                return 0;
            }catch (CosXmlServiceException e){
                e.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * Issues a HEAD request on the object; either SDK exception leaves the result null, so errors
     * and missing objects both give 0. The key is passed unchanged, so it may still carry a
     * leading slash.
     */
    @Override
    public int exists(AbsFile absFile) throws IOException {
        HeadObjectResult headObjectResult=null;
        try {
            headObjectResult=getService().headObject(new HeadObjectRequest(bucketName,absFile.getFullPath().namePath()));
        }catch (CosXmlClientException e){
            e.printStackTrace();
        }catch (CosXmlServiceException e){
            e.printStackTrace();
        }
        if(headObjectResult!=null){
            return 1;
        }
        return 0;
    }

    /**
     * Lists one level under the folder page by page, with '/' as delimiter so deeper objects
     * collapse into common prefixes. For "/a/b" the prefix is "a/b/": object "a/b/" is skipped,
     * "a/b/c.txt" is kept, and "a/b/d/x" appears as folder "a/b/d/". SDK errors are rethrown as
     * IOException.
     */
    @Override
    public AbsFile[] list(SmartPath smartPath) throws IOException {
        Log.e(TAG, "list: "+smartPath.namePath());
        List<AbsFile> list=new LinkedList<>();
        String marker=null;
        do {
            GetBucketResult getBucketResult=null;
            String prefix=checkServerPath(smartPath.namePath());
            try {
                GetBucketRequest getBucketRequest=new GetBucketRequest(bucketName);
                if(marker!=null){
                    getBucketRequest.setMarker(marker);
                }
                getBucketRequest.setPrefix(prefix);
                getBucketRequest.setDelimiter('/');
                getBucketResult=getService().getBucket(getBucketRequest);
                // A null nextMarker ends paging; any other value is sent as the marker of the next
                // request.
                marker=getBucketResult.listBucket.nextMarker;
                List<ListBucket.CommonPrefixes> commonPrefixesList=getBucketResult.listBucket.commonPrefixesList;
                List<ListBucket.Contents> contentsList=getBucketResult.listBucket.contentsList;
                for (int i=0;i<commonPrefixesList.size();i++){
                    // Common prefixes carry only a key, so a Contents with just that key is built
                    // for the adapter; size and other fields stay at their defaults.
                    ListBucket.Contents folder=new ListBucket.Contents();
                    folder.key=commonPrefixesList.get(i).prefix;
                    list.add(new TencentCloudFileAdapter(mServer,smartPath,folder));
                }
                for (int i=0;i<contentsList.size();i++){
                    // The placeholder object equal to the prefix is the listed folder itself and
                    // must not appear as its own child.
                    if(!contentsList.get(i).key.equals(prefix)){
                        list.add(new TencentCloudFileAdapter(mServer,smartPath,contentsList.get(i)));
                    }
                }
            }catch (CosXmlClientException e){
                e.printStackTrace();
                throw new IOException(e);
            }catch (CosXmlServiceException e){
                e.printStackTrace();
                throw new IOException(e);
            }
            if(marker!=null){
                continue;
            }
            AbsFile[] files=new AbsFile[list.size()];
            for (int i=0;i<list.size();i++){
                files[i]=list.get(i);
            }
            return  files;
        }
        while (true);

    }

    /**
     * Object storage has no empty folders, so a zero-byte "temp.txt" is written under the new
     * prefix: path "/docs" and name "new" give key "docs/new/temp.txt". The pair holds the folder
     * name twice on success; null is returned when the put fails.
     */
    @Override
    public Pair<String, String> createFolder(SmartPath smartPath, String folderName) throws IOException {
        PutObjectResult putObjectResult = null;
        String folderKey=checkServerPath(smartPath.namePath())+folderName+"/";
        try {
            String key = folderKey + "temp.txt";
            Log.e(TAG, "createFolder: "+key);
            byte[] buffer = new byte[0];
            PutObjectRequest objectRequest = new PutObjectRequest(bucketName, key, buffer);
            putObjectResult = getService().putObject(objectRequest);
        }catch (CosXmlClientException e){
            e.printStackTrace();
        }catch (CosXmlServiceException e){
            e.printStackTrace();
        }
        if (putObjectResult!=null){
            Pair<String,String> resultPair=new Pair<>(folderName,folderName);
            return resultPair;
        }
        return null;
    }

    /**
     * Files under 5242880 bytes (5 × 1024 × 1024) go through one put; larger ones use the
     * multipart path. The resume flag is not used here.
     */
    @Override
    public int uploadSingleFile(AbsTask task, boolean resume) {
        if(task.getFileSize()<5242880L){
            //小文件直接上传
            return singleUpload(task);
        }else {
            //大文件用分片上传
            return multiUpload(task);
        }
    }

    /**
     * A fresh upload scans the local tree, sums the queued sizes and resets the counters; a resume
     * keeps the existing queue and restarts progress from the bytes of files already finished. The
     * result is 7 when paused, 106 when uploadFileList left failed files in the queue, and 8
     * otherwise.
     */
    @Override
    public int uploadFolder(AbsTask task, boolean resume) {
        String desfolder=task.getDesFolder().namePath();
        String srcfolder=task.getSrcFolder().namePath();
        if(!resume){
            //非续传则遍历文件列表
            try {
                // A failed remote listing during the scan leaves the queue unfilled and ends the
                // task with 106.
                task.getSubFileToTransQueue().addAll(traverseLocalUploadFolder(task));
            }catch (IOException e){
                e.printStackTrace();
                return 106;
            }
            //遍历完后，统计文件个数与大小
            long size=0;
            for(AbsFile absFile:task.getSubFileToTransQueue()){
                size+=absFile.getFileSize();
            }
            task.setSize(size);
            task.setTotalTransmittedSize(0);
            task.setCompletedFilesSize(0);

        }else{
            task.setTotalTransmittedSize(task.getCompletedFilesSize());
        }
        task.startDataTransfer();
        uploadFileList(task, srcfolder, desfolder);
        if(task.checkPauseFlag()){
            return  7;
        }else if(!task.getSubFileToTransQueue().isEmpty()){
            return  106;
        }
        return  8;
    }

    @Override
    public int uploadFileInFolder(AbsTask task, File sourceFile) {
        return 0;
    }

    /**
     * The local file is named after the task and saved into the destination folder. If it already
     * exists with the full size, 8 is returned without any request. If its length differs, the
     * download resumes from that length: with 400 of 1000 bytes on disk the range starts at 400,
     * and progress 100 reports 500.
     */
    @Override
    public int downloadSingleFile(final AbsTask task, boolean resume) {
        //本地路径
        String srcObjectKey;
        String desObjectKey;
        String folderKey;

        desObjectKey=task.getDesFolder().namePath();
        folderKey=task.getSrcFolder().namePath();

        //远程路径
        srcObjectKey=folderKey+"/"+task.getFileName();

        // Keys never start with a slash, so an empty source folder still gives a key of just the
        // file name.
        if(srcObjectKey.startsWith("/")){
            srcObjectKey=srcObjectKey.substring(1);
        }

        task.startDataTransfer();
        final GetObjectRequest getObjectRequest=
                new GetObjectRequest(bucketName,srcObjectKey,desObjectKey);
        File tempFile=new File(desObjectKey+"/"+task.getFileName());
        if(tempFile.exists()){
            //已经存在了
            if(tempFile.length()==task.getFileSize()){
                //存在且大小一样
                return 8;
            }else{
                //大小不一样
                task.setTotalTransmittedSize(tempFile.length());
                getObjectRequest.setRange(tempFile.length());
            }
        }
        final long startSize=task.getTotalTransmittedSize();
        getObjectRequest.setProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long current, long target) {
                task.setTotalTransmittedSize(startSize+current);
                // On pause the SDK task is cancelled from inside the listener; the cancellation
                // comes back as a CosXmlClientException, which the pause check below turns into 7.
                if(task.checkPauseFlag()){
                    try {
                        getObjectRequest.getHttpTask().cancel();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        try {
            getService().getObject(getObjectRequest);
            return 8;
        }catch (CosXmlClientException e){
            e.printStackTrace();
            if(task.checkPauseFlag()){
                return  7;
            }
            return  106;
        }catch (CosXmlServiceException e){
            e.printStackTrace();
            return  106;
        }

    }

    @Override
    public int downloadFileInFolder(AbsTask task, AbsFile sourceFile) {
        return 0;
    }

    @Override
    public boolean downloadFileToStream(String path, OutputStream outputStream) {
        return false;
    }

    /**
     * Local and remote roots are the task folders plus the task's file name. A fresh start builds
     * the queue recursively with getDownloadFileList; a resume keeps the queue and restarts
     * progress from the finished files. An empty queue gives 8 at once; afterwards the result is 7
     * when paused, 106 when failed files were put back, otherwise 8.
     */
    @Override
    public int downloadFolder(AbsTask task, boolean resume) {
        String localObjectKey;
        String remoteObjectKey;

        localObjectKey=task.getDesFolder().namePath()+'/'+task.getFileName();
        remoteObjectKey=task.getSrcFolder().namePath()+'/'+task.getFileName();
        if(remoteObjectKey.startsWith("/")){
            remoteObjectKey=remoteObjectKey.substring(1);
        }
        if(!resume){
            //非续传
            //获取远程文件对象列表
            Queue<AbsFile> downList=new ArrayDeque<>();
            try {
                getDownloadFileList(localObjectKey,remoteObjectKey,downList);
            } catch (CosXmlClientException e) {
                e.printStackTrace();
                return 106;
            } catch (CosXmlServiceException e) {
                e.printStackTrace();
                return 106;
            }
            task.getSubFileToTransQueue().addAll(downList);
            //遍历完后，统计文件个数与大小
            long size=0;
            for(AbsFile absFile:task.getSubFileToTransQueue()){
                size+=absFile.getFileSize();
            }
            task.setSize(size);
            task.setTotalTransmittedSize(0);
            task.setCompletedFilesSize(0);
        }else{
            task.setTotalTransmittedSize(task.getCompletedFilesSize());
        }
        //已经没剩余文件了
        if(task.getSubFileToTransQueue().isEmpty()){
            return 8;
        }

        task.startDataTransfer();
        downFileList(task,localObjectKey,remoteObjectKey);
        if(task.checkPauseFlag()){
            return  7;
        }else if(!task.getSubFileToTransQueue().isEmpty()){
            return  106;
        }
        return 8;
    }

    /**
     * Signs the file's full path with the same rules as the string overload.
     */
    private String getSign(AbsFile file,String acessKeyID,String secretKey,long startTime){
        return  getSign(file.getFullPath().namePath(),acessKeyID,secretKey,startTime);
    }

    /**
     * Builds the Authorization value for a GET of one path, valid for 86400 seconds from startTime
     * in seconds: startTime 1000000 ms gives keyTime "1000;87400". The signing key is genHMAC of
     * keyTime with the secret, and the signature is genHMAC of "sha1", keyTime and the sha1 of the
     * request string, one per line.
     */
    private String getSign(String path,String acessKeyID,String seceretKey,long startTime){
        // The request string is the lowercase method, the path and two empty lines for parameters
        // and headers, which matches the empty header and parameter lists sent in the header
        // value.
        path="get"+"\n"+path+"\n\n\n";
        long sign_time=startTime/1000;
        final String keyTime = sign_time+";"+(sign_time+86400);
        // 3611758152;3611758153
        String signKey = SignUtils.genHMAC(keyTime, seceretKey);
        String Signature=null;
        try {
            Signature = SignUtils.sha1(path);
            String signContent = "sha1"+"\n" + keyTime + "\n" + Signature+"\n";

            Signature = SignUtils.genHMAC(signContent, signKey);
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }

        String authorization=
                "q-sign-algorithm=sha1"+"&q-ak="+acessKeyID+
                        "&q-sign-time="+keyTime+"&q-key-time="+
                        keyTime+"&q-header-list=&q-url-param-list="
                        +"&q-signature="+Signature;

        return authorization;
    }

    /**
     * Creates the shared service once from the server's appId, region and key pair, with the
     * credential provider given 86400 seconds (60 × 60 × 24), and returns the cached instance
     * afterwards.
     */
    private CosXmlService getService(){
        if(cosXmlService==null){
            CosXmlServiceConfig config=new CosXmlServiceConfig.Builder()
                    .setAppidAndRegion(ossServer.getAppId(),ossServer.getRegion())
                    .setDebuggable(true)
                    .builder();
            LocalCredentialProvider credentialProvider=new LocalCredentialProvider(ossServer.getAccessKeyId(),
                    ossServer.getAccessKeySecret(),
                    60*60*24);
            cosXmlService=new CosXmlService(appContext.getApplicationContext(),config,credentialProvider);
        }
        return cosXmlService;
    }

    /**
     * Same configuration as getService, but a new service is built on each call and never cached.
     */
    private CosXmlService getNewServer(){
        CosXmlServiceConfig config=new CosXmlServiceConfig.Builder()
                .setAppidAndRegion(ossServer.getAppId(),ossServer.getRegion())
                .setDebuggable(true)
                .builder();
        LocalCredentialProvider credentialProvider=new LocalCredentialProvider(ossServer.getAccessKeyId(),
                ossServer.getAccessKeySecret(),
                60*60*24);
        return new CosXmlService(appContext.getApplicationContext(),config,credentialProvider);
    }

    /**
     * Turns a path into a folder prefix: "/a/b" and "a/b/" both become "a/b/". A null or empty
     * path is returned unchanged, so it lists from the bucket root.
     */
    private String checkServerPath(String path){
        if(TextUtils.isEmpty(path)){
            return path;
        }
        if(path.startsWith("/")){
            path=path.substring(1);
        }
        if(!path.endsWith("/")){
            path+="/";
        }
        return path;
    }

    /**
     * Lists one level under remote + "/" and queues every object that is not a folder placeholder.
     * When the local folder already exists, an object is skipped if a local file has the same name
     * and length; otherwise the folder is created and all objects are queued. The method then
     * recurses into each common prefix, so the queue covers the whole tree.
     */
    private void getDownloadFileList(String local,String remote,Queue<AbsFile> downloadList)
            throws CosXmlClientException,CosXmlServiceException{
        File file=new File(local);
        List<ListBucket.Contents> contentsList;
        List<ListBucket.CommonPrefixes> commonPrefixesList;
        GetBucketRequest getBucketRequest=new GetBucketRequest(bucketName);
        getBucketRequest.setPrefix(remote+'/');
        getBucketRequest.setDelimiter('/');
        GetBucketResult getBucketResult=getService().getBucket(getBucketRequest);
        contentsList=getBucketResult.listBucket.contentsList;

        if(file.exists()){
            //如果本地目录存在
            File files[]=file.listFiles();
            for(int i=0;i<contentsList.size();i++){
                ListBucket.Contents contents=contentsList.get(i);
                //文件名称
                if(contents.key.endsWith("/")){
                    continue;
                }
                // The last path segment is the file name to compare against the local directory.
                String name[]=contents.key.split("/");
                String fileName=name[name.length-1];
                boolean flag=true;
                for(File tempFile:files){
                    if(tempFile.getName().equals(fileName)&&tempFile.length()==contents.size){
                        flag=false;
                        break;
                    }
                }
                if(flag){
                    downloadList.add(new TencentCloudFileAdapter(mServer,new SmartPath(remote,remote,true),contents));
                }
            }
        }else{
            //如果本地目录不存在
            file.mkdir();
            for(int i=0;i<contentsList.size();i++){
                ListBucket.Contents contents=contentsList.get(i);
                if(contents.key.endsWith("/")){
                    continue;
                }
                downloadList.add(new TencentCloudFileAdapter(mServer,new SmartPath(remote,remote,true),contents));
            }
        }
        commonPrefixesList=getBucketResult.listBucket.commonPrefixesList;
        for(int i=0;i<commonPrefixesList.size();i++){
            String path=commonPrefixesList.get(i).prefix;
            // split drops trailing empty strings, so prefix "photos/2020/" splits into "photos"
            // and "2020", and the last element is the subfolder name.
            String folderName[]=path.split("/");
            //本地文件夹
            String localPath=local+"/"+folderName[folderName.length-1];
            if(localPath.endsWith("/")){
                localPath=localPath.substring(1);
            }
            //远程文件夹名称
            String remotePath=remote+"/"+folderName[folderName.length-1];
            //递归调用
            getDownloadFileList(localPath,remotePath,downloadList);
        }
    }

    /**
     * Drains the task queue until it is empty or the task pauses, taking the head without removing
     * it until its download succeeds. Each file gets four attempts, while errorCount is 0 to 3,
     * with three seconds between them. Files that still fail are set aside and appended back to
     * the queue at the end, so the caller sees a non-empty queue.
     */
    private void downFileList(final AbsTask task,String localPath,String remotePath){
        //记录下载失败的列表
        List<AbsFile> errorFileList=new ArrayList<>();
        //下载列表
        while (!task.getSubFileToTransQueue().isEmpty()&&!task.checkPauseFlag()){
            AbsFile absFile=task.getSubFileToTransQueue().element();
            // Zero-size objects are dropped from the queue without a request.
            if(absFile.getFileSize()==0){
                //如果当前的文件大小为0,则不处理
                task.getSubFileToTransQueue().remove(absFile);
                continue;
            }
            int errorCount=0;
            while (true){
                if(task.checkPauseFlag()){
                    //暂停时停止重试
                    break;
                }
                if(errorCount!=0&&errorCount>3){
                    //如果超过三次,则不再尝试下载
                    errorFileList.add(absFile);
                    task.getSubFileToTransQueue().remove(absFile);
                    break;
                }
                String des=absFile.getFullPath().namePath();
                if(des.startsWith("/")){
                    des=des.substring(1);
                }
                Log.e(TAG, "downFileList: "+absFile.getFileName());
                String src=des;
                //文件路径为本地路径
                des=des.replaceFirst(Pattern.quote(remotePath),Matcher.quoteReplacement(localPath));
                des=checkLocalPath(des);
                final long startSize=task.getTotalTransmittedSize();
                GetObjectRequest request=new GetObjectRequest(bucketName,src,des);
                File tempFile=new File(des,getFileName(src));
                // A partial file left by an earlier attempt is continued from its current length.
                if(tempFile.exists()){
                    request.setRange(tempFile.length());
                }
                request.setProgressListener(new CosXmlProgressListener() {
                    @Override
                    public void onProgress(long complete, long target) {
                        // offSet is how much of this file has been credited to the task so far, so
                        // adding complete minus offSet keeps the total at startSize plus complete:
                        // with startSize 500, callbacks 100 then 250 add 100 then 150, giving 600
                        // and then 750.
                        long offSet=task.getTotalTransmittedSize()-startSize;
                        task.addTransmittedSizeBy(complete-offSet);
                    }
                });

                try {
                    Log.e(TAG, "downFileList:fileKey "+src);
                    getService().getObject(request);
                    // The file leaves the queue only after a full download, and its whole size is
                    // then credited to the finished-files counter.
                    task.getSubFileToTransQueue().remove(absFile);
                    task.addFolderTransmittedSizeBy(absFile.getFileSize());
                    break;
                }catch (Exception e){
                    //没有该文件或者断网
                    e.printStackTrace();
                    Log.e(TAG, "downFileList: error "+e.getMessage() );
                    errorCount++;
                    try {
                        Thread.sleep(3000);
                    }catch (InterruptedException exception){
                        exception.printStackTrace();
                    }
                    continue;
                }

            }
        }
        for (int i=0;i<errorFileList.size();i++){
            Log.e(TAG, "downFileList:failedList "+i+"  "+errorFileList.get(i).getFileName());
        }
        task.getSubFileToTransQueue().addAll(errorFileList);
    }

    /**
     * Returns the text before the last slash, the folder part of a path: "a/b/c.jpg" gives "a/b",
     * and a path without a slash comes back unchanged.
     */
    private String checkLocalPath(String path){
        int index=path.lastIndexOf("/");
        if(index==-1){
            return path;
        }else{
            return path.substring(0,index);
        }
    }

    //遍历本地文件夹，返回需要上传的文件列表
    protected Queue<AbsFile> traverseLocalUploadFolder(AbsTask task) throws IOException {
        Queue<File> fileQueues=new ArrayDeque<>();
        //加入根文件
        fileQueues.add(new File(task.getSrcFolder().appendPath(task.getFileName())));
        File file = null;
        //待上传文件
        Queue<AbsFile> uploadFileList = new ArrayDeque<>();
        String desFolder = task.getDesFolder().namePath();
        String srcFolder = task.getSrcFolder().namePath();
        while (!fileQueues.isEmpty()) {
            file = fileQueues.remove();
            if (file.isDirectory()) {
                //如果该文件为目录，则加载该目录下的文件列表，需要加载远程文件的文件名和大小来剔除已经上传完成的文件
                String path = file.getPath().replace(srcFolder, desFolder);//替换路径
                //远程路径的文件列表
                AbsFile[] remoteFileList = list(new SmartPath(path, path, true));//远程的文件列表
                File[] files = file.listFiles(pathname -> pathname.canRead());
                if (remoteFileList != null && remoteFileList.length > 0) {
                    //目的文件夹不为空，需要对比
                    for (int i = 0; i < files.length; i++) {
                        boolean isExits = false;
                        for (int j = 0; j < remoteFileList.length; j++) {
                            if (files[i].getName().equals(remoteFileList[j].getFileName()) && files[i].length() == remoteFileList[j].getFileSize()) {
                                isExits = true;
                                break;
                            }
                        }
                        if (!isExits) {
                            fileQueues.add(files[i]);
                        }
                    }
                } else {
                    //目的文件夹为空
                    fileQueues.addAll(Arrays.asList(files));
                }
            }
            // The root and every queued directory are added as well; uploadFileList later drops
            // directories without uploading them.
            uploadFileList.add(new LocalFileAdapter(file));
        }
        return uploadFileList;
    }


    /**
     * Drains the queue much as downFileList does, with four attempts per file three seconds apart
     * and failed files appended back at the end. The key is the local path with the source root
     * replaced by the destination root and no leading slash: src "/sdcard/docs", des "/backup" and
     * file "/sdcard/docs/x/a.txt" give "backup/x/a.txt".
     */
    private void uploadFileList(final AbsTask task,String src,String des){
        //上传失败的总列表
        List<AbsFile> failedList=new ArrayList<>();

        //文件夹剩余待上传的文件队列
        while (!task.getSubFileToTransQueue().isEmpty()&&!task.checkPauseFlag()){
            AbsFile absFile=task.getSubFileToTransQueue().element();
            int errorCount=0;
            while (true){
                if(task.checkPauseFlag()){
                    //暂停时停止重试
                    break;
                }
                if(errorCount!=0&&errorCount>3){
                    //上传失败超过三次，直接将失败文件放入失败列表中,并从完成队列中删除
                    failedList.add(absFile);
                    task.getSubFileToTransQueue().remove(absFile);
                    break;
                }
                String fileKey=absFile.getFullPath().namePath();
                //本地和远程路径替换
                fileKey=fileKey.replace(src,des);
                if(fileKey.startsWith("/")){
                    fileKey=fileKey.substring(1);
                }

                //目录本身不上传，直接移出队列
                if(absFile.isDirectory()){
                    // A directory is removed without a put. When files remain and the task is not
                    // paused, a nested call goes on with the same queue and its own failure list,
                    // which it appends back when it returns.
                    task.getSubFileToTransQueue().remove(absFile);
                    if(task.getSubFileToTransQueue().isEmpty()){
                        task.setStatus(8);
                    }else if(task.checkPauseFlag()){
                        task.setStatus(7);
                    }else{
                        uploadFileList(task, src, des);
                    }
                    break;
                }

                final long startSize=task.getTotalTransmittedSize();
                PutObjectRequest putObjectRequest=new PutObjectRequest(bucketName,fileKey,
                        ((File)absFile.getOriginFile()).getPath());
                //设置上传进度的监听
                putObjectRequest.setProgressListener(new CosXmlProgressListener() {
                    @Override
                    public void onProgress(long complete, long target) {
                        // Same crediting as in downFileList: the task total stays at startSize
                        // plus the bytes this file has sent.
                        long offSet=task.getTotalTransmittedSize()-startSize;
                        task.addTransmittedSizeBy(complete-offSet);
                    }
                });
                try {
                    getService().putObject(putObjectRequest);
                    task.getSubFileToTransQueue().remove(absFile);
                    task.addFolderTransmittedSizeBy(absFile.getFileSize());
                    break;
                }catch (Exception e){
                    e.printStackTrace();
                    errorCount++;
                    // Progress from the failed attempt is rolled back, so the retry does not count
                    // those bytes twice.
                    task.setTotalTransmittedSize(startSize);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        task.getSubFileToTransQueue().addAll(failedList);
    }

    /**
     * Lists every object under the folder at any depth, with no delimiter, page by page. Objects
     * whose folder part contains the key are removed and recorded as matching folders; the rest
     * are wrapped, filtered and reported at once through the callback. Matching folders are
     * reported after paging ends. An empty key returns an empty array before onSearchEnd is
     * called, and a listing error ends paging with what has been found.
     */
    @Override
    public AbsFile[] search(SmartPath smartPath, String key, AbsFileFilter absFileFilter, BreakPoint breakPoint, SearchCallback searchCallback) {
        if(TextUtils.isEmpty(key)){
            return new AbsFile[0];
        }
        List<AbsFile> result=new LinkedList<>();
        List<TencentSearchFolder> searchFolderList=new LinkedList<>();
        String marker=null;
        String prefix=checkServerPath(smartPath.namePath());
        while(true){
            GetBucketResult getBucketResult=null;
            GetBucketRequest getBucketRequest=new GetBucketRequest(bucketName);
            if(marker!=null){
                getBucketRequest.setMarker(marker);
            }
            getBucketRequest.setPrefix(prefix);
            try {
                getBucketResult=getService().getBucket(getBucketRequest);

            }catch (CosXmlClientException e){
                e.printStackTrace();
            }catch (CosXmlServiceException e){
                e.printStackTrace();
            }

            if(getBucketResult==null){
                break;
            }
            List<ListBucket.Contents> contentsList=getBucketResult.listBucket.contentsList;
            marker=getBucketResult.listBucket.nextMarker;
            //在文件名称中找到关键字的文件列表
            checkSearchFolder(contentsList,key,prefix,searchFolderList);
            for (int i=0;i<contentsList.size();i++){
                ListBucket.Contents contents=contentsList.get(i);
                // Each object gets its parent path as the adapter's folder: "a/b/c.txt" is placed
                // in "a/b".
                String folderPath=getFolderPath(contents.key);
                AbsFile file= new TencentCloudFileAdapter(mServer,new SmartPath(folderPath,folderPath,true),contents);
                if(absFileFilter.accept(file)){
                    result.add(file);
                    Log.e(TAG, "search:name "+file.getFileName());
                    Log.e(TAG, "search:path "+file.getFullPath().namePath());
                    searchCallback.onFindAbsFile(file);
                }
            }
            if(marker!=null){
                continue;
            }
            break;
        }

        //将查询到的文件夹也加入
        for (int i=0;i<searchFolderList.size();i++){
            ListBucket.Contents folder=new ListBucket.Contents();
            // The folder key is its parent path, which already ends in "/", plus its name: parent
            // "docs/" and name "Reports" give "docs/Reports".
            folder.key=searchFolderList.get(i).getPath()+searchFolderList.get(i).getName();
            AbsFile absFile= new TencentCloudFileAdapter(mServer,new SmartPath(searchFolderList.get(i).getPath(),searchFolderList.get(i).getPath(),true),folder);
            if(absFileFilter.accept(absFile)){
                result.add(absFile);
                searchCallback.onFindAbsFile(absFile);
            }
        }
        AbsFile files[]=new AbsFile[result.size()];
        for(int i=0;i<result.size();i++){
            files[i]=result.get(i);
        }
        searchCallback.onSearchEnd();
        return files;
    }

    /**
     * Walks the list backwards so that removing index i does not shift entries not yet visited.
     * The folder part, with the search prefix cut out, is compared with the key ignoring case:
     * prefix "docs/", key "rep" and object "docs/Reports/2021/a.pdf" give "Reports/2021", which
     * matches and is removed.
     */
    private void checkSearchFolder(List<ListBucket.Contents> list,String key,String prefix,List<TencentSearchFolder> folderList){
        for(int i=list.size()-1;i>=0;i--){
            String objectKey=list.get(i).key;
            int index=objectKey.lastIndexOf("/");
            if(index==-1){
                //当前文件不包含文件夹
                continue;
            }
            // Objects at the top level have no folder part and were skipped above, so only nested
            // objects can produce folder matches.
            String folder=objectKey.substring(0,index);
            if(!TextUtils.isEmpty(prefix)){
                //将路径前缀去掉
                folder=folder.replace(prefix,"");
            }
            if(folder.toLowerCase().contains(key.toLowerCase())){
                //包含关键字直接从原列表移除，同时查看是否在包含的文件夹列表中
                addSearchFolder(key,folder,folderList,prefix);
                list.remove(i);
            }
        }
    }

    /**
     * Records each segment of the relative folder that contains the key, along with its full
     * parent path. For "Reports/2021" and key "rep" only segment 0 matches, its parent is the
     * prefix alone ("docs/"), and the record is name "Reports" with path "docs/". A deeper match
     * would get the earlier segments appended, each followed by "/".
     */
    private void addSearchFolder(String key,String folder,List<TencentSearchFolder> folderList,String prefix){
        String files[]=folder.split("/");
        //找到包含关键字的文件的路径
        for (int i=0;i<files.length;i++){
            if(files[i].toLowerCase().contains(key.toLowerCase())){
                //找到包含关键字的路径
                StringBuilder sourcePath=new StringBuilder();
                //将文件夹的路径转换为全路径,在原路径添加上前缀
                for(int j=0;j<i;j++){
                    sourcePath.append(files[j]);
                    sourcePath.append("/");
                }
                //将包含关键字的路径的前缀添加
                sourcePath.insert(0,prefix);
                //添加包含关键字的文件夹
                TencentSearchFolder searchFolder=new TencentSearchFolder(files[i],sourcePath.toString());
                boolean flag=true;
                // Duplicates are detected with TencentSearchFolder.equals, since many objects
                // share the same matching folders.
                for(TencentSearchFolder tempFolder:folderList){
                    if(tempFolder.equals(searchFolder)){
                        //已经添加过了
                        flag=false;
                        break;
                    }
                }
                if(flag){
                    folderList.add(searchFolder);
                }
            }
        }
    }

    /**
     * Returns the last segment of a key; split drops trailing empty strings, so "a/b/" gives "b".
     */
    private String getFileName(String filePath){
        String folderName[]=filePath.split("/");
        return folderName[folderName.length-1];
    }

    /**
     * Returns every segment but the last, joined by "/", after dropping one leading slash:
     * "/a/b/c.txt" gives "a/b", and a single segment gives "". A null or empty input is returned
     * unchanged.
     */
    private String getFolderPath(String filePath){
        if(TextUtils.isEmpty(filePath)){
            return filePath;
        }
        if(filePath.startsWith("/")){
            filePath=filePath.substring(1);
        }
        //获取文件所在文件路径
        StringBuilder path;
        String folderName[]=filePath.split("/");
        if(folderName.length<=1){
            return "";
        }else{
            path=new StringBuilder(folderName[0]);
            for(int i=1;i<folderName.length-1;i++){
                path.append("/");
                path.append(folderName[i]);
            }
        }
        return path.toString();
    }


    @Override
    public Object prepareForReceiving() {
        return super.prepareForReceiving();
    }

    @Override
    public Object prepareForTransmitting() {
        return super.prepareForTransmitting();
    }

    /**
     * Opens a ranged GET by hand rather than through the SDK, signing the path with the current
     * time and sending Range "bytes=N-" from the skip offset (skip 1024 gives "bytes=1024-"). The
     * path is placed right after the host, so it must begin with a slash. A network error or a
     * non-2xx reply gives null; on success the reader holds the open body stream.
     */
    @Override
    public BytesReader openFileInputStream(SmartPath path, long skipByte, Object gotcha) {
        TencentBytesReader reader = new TencentBytesReader();
        reader.skippedBytes = skipByte;

        String downUrl = "https://"+ossServer.getBucketName()+".cos."+ossServer.getRegion()+".myqcloud.com"+path.namePath();
        Log.e(TAG, "onItemClick:TENCENT_CLOUD   "+downUrl);
        Date date=new Date();
        // The Date header uses an English-locale GMT date, so day and month names do not depend on
        // the device language.
        SimpleDateFormat df=new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dataStr = df.format(date);

        Log.e(TAG, "openFileInputStream: "+path.namePath());
        String sign=getSign(path.namePath(),ossServer.getAccessKeyId(),ossServer.getAccessKeySecret(),date.getTime());
        Request.Builder builder=new Request.Builder().url(downUrl);
        builder.addHeader("Authorization",sign);
        builder.addHeader("Date",dataStr);
        builder.addHeader("Range",String.format("bytes=%d-",skipByte));
        Response response = null;
        try {
            response=getOkHttpClient().newCall(builder.build()).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(response==null){
            return null;
        }
        if(!response.isSuccessful()){
            return null;
        }else{
            reader.inputStream=response.body().byteStream();
            return reader;
        }
    }

    /**
     * Returns a writer bound to the shared service, with a multipart upload started at once for
     * the given key and length. The key is the path's namePath unchanged.
     */
    @Override
    public BytesWriter openFileOutputStream(SmartPath path, long fileLength, boolean append, Object gotcha) {
        String objectKey = path.namePath();
        TencentBytesWriter writer = new TencentBytesWriter();
        writer.client = getService();
        writer.bucketName=bucketName;
        writer.objectKey=objectKey;
        writer.fileSize=fileLength;
        TencentP2PUploadUtil.CosUploadData data=new TencentP2PUploadUtil.CosUploadData();
        data.key=writer.objectKey;
        Log.e(TAG, "openFileOutputStream: "+objectKey);
        data.bucket=bucketName;
        data.fileSize=fileLength;
        writer.initUpload(data);
        return writer;
    }

    /**
     * Fills the caller's header map with a signed Date, Authorization and the object URL under
     * "uri" so another component can fetch the object itself; it always returns 0.
     */
    @Override
    public int initVideoMessage(Map<String, String> header, AbsFile absFile) {
        String downUrl = "https://"+ossServer.getBucketName()+".cos."+ossServer.getRegion()+".myqcloud.com"+absFile.getFullPath().namePath();
        Log.e(TAG, "onItemClick:TENCENT_CLOUD   "+downUrl);
        Date date=new Date();
        SimpleDateFormat df=new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dataStr = df.format(date);

        String sign=getSign(absFile,ossServer.getAccessKeyId(),ossServer.getAccessKeySecret(),date.getTime());

        header.put("Date",dataStr);
        header.put("Authorization",sign);
        header.put("uri",downUrl);
        return 0;
    }



    /**
     * The new key is a sibling of the old one: hierarchy a, b, old.mp4 gives source "a/b/old.mp4"
     * and destination "a/b/new.mp4". The copy runs before the delete, and any failure is rethrown
     * as an IOException without its cause.
     */
    @Override
    public int replaceFileWithNewName(SmartPath path, String newName) throws IOException {
        SmartPath newPath = path.copy();
        newPath.removeLast();
        newPath.appendSelf(newName,newName,false);
        String srcObjectKey=combineObjectKey(path,false);
        String desObjectKey=combineObjectKey(newPath,false);
        Log.e(TAG, "replaceFileWithNewName:srcObjectKey "+srcObjectKey);
        Log.e(TAG, "replaceFileWithNewName:desObjectKey "+desObjectKey);

        CopyObjectRequest.CopySourceStruct sourceStruct=new CopyObjectRequest.CopySourceStruct(ossServer.getAppId(),
                bucketName,ossServer.getRegion(),srcObjectKey);
        CopyObjectRequest copyObjectRequest=new CopyObjectRequest(bucketName,desObjectKey,sourceStruct);
        try {
            getService().copyObject(copyObjectRequest);
            getService().deleteObject(new DeleteObjectRequest(bucketName,srcObjectKey));
            return 1;
        }catch (Exception e){
            throw new IOException();
        }
    }

    /**
     * Same copy-then-delete rename as replaceFileWithNewName, with the same key building.
     */
    @Override
    public int replaceFileWithNewNameAtTaskEnd(SmartPath path, String newName) throws IOException {
        SmartPath newPath = path.copy();
        newPath.removeLast();
        newPath.appendSelf(newName,newName,false);
        String srcObjectKey=combineObjectKey(path,false);
        String desObjectKey=combineObjectKey(newPath,false);
        Log.e(TAG, "replaceFileWithNewName:srcObjectKey "+srcObjectKey);
        Log.e(TAG, "replaceFileWithNewName:desObjectKey "+desObjectKey);

        CopyObjectRequest.CopySourceStruct sourceStruct=new CopyObjectRequest.CopySourceStruct(ossServer.getAppId(),
                bucketName,ossServer.getRegion(),srcObjectKey);
        CopyObjectRequest copyObjectRequest=new CopyObjectRequest(bucketName,desObjectKey,sourceStruct);
        try {
            getService().copyObject(copyObjectRequest);
            getService().deleteObject(new DeleteObjectRequest(bucketName,srcObjectKey));
            return 1;
        }catch (Exception e){
            throw new IOException();
        }
    }


    /**
     * Joins the name hierarchy with File.separator, adding one more at the end for folders; an
     * empty hierarchy gives an empty key, or just the separator for a folder.
     */
    private String combineObjectKey(SmartPath path,boolean isFolder){
        List<String> namePathList=path.getNameHierarchy();
        StringBuilder key=new StringBuilder();
        for (int i=0;i<namePathList.size();i++){
            key.append(namePathList.get(i));
            if(i!=namePathList.size()-1)
                key.append(File.separator);
        }
        if(isFolder){
            key.append(File.separator);
        }
        return key.toString();
    }

    /**
     * This protocol has no anonymous, logout, account-switch or password login support, and these
     * methods return 0 without any request.
     */
    @Override
    public int loginAnonymous() throws IOException {
        return 0;
    }

    @Override
    public int logout() throws IOException {
        return 0;
    }

    @Override
    public int switchAccount(AccountInfo accountInfo) throws IOException {
        return 0;
    }

    @Override
    public int login(String password) throws IOException {
        return 0;
    }

    @Override
    public int getType() {
        return 3200;
    }

    @Override
    public String getTypeString() {
        return "Tencent Cloud";
    }

    /**
     * Lists the folder prefix with no delimiter, so nested objects are included, and deletes the
     * listed objects from last to first. The first failure stops the loop with 0 and leaves the
     * rest in place. Only the first listing page is read.
     */
    private int deleteFolder(AbsFile folder){
        String folderKey=folder.getFullPath().namePath();
        if(folderKey.startsWith("/")){
            folderKey=folderKey.substring(1);
        }
        try {
            //先获取文件夹下的所有文件
            GetBucketRequest getBucketRequest=new GetBucketRequest(bucketName);
            getBucketRequest.setPrefix(checkServerPath(folderKey));
            GetBucketResult getBucketResult=getService().getBucket(getBucketRequest);
            List<ListBucket.Contents> list=getBucketResult.listBucket.contentsList;
            //从后往前删除，删除文件夹的文件即可，文件夹中可能存在空文件夹(这里没有处理空文件夹)
            for (int i=list.size()-1;i>=0;i--){
                getService().deleteObject(new DeleteObjectRequest(bucketName,list.get(i).key));
            }
            return 1;
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Gathers every object under the source prefix across all pages, copies each to the same key
     * under the destination prefix, and only then deletes the sources. A copy failure returns 0
     * before any delete, so the source folder stays whole. Example: "a/old/x/1.txt" becomes
     * "a/new/x/1.txt".
     */
    private int renameFolder(String sourceFolder,String desFolder){
        // Both prefixes need a trailing slash so that "a/old" cannot also match keys such as
        // "a/older/…".
        if(!sourceFolder.endsWith("/")){
            sourceFolder+="/";
        }
        if(!desFolder.endsWith("/")){
            desFolder+="/";
        }
        GetBucketResult getBucketResult=null;
        //复制原文件夹下所有内容到新文件夹
        try {
            GetBucketRequest getBucketRequest=new GetBucketRequest(bucketName);
            getBucketRequest.setPrefix(sourceFolder);
            getBucketResult=getService().getBucket(getBucketRequest);
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }

        if(getBucketResult==null){
            return 0;
        }
        // The first page is copied into a new list so later pages can be appended without changing
        // the SDK result.
        List<ListBucket.Contents> list=new ArrayList<>(getBucketResult.listBucket.contentsList);
        try {
            while (getBucketResult.listBucket.isTruncated){
                GetBucketRequest getBucketRequest=new GetBucketRequest(bucketName);
                getBucketRequest.setPrefix(sourceFolder);
                getBucketRequest.setMarker(getBucketResult.listBucket.nextMarker);
                getBucketResult=getService().getBucket(getBucketRequest);
                list.addAll(getBucketResult.listBucket.contentsList);
            }
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
        for (int i=0;i<list.size();i++){
            ListBucket.Contents tempResult=list.get(i);
            // String.replace swaps every occurrence of the source prefix in the key, not only the
            // leading one.
            String newKey=tempResult.key.replace(sourceFolder,desFolder);
            try {
                CopyObjectRequest.CopySourceStruct sourceStruct=new CopyObjectRequest.CopySourceStruct(ossServer.getAppId(),
                        bucketName,ossServer.getRegion(),tempResult.key);
                CopyObjectRequest copyObjectRequest=new CopyObjectRequest(bucketName,newKey,sourceStruct);
                getService().copyObject(copyObjectRequest);
            }catch (Exception e){
                e.printStackTrace();
                return 0;
            }

        }
        //删除源文件夹
        try {
            for(int i=list.size()-1;i>=0;i--){
               getService().deleteObject(new DeleteObjectRequest(bucketName,list.get(i).key));
            }
            return 1;
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Copies the objects of the first listing page under the source prefix to the same relative
     * keys under the destination prefix, keeping the sources. The first failed copy returns 0 and
     * leaves the copies made so far.
     */
    private int copyFolder(String sourceFolder,String desFolder){
        if(!sourceFolder.endsWith("/")){
            sourceFolder+="/";
        }
        if(!desFolder.endsWith("/")){
            desFolder+="/";
        }
        GetBucketResult getBucketResult=null;
        //复制原文件夹下所有内容到新文件夹
        try {
            GetBucketRequest getBucketRequest=new GetBucketRequest(bucketName);
            getBucketRequest.setPrefix(sourceFolder);
            getBucketResult=getService().getBucket(getBucketRequest);
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }

        if(getBucketResult==null){
            return 0;
        }
        List<ListBucket.Contents> list=getBucketResult.listBucket.contentsList;
        for (int i=0;i<list.size();i++){
            ListBucket.Contents tempResult=list.get(i);
            String newKey=tempResult.key.replace(sourceFolder,desFolder);
            try {
                CopyObjectRequest.CopySourceStruct sourceStruct=new CopyObjectRequest.CopySourceStruct(ossServer.getAppId(),
                        bucketName,ossServer.getRegion(),tempResult.key);
                CopyObjectRequest copyObjectRequest=new CopyObjectRequest(bucketName,newKey,sourceStruct);
                getService().copyObject(copyObjectRequest);
            }catch (Exception e){
                e.printStackTrace();
                return 0;
            }

        }
        return 1;
    }

    /**
     * Puts the local file, source folder plus name, at the destination key in one request;
     * progress overwrites the task total with the bytes sent so far, and either SDK exception
     * gives 106.
     */
    private int singleUpload(final AbsTask task){
        String srcObjectKey=task.getSrcFolder().namePath()+"/"+task.getFileName();
        String desObjectKey=task.getDesFolder().namePath()+"/"+task.getFileName();
        String fileKey;

        fileKey=desObjectKey;
        if(fileKey.startsWith("/")){
            fileKey=fileKey.substring(1);
        }
        PutObjectRequest putObjectRequest=new PutObjectRequest(bucketName,fileKey,srcObjectKey);
        putObjectRequest.setProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long current, long target) {
                //目前上传进度
                task.setTotalTransmittedSize(current);
            }
        });
        try {
            task.startDataTransfer();
            getService().putObject(putObjectRequest);
            return 8;
        }catch (CosXmlClientException e){
            e.printStackTrace();
            return 106;
        }catch (CosXmlServiceException e){
            e.printStackTrace();
            return 106;
        }
    }

    /**
     * Hands the transfer to CosUploadUtil with the task's session id as uploadId and maps its
     * callbacks onto the task status. The one-element array lets the anonymous callback record
     * failure for the checks after upload() returns. Pause wins over failure, and otherwise 8 is
     * returned.
     */
    private int multiUpload(AbsTask task){
        String srcObjectKey=task.getSrcFolder().namePath()+"/"+task.getFileName();
        String desObjectKey=task.getDesFolder().namePath()+"/"+task.getFileName();
        String fileKey;

        fileKey=desObjectKey;
        if(fileKey.startsWith("/")){
            fileKey=fileKey.substring(1);
        }
        CosUploadUtil.CosUploadData data= new CosUploadUtil.CosUploadData();
        data.bucket=bucketName;
        data.key=fileKey;
        data.srcPath=srcObjectKey;
        data.uploadId= task.getSessionId();
        final CosUploadUtil cosUploadUtil=new CosUploadUtil(getService(),data);
        final boolean[] failed={false};
        cosUploadUtil.setCallBack(new CosUploadUtil.CosUploadCallBack() {
            @Override
            public void onStart(String uploadID, long fileSize) {
                task.setTotalTransmittedSize(fileSize);
                task.startDataTransfer();
            }

            @Override
            public void onFailure() {
                failed[0]=true;
                task.setStatus(106);
            }

            @Override
            public void onSuccess() {
                task.setStatus(8);
            }

            @Override
            public void progressChange(long offset) {
                // Progress arrives as increments here, so it is added rather than set; a pause
                // request is passed on by pausing the upload utility.
                task.addTransmittedSizeBy(offset);
                if(task.checkPauseFlag()){
                    cosUploadUtil.pause();
                }
            }

            @Override
            public void onPause() {
                task.setStatus(7);
            }
        });
        cosUploadUtil.upload();

        if(task.checkPauseFlag()){
            return  7;
        }
        if(failed[0]){
            return 106;
        }
        return 8;
    }

    /**
     * Lists the folder prefix with no delimiter, so objects at every depth are queued flat with
     * the folder's parent as their folder. Only the first page is read, and an SDK error returns
     * whatever was queued before it, usually nothing.
     */
    @Override
    public Queue<AbsFile> traverseSubFiles(AbsFile folder) {
        String path=folder.getFullPath().namePath();
        List<ListBucket.Contents> resultList;
        if(path.startsWith("/")){
            path=path.substring(1);
        }
        Queue<AbsFile> queue=new ArrayDeque<>();
        GetBucketRequest getBucketRequest=new GetBucketRequest(bucketName);
        getBucketRequest.setPrefix(path+"/");
        GetBucketResult getBucketResult;
        try {
            getBucketResult=getService().getBucket(getBucketRequest);
            resultList=getBucketResult.listBucket.contentsList;
            //创建文件夹列表
            for (int i=0;i<resultList.size();i++){
                queue.add(new TencentCloudFileAdapter(mServer,folder.getFolder(),resultList.get(i)));
            }
        }catch (CosXmlClientException e){
            e.printStackTrace();
        }catch (CosXmlServiceException e){
            e.printStackTrace();
        }
        return queue;
    }

    /**
     * Builds the same one-level listing as list, but a later page is requested only when a page
     * holds exactly 1000 entries, and then the page's marker field is sent. An SDK error repeats
     * the request with the current marker instead of throwing.
     */
    private AbsFile[] getFileList(SmartPath path){
        List<AbsFile> list=new LinkedList<>();
        String marker=null;
        do {
            GetBucketResult getBucketResult=null;
            String prefix=checkServerPath(path.namePath());
            try {
                GetBucketRequest getBucketRequest=new GetBucketRequest(bucketName);
                if(marker!=null){
                    getBucketRequest.setMarker(marker);
                }
                getBucketRequest.setPrefix(prefix);
                getBucketRequest.setDelimiter('/');
                getBucketResult=getService().getBucket(getBucketRequest);
                List<ListBucket.Contents> list1=getBucketResult.listBucket.contentsList;
                if(list1.size()==1000){
                    //截断了
                    marker=getBucketResult.listBucket.marker;
                }else{
                    marker=null;
                }
                List<ListBucket.CommonPrefixes> commonPrefixesList=getBucketResult.listBucket.commonPrefixesList;
                List<ListBucket.Contents> contentsList=getBucketResult.listBucket.contentsList;
                for (int i=0;i<commonPrefixesList.size();i++){
                    ListBucket.Contents folder=new ListBucket.Contents();
                    folder.key=commonPrefixesList.get(i).prefix;
                    list.add(new TencentCloudFileAdapter(mServer,path,folder));
                }
                for (int i=0;i<contentsList.size();i++){
                    if(!contentsList.get(i).key.equals(prefix)){
                        list.add(new TencentCloudFileAdapter(mServer,path,contentsList.get(i)));
                    }
                }
            }catch (CosXmlClientException e){
                e.printStackTrace();
                continue;
            }catch (CosXmlServiceException e){
                e.printStackTrace();
                continue;
            }
            if(marker!=null){
                continue;
            }
            AbsFile[] files=new AbsFile[list.size()];
            for (int i=0;i<list.size();i++){
                files[i]=list.get(i);
            }
            return  files;
        }
        while (true);
    }
}
