/*
 * Stores a folder tree in a single OSS bucket. Each path is flattened into an object key by
 * joining its name elements with the separator, and a folder is a zero-length object whose key
 * ends in the separator. Listing, deleting, copying and transfer methods call createOssClient
 * first; it builds one shared client from the key pair, bucket and region that the constructor
 * copied from the server, and every request is signed through the custom credential provider.
 * Rename, move and copy run as server-side copies followed by deletes, and each change is
 * confirmed by a follow-up existence query. Uploads send 32 KiB append requests at the object's
 * current length, while downloads use ranged GETs that resume from the local file length. Folder
 * transfers work through the task's queue, retrying a failing file after a 3-second pause and
 * setting it aside after four failed attempts.
 */
package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.AliyunAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.reader.AliyunBytesReader;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.OSSServer;
import cn.fentelin.unetworking.transport.model.writer.AliyunBytesWriter;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.OSSUtils;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.CopyObjectRequest;
import com.alibaba.sdk.android.oss.model.CopyObjectResult;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.ListBucketsRequest;
import com.alibaba.sdk.android.oss.model.ListBucketsResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.Range;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AliyunProtocol extends IProtocol {

    /**
     * Read by the signer each time a request is signed, not only when the client is built.
     */
    private String accessKeyId;
    private String accessKeySecret;
    /**
     * Bucket for every request here except getTempUrl, which takes the bucket name from the server
     * it is passed.
     */
    private String bucketName;
    /**
     * The server's region string, passed to the client as its endpoint by createOssClient.
     */
    private String endPoint;
    /**
     * Null until createOssClient runs, then reused. openFileInputStream and the start of
     * openFileOutputStream use it without creating it, so a method that calls createOssClient,
     * such as prepareForTransmitting or prepareForReceiving, must run first.
     */
    private OSS ossClient;
    private static String TAG = "AliyunProtocol";
    /**
     * 32768 bytes: the payload of each append request and the read buffer for downloads. A
     * 100000-byte file uploads as three 32768-byte appends followed by one of 1696 bytes.
     */
    private static final int ALIYUN_BUFFER_SIZE = 1024 * 32;
    /**
     * Maps fixed label strings to regional OSS endpoint host names under aliyuncs.com.
     */
    private static HashMap<String, String> END_POINT_MAP = new HashMap<String, String>() {
        {
            put("\u534e\u4e1c 1", "oss-cn-hangzhou.aliyuncs.com");
            put("\u534e\u4e1c 2", "oss-cn-shanghai.aliyuncs.com");
            put("\u534e\u5317 1", "oss-cn-qingdao.aliyuncs.com");
            put("\u534e\u5317 2", "oss-cn-beijing.aliyuncs.com");
            put("\u534e\u5317 3", "oss-cn-zhangjiakou.aliyuncs.com");
            put("\u534e\u5317 5", "oss-cn-huhehaote.aliyuncs.com");
            put("\u534e\u5357 1", "oss-cn-shenzhen.aliyuncs.com");
            put("\u9999\u6e2f", "oss-cn-hongkong.aliyuncs.com");
            put("\u7f8e\u56fd\u897f\u90e8 1 (\u7845\u8c37)", "oss-us-west-1.aliyuncs.com");
            put("\u7f8e\u56fd\u4e1c\u90e8 1 (\u5f17\u5409\u5c3c\u4e9a)", "oss-us-east-1.aliyuncs.com");
            put("\u4e9a\u592a\u4e1c\u5357 1 (\u65b0\u52a0\u5761)", "oss-ap-southeast-1.aliyuncs.com");
            put("\u4e9a\u592a\u4e1c\u5357 2 (\u6089\u5c3c)", "oss-ap-southeast-2.aliyuncs.com");
            put("\u4e9a\u592a\u4e1c\u5357 3 (\u5409\u9686\u5761)", "oss-ap-southeast-3.aliyuncs.com");
            put("\u4e9a\u592a\u4e1c\u5357 5 (\u96c5\u52a0\u8fbe)", "oss-ap-southeast-5.aliyuncs.com");
            put("\u4e9a\u592a\u4e1c\u5317 1 (\u65e5\u672c)", "oss-ap-northeast-1.aliyuncs.com");
            put("\u4e9a\u592a\u5357\u90e8 1 (\u5b5f\u4e70)", "oss-ap-south-1.aliyuncs.com");
            put("\u6b27\u6d32\u4e2d\u90e8 1 (\u6cd5\u5170\u514b\u798f)", "oss-eu-central-1.aliyuncs.com");
            put("\u4e2d\u4e1c\u4e1c\u90e8 1 (\u8fea\u62dc)", "oss-me-east-1.aliyuncs.com");
        }
    };

    /**
     * Field initialisers run before the constructor body, but signContent reads accessKeyId and
     * accessKeySecret only when a request is signed, so it sees the values the constructor
     * assigns.
     */
    private OSSCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
        @Override
        public String signContent(String content) {
            // OSSUtils.sign derives the request signature from the content string the SDK passes
            // in, using the key id and secret.
            String str = OSSUtils.sign(accessKeyId, accessKeySecret, content);
            return str;
        }
    };

    /**
     * Casts the server to OSSServer, so any other server type throws ClassCastException. No
     * network work happens here; the client is built later by createOssClient.
     */
    public AliyunProtocol(Context context, AbsRemoteServer server) {
        super(context, server);
        OSSServer oss = ((OSSServer) server);
        accessKeyId = oss.getAccessKeyId();
        accessKeySecret = oss.getAccessKeySecret();
        bucketName = oss.getBucketName();
        endPoint = oss.getRegion();
    }

    /**
     * Builds the client only once. Changes to endPoint or the credentials made after that point do
     * not reach the existing client.
     */
    private void createOssClient() {
        if (null == ossClient) {
            ClientConfiguration conf = new ClientConfiguration();
            // Both the socket and connection timeouts are 200000 ms, which is 200 seconds.
            conf.setSocketTimeout(200000);
            conf.setConnectionTimeout(200000);

            ossClient = new OSSClient(appContext, endPoint, credentialProvider, conf);
        }
    }

    @Override
    public int getType() {
        return 3400;
    }

    @Override
    public String getTypeString() {
        return "ALIYUN";
    }

    @Override
    public SmartPath getRootDir() {
        // The root is a new empty SmartPath. If its name hierarchy is empty, combinePrefix gives
        // "", and a listing of it covers the top level of the bucket.
        return new SmartPath();
    }

    /**
     * Checks the credentials by listing buckets with a client that lives only inside this method;
     * the shared ossClient field is not touched. Returns 1 when the listing succeeds and 0 when
     * the SDK throws a client or service exception.
     */
    @Override
    public int login() throws IOException {
        // This local variable shadows the field and is built with a null configuration, so it does
        // not use the timeouts from createOssClient.
        OSSClient ossClient = new OSSClient(appContext, credentialProvider, null);
        try {
            // 创建请求。默认获取账户下的所有Bucket。
            ListBucketsRequest listBucketsRequest = new ListBucketsRequest("");

            // 同步获取返回结果。
            ListBucketsResult listBucketsResult = ossClient.listBuckets(listBucketsRequest);
            // Only the number of buckets is logged; the result is not kept.
            Log.i(TAG, String.valueOf(listBucketsResult.getBuckets().size()));
            return 1;
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            // 服务异常。
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * The passcode, anonymous, logout and account-switch variants all return 0 and send no
     * request.
     */
    @Override
    public int login(String passcode) throws IOException {
        return 0;
    }

    @Override
    public int loginAnonymous() throws IOException {
        return 0;
    }

    @Override
    public int logout() throws IOException {
        return 0;
    }

    @Override
    public int switchAccount(AccountInfo ac) throws IOException {
        return 0;
    }

    /**
     * Both exception branches fall through and return false, so a network or service error looks
     * the same to callers as a missing object. For example, a pre-check that refuses to overwrite
     * lets the operation go ahead when the check itself fails.
     */
    private boolean doesFileExists(String objectKey) {
        createOssClient();
        // 判断Object是否存在。
        boolean exists = false;
        try {
            exists = ossClient.doesObjectExist(bucketName, objectKey);
            return exists;
        } catch (ClientException ce) {
            // 如果是客户端错误，例如网络错误，会在这里抛出。
        } catch (ServiceException oe) {
        }

        return exists;
    }

    @Override
    public boolean isSupportRename(boolean isDirectory) {
        if (isDirectory) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int renameTo(AbsFile obj, String newName) throws IOException {
        if (obj.isDirectory()) {
            return 0;
        }

        CopyObjectResult result;
        createOssClient();
        // obj is known not to be a directory here, so the key has no trailing separator, e.g.
        // "docs/a.txt".
        String srcObject = combineObjectKey(obj.getFullPath(), obj.isDirectory());
        SmartPath folder = obj.getFolder();
        // Builds the sibling path; newName serves as both the name and the id, so renaming
        // "docs/a.txt" to "b.txt" targets "docs/b.txt".
        SmartPath newPath = folder.appendBy(newName, newName, false);
        String desObject = combineObjectKey(newPath, false);

        // Refuses to overwrite an existing object.
        if (doesFileExists(desObject)) {
            return 0;
        }

        CopyObjectRequest copyObjectRequest = new CopyObjectRequest(bucketName, srcObject, bucketName, desObject);
        try {
            result = ossClient.copyObject(copyObjectRequest);
            // Any status code below 300, that is a 2xx response, counts as a successful copy.
            boolean success = result.getStatusCode() < 300;
            if (success) {
                // The return value of delete is not checked; the result depends only on whether
                // the destination exists afterwards.
                delete(obj);
                if (doesFileExists(desObject)) {
                    return 1;
                } else return 0;
            }
            return 0;
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public int replaceFileWithNewName(SmartPath originPath, String newName) throws IOException {
        CopyObjectResult result;
        createOssClient();
        SmartPath newPath = originPath.copy();
        // Drops the last path element and appends newName, so "docs/tmp.part" with newName "a.txt"
        // becomes "docs/a.txt".
        newPath.removeLast();
        newPath.appendSelf(newName, newName, false);
        String srcObject = combineObjectKey(originPath, false);
        String desObject = combineObjectKey(newPath, false);

        // Removes the target first. Errors here, for example a target that is not there, are
        // printed and ignored so the copy still runs.
        try {
            DeleteObjectRequest deleteObjectRequest =
                    new DeleteObjectRequest(bucketName, desObject);
            ossClient.deleteObject(deleteObjectRequest);
        } catch (com.alibaba.sdk.android.oss.ClientException e) {
            e.printStackTrace();
        } catch (com.alibaba.sdk.android.oss.ServiceException e) {
            e.printStackTrace();
        }

        CopyObjectRequest copyObjectRequest = new CopyObjectRequest(bucketName, srcObject, bucketName, desObject);
        try {
            result = ossClient.copyObject(copyObjectRequest);
            boolean success = result.getStatusCode() < 300;
            // Once the copy succeeds the method returns 1 even if deleting the source fails,
            // because that failure is only printed.
            if (success) {
                try {
                    DeleteObjectRequest deleteObjectRequest =
                            new DeleteObjectRequest(bucketName, srcObject);
                    ossClient.deleteObject(deleteObjectRequest);
                } catch (com.alibaba.sdk.android.oss.ClientException e) {
                    e.printStackTrace();
                } catch (com.alibaba.sdk.android.oss.ServiceException e) {
                    e.printStackTrace();
                }
                return 1;
            }
            return 0;
        } catch (ClientException e) {
            throw new IOException(e);
        } catch (ServiceException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int replaceFileWithNewNameAtTaskEnd(SmartPath originPath, String newName) throws IOException {
        CopyObjectResult result;
        createOssClient();
        SmartPath newPath = originPath.copy();
        newPath.removeLast();
        newPath.appendSelf(newName, newName, false);
        String srcObject = combineObjectKey(originPath, false);
        String desObject = combineObjectKey(newPath, false);

        try {
            DeleteObjectRequest deleteObjectRequest =
                    new DeleteObjectRequest(bucketName, desObject);
            ossClient.deleteObject(deleteObjectRequest);
        } catch (com.alibaba.sdk.android.oss.ClientException e) {
            e.printStackTrace();
        } catch (com.alibaba.sdk.android.oss.ServiceException e) {
            e.printStackTrace();
        }

        CopyObjectRequest copyObjectRequest = new CopyObjectRequest(bucketName, srcObject, bucketName, desObject);
        try {
            result = ossClient.copyObject(copyObjectRequest);
            boolean success = result.getStatusCode() < 300;
            if (success) {
                try {
                    DeleteObjectRequest deleteObjectRequest =
                            new DeleteObjectRequest(bucketName, srcObject);
                    ossClient.deleteObject(deleteObjectRequest);
                } catch (ClientException e) {
                    e.printStackTrace();
                } catch (ServiceException e) {
                    e.printStackTrace();
                }
                return 1;
            }
            return 0;
        } catch (ClientException e) {
            throw new IOException(e);
        } catch (ServiceException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int delete(AbsFile file) throws IOException {
        createOssClient();
        if (file.isDirectory()) {
            return deleteFolder(file) ? 1 : 0;
        } else {
            return deleteSingleFile(file) ? 1 : 0;
        }
    }

    /**
     * Deletes depth-first through delete, which dispatches back here for sub-folders. The first
     * child that fails stops the walk with false, and children already removed stay removed.
     */
    private boolean deleteFolder(AbsFile file) throws IOException {
        if (!file.isDirectory()) {
            return deleteSingleFile(file);
        }

        // Passing false skips the per-folder HEAD request that the public list makes to read
        // modify times.
        AbsFile[] innerFiles = list(file.getFullPath(), false);
        for (int i = 0; i < innerFiles.length; i++) {
            int err = delete(innerFiles[i]);
            if (err == 0) {
                return false;
            }
        }

        // The folder's own placeholder key, which ends in the separator, is removed only after all
        // its children are gone.
        return deleteSingleFile(file);
    }

    /**
     * Deletes one key, with a trailing separator for directory entries, and reports success only
     * if a follow-up existence check no longer finds it.
     */
    private boolean deleteSingleFile(AbsFile file) throws IOException {
        try {
            String objectKey = combineObjectKey(file.getFullPath(), file.isDirectory());
            DeleteObjectRequest deleteObjectRequest =
                    new DeleteObjectRequest(bucketName, objectKey);
            DeleteObjectResult result = ossClient.deleteObject(deleteObjectRequest);
            boolean success = result.getStatusCode() < 300;
            if (success) {
                // doesFileExists returns false on any error, so a failed check after a successful
                // delete also counts as deleted.
                boolean isStillExists = doesFileExists(objectKey);
                return !isStillExists;
            }

            return false;
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same delete-then-verify steps as deleteSingleFile but taking a raw key. Used by the upload
     * paths and openFileOutputStream to clear an object before a fresh upload, and it does not
     * create the client itself.
     */
    private boolean deleteObject(String objectKey) {
        try {
            DeleteObjectRequest deleteObjectRequest =
                    new DeleteObjectRequest(bucketName, objectKey);
            DeleteObjectResult result = ossClient.deleteObject(deleteObjectRequest);
            boolean success = result.getStatusCode() < 300;
            if (success) {
                if (doesFileExists(objectKey)) {
                    return false;
                } else return true;
            }

            return false;
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public int moveTo(AbsFile src, SmartPath des) throws IOException {
        int result = copyTo(src, des);
        if (result == 1) {
            delete(src);
            return 1;
        }

        return 0;
    }

    @Override
    public int copyTo(AbsFile srcFile, SmartPath destFolder) throws IOException {
        createOssClient();
        if (srcFile.isDirectory()) {
            return copyFolder(srcFile, destFolder) ? 1 : 0;
        } else {
            return copyFile(srcFile, destFolder) ? 1 : 0;
        }
    }

    /**
     * Copies a folder into desFolder: it creates a folder of the same name there, then copies each
     * child into it through copyTo, which recurses for sub-folders. Copying folder "pics" into
     * [backup] checks for "backup/pics/", creates it, then copies the children under backup/pics.
     */
    private boolean copyFolder(AbsFile originFolder, SmartPath desFolder) throws IOException {
        if (!originFolder.isDirectory()) return false;
        SmartPath desPath = desFolder.appendBy(originFolder.getFileName(), originFolder.getFileId(),
                false);
        String desKey = combineObjectKey(desPath, originFolder.isDirectory());
        boolean exist = doesFileExists(desKey);
        boolean create = false;
        // An existing destination folder makes the whole copy fail rather than merging into it.
        if (exist) {
            return false;
        } else {
            // createFolder builds the key from the folder name, and it also returns null if the
            // key appeared in the meantime.
            Pair<String, String> createdFolder = createFolder(desFolder, originFolder.getFileName());
            create = createdFolder != null;
            if (!create) return false;
        }

        if (create) {
            // The children are copied into the newly created folder path rather than into the
            // original desFolder.
            desFolder = desFolder.appendBy(originFolder.getFileName(), originFolder.getFileId(),
                    false);
        }

        // Stops at the first child that fails and leaves the copies already made in place.
        AbsFile[] innerFiles = list(originFolder.getFullPath(), false);
        for (int i = 0; i < innerFiles.length; i++) {
            int err = copyTo(innerFiles[i], desFolder);
            if (err == 0)
                return false;
        }

        return true;
    }

    /**
     * Server-side copy of one object into desPath under its own name within the same bucket.
     * Returns false if the destination key already exists, if the copy response is not 2xx, if the
     * SDK throws, or if the copy cannot be found afterwards. It relies on copyTo having created
     * the client.
     */
    private boolean copyFile(AbsFile originObject, SmartPath desPath) {
        CopyObjectResult result;
        String srcObject = combineObjectKey(originObject.getFullPath(), originObject.isDirectory());
        SmartPath desObjectPath = desPath.appendBy(originObject.getFileName(), originObject.getFileId(), false);
        String desObject = combineObjectKey(desObjectPath, originObject.isDirectory());
        if (doesFileExists(desObject)) {
            return false;
        }
        CopyObjectRequest copyObjectRequest = new CopyObjectRequest(bucketName, srcObject, bucketName, desObject);
        try {
            result = ossClient.copyObject(copyObjectRequest);
            boolean success = result.getStatusCode() < 300;
            if (success) {
                if (doesFileExists(desObject)) {
                    return true;
                } else return false;
            }
            return false;
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public int exists(AbsFile file) throws IOException {
        String objectKey = combineObjectKey(file.getFullPath(), file.isDirectory());
        boolean exist = doesFileExists(objectKey);
        return exist ? 1 : 0;
    }

    @Override
    public AbsFile[] list(SmartPath path) throws IOException {
        return list(path, true);
    }

    /**
     * Lists one folder level: object summaries become files and common prefixes become
     * sub-folders. isForTransferList adds a HEAD request per sub-folder to fill in its modify
     * time.
     */
    private AbsFile[] list(SmartPath path, boolean isForTransferList) throws IOException {
        createOssClient();
        ListObjectsRequest listObjects = new ListObjectsRequest(bucketName);
        // For path [docs] the prefix is "docs/". With the separator as delimiter, deeper keys such
        // as "docs/sub/x.txt" come back only once, as the common prefix "docs/sub/".
        listObjects.setPrefix(combinePrefix(path));
        listObjects.setDelimiter(File.separator);
        try {
            List<AliyunAdapter> objects = new ArrayList<>();
            ListObjectsResult res;
            // Results arrive in pages; each pass adds one page, and the loop keeps asking while
            // the response is truncated.
            do {
            res = ossClient.listObjects(listObjects);
            for (OSSObjectSummary object : res.getObjectSummaries()) {
                AliyunAdapter item = new AliyunAdapter(object, mServer);
                // Keeps only the summaries that the adapter reports as files; sub-folders come
                // from the common prefixes below.
                if (item.isFile())
                    objects.add(item);
            }

            for (String o : res.getCommonPrefixes()) {
                AliyunAdapter adapter = new AliyunAdapter(o, mServer);
                // Costs one extra request per sub-folder. If the HEAD fails, for example because
                // no placeholder object exists for that prefix, the error is printed and the
                // folder is still listed, without a modify time.
                if (isForTransferList) {
                    String objectKey = combineObjectKey(adapter.getFullPath(), adapter.isDirectory());
                    try {
                        HeadObjectRequest headObjectRequest = new HeadObjectRequest(bucketName, objectKey);
                        HeadObjectResult headObjectResult = ossClient.headObject(headObjectRequest);
                        ObjectMetadata objectMetadata = headObjectResult.getMetadata();
                        Date modifyDate = objectMetadata.getLastModified();
                        adapter.setModifyTime(modifyDate.getTime());
                    } catch (com.alibaba.sdk.android.oss.ClientException e) {
                        e.printStackTrace();
                    } catch (com.alibaba.sdk.android.oss.ServiceException e) {
                        e.printStackTrace();
                    }
                }
                objects.add(adapter);
            }
            // Passes the next-page marker so the next request continues after the last key of this
            // page.
            listObjects.setMarker(res.getNextMarker());
            } while (res.isTruncated());

            // An exception on any page discards everything gathered so far, and the method returns
            // an empty array instead.
            return AliyunAdapter.convert(objects);
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return new AbsFile[0];
    }

    @Override
    public Pair<String, String> createFolder(SmartPath fatherPath, String folderName) throws IOException {
        createOssClient();
        String prefixPath = combinePrefix(fatherPath);
        byte[] buffer = new byte[0];
        // For fatherPath [docs] and folderName "new" the key is "docs/new/".
        String folderObjectKey = prefixPath + folderName + File.separator;
        // Callers cannot tell "already exists" from "failed" by the null result, so uploadFolder
        // checks existence itself before calling.
        if (doesFileExists(folderObjectKey)) {
            return null;
        }
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, folderObjectKey, buffer);
        try {
            PutObjectResult putResult = ossClient.putObject(putObjectRequest);
            if (putResult.getStatusCode() < 300) {
                if (doesFileExists(folderObjectKey)) {
                    return new Pair<>(folderName, folderName);
                }
            }
        } catch (com.alibaba.sdk.android.oss.ClientException e) {
            e.printStackTrace();
        } catch (com.alibaba.sdk.android.oss.ServiceException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int uploadSingleFile(AbsTask absTask, boolean isResume) {
        createOssClient();
        final int TRANSMIT_LENGTH = ALIYUN_BUFFER_SIZE;

        // The local source is the task's source folder plus the file name, and the remote key is
        // the destination folder plus the same name.
        String originFilePath = absTask.getSrcFolder().appendPath(absTask.getFileName());
        SmartPath desFolder = absTask.getDesFolder();
        SmartPath desFile = desFolder.appendBy(absTask.getFileName(), absTask.getFileName(), false);
        String objectKey = combineObjectKey(desFile, false);
        long starOffset = 0;

        // An append at position 0 must match the length of any existing object, so a fresh upload
        // removes the old object first.
        if (!isResume) {
            if (doesFileExists(objectKey)) {
                if (!deleteObject(objectKey)) {
                    return 102;
                }
            }
        } else {
            // 读取已上传部分的长度。
            try {
                HeadObjectRequest headObjectRequest = new HeadObjectRequest(bucketName, objectKey);
                HeadObjectResult headObjectResult = ossClient.headObject(headObjectRequest);
                ObjectMetadata objectMetadata = headObjectResult.getMetadata();
                starOffset = objectMetadata.getContentLength();
            } catch (com.alibaba.sdk.android.oss.ClientException e) {
                e.printStackTrace();
            } catch (com.alibaba.sdk.android.oss.ServiceException e) {
                e.printStackTrace();
            }
        }

        absTask.startDataTransfer();
        long currentOffset = starOffset;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile(originFilePath, "r");
            // Moves the local file to the same offset so each local byte goes to the same remote
            // position.
            reader.seek(currentOffset);
            byte[] buffer = new byte[TRANSMIT_LENGTH];

            int numRead;
            ObjectMetadata metadata = new ObjectMetadata();
            // 以二进制流类型上传。
            metadata.setContentType("application/octet-stream");
            // A chunk is read before the pause flag is checked, so the chunk read when the pause
            // is seen is dropped without advancing currentOffset. The remote length still matches
            // what was sent, and a later resume reads that length again.
            while ((numRead = reader.read(buffer)) != -1 && !absTask.checkPauseFlag()) {
                try {
                    // Trims the buffer to the bytes actually read, so the last partial chunk
                    // doesn't carry stale bytes from the previous read.
                    byte[] copyOfBuffer = Arrays.copyOf(buffer, numRead);
                    AppendObjectRequest appendObjectRequest = new AppendObjectRequest(bucketName,
                            objectKey, copyOfBuffer);
                    appendObjectRequest.setMetadata(metadata);
                    // The append position must equal the object's current length, and
                    // currentOffset tracks that length after each successful request.
                    appendObjectRequest.setPosition(currentOffset);
                    ossClient.appendObject(appendObjectRequest);
                    currentOffset += numRead;
                    absTask.addTransmittedSizeBy(numRead);
                } catch (ClientException e) {
                    e.printStackTrace();
                    // Turning SDK errors into IOException leaves the loop; the outer catch prints
                    // it, the finally closes the file, and the method returns 106.
                    throw new IOException(e.getMessage());
                } catch (ServiceException e) {
                    e.printStackTrace();
                    throw new IOException(e.getMessage());
                }
            }

            // If the pause flag is set the method returns 7, otherwise 8 after the whole file has
            // been read.
            if (absTask.checkPauseFlag()) {
                return 7;
            }
            return 8;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 106;
    }

    @Override
    public int uploadFolder(AbsTask task, boolean isResume) {
        createOssClient();
        if (!isResume) {
            // On a resume the queue is left as the previous run left it, so only the remaining
            // entries are sent.
            task.getSubFileToTransQueue().clear();
        }

        String objectKey = combineObjectKey(task.getDesFolder().appendBy(task.getFileName(),
                task.getFileId(), false), true);
        try {
            // Checks existence first because createFolder returns null for an existing folder,
            // which this code would otherwise treat as a failure.
            if (!doesFileExists(objectKey) && createFolder(task.getDesFolder(), task.getFileName()) == null) {
                return 104;
            }
        } catch (IOException e) {
            return 103;
        }

        long traverseSize = 0;
        if (isResume) {
            // On a resume, progress restarts from the bytes of files that completed; partial bytes
            // of an interrupted file are counted again when it is re-sent.
            task.setTotalTransmittedSize(task.getCompletedFilesSize());
        } else {
            try {
                task.calculateSize();
                task.getSubFileToTransQueue().addAll(traverseLocalFolder(task));
            } catch (IOException e) {
                return 103;
            }
            for (AbsFile file : task.getSubFileToTransQueue()) {
                // Only files count toward the total size; folder entries add 0.
                traverseSize += file.isFile() ? file.getFileSize() : 0;
            }
            task.setSize(traverseSize);
            task.setTotalTransmittedSize(0);
            task.setCompletedFilesSize(0);
        }
        task.startDataTransfer();

        List<AbsFile> retryFileList = new ArrayList<>();
        int curRetries = 0;
        while (!task.getSubFileToTransQueue().isEmpty()) {
            if (task.checkPauseFlag())
                return 7;

            AbsFile currentObject = task.getSubFileToTransQueue().element();
            // curRetries rises by one per failed attempt, so after the fourth failure the next
            // pass sees 4 > 3 and moves the entry to retryFileList without a fifth try.
            if (curRetries > 3) {
                retryFileList.add(currentObject);
                task.getSubFileToTransQueue().remove(currentObject);
                curRetries = 0;
                continue;
            }

            // 传输时暂停操作的字节数
            long doNotCollectBytes = task.getTotalTransmittedSize();
            // The snapshot taken above lets a failed attempt roll back the bytes it had already
            // counted. The cast expects each queue entry to wrap a local File.
            int code = uploadFileInFolder(task, (File) currentObject.getOriginFile());
            // Only file failures are retried; a folder entry is removed whatever code it returned.
            if (currentObject.isFile()) {
                if (code != 8) {
                    task.setTotalTransmittedSize(doNotCollectBytes);
                    curRetries++;
                    try {
                        // Waits 3000 ms before the next attempt.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }
            curRetries = 0;
            task.getSubFileToTransQueue().remove(currentObject);
            // Adds the finished file's size to the folder-level progress; folders add 0.
            task.addFolderTransmittedSizeBy(currentObject.isFile() ? currentObject.getFileSize() : 0);
        }

        // Puts the files that kept failing back into the queue, so a later resume retries them and
        // this call returns 106.
        task.getSubFileToTransQueue().addAll(retryFileList);
        if (task.getSubFileToTransQueue().isEmpty()) {
            return 8;
        } else {
            return 106;
        }
    }

    @Override
    public int uploadFileInFolder(AbsTask task, File subFile) {
        SmartPath rootPath = task.getSrcFolder();
        SmartPath basePath = task.getDesFolder();
        String fileName = subFile.getName();
        String folderPath = subFile.getParent();

        // Strips the root's name path from the parent path. With a root name path "/sdcard" and a
        // file "/sdcard/photos/a.jpg", folderPath becomes "/photos".
        if (folderPath.startsWith(rootPath.namePath())) {
            folderPath = folderPath.substring(rootPath.namePath().length());
        }

        SmartPath curFolder = basePath.appendBy(folderPath, folderPath, true);
        if (subFile.isDirectory()) {
            SmartPath curFolderPath = curFolder.appendBy(fileName, fileName, false);
            String objectKey = combineObjectKey(curFolderPath, true);
            try {
                if (doesFileExists(objectKey)) {
                    return 8;
                } else {
                    if (createFolder(curFolder, fileName) == null) {
                        return 104;
                    }
                }
            } catch (IOException e) {
                return 104;
            }

            return 8;
        } else {
            final int TRANSMIT_LENGTH = ALIYUN_BUFFER_SIZE;
            String originFilePath = subFile.getPath();
            SmartPath desFolder = curFolder;
            SmartPath desFile = desFolder.appendBy(subFile.getName(), subFile.getName(), false);
            String objectKey = combineObjectKey(desFile, false);
            long starOffset = 0;
            // starOffset stays 0 here, so any existing object is deleted and the file is uploaded
            // again from the beginning; a folder task has no per-file resume.
            if (doesFileExists(objectKey)) {
                if (!deleteObject(objectKey)) {
                    return 102;
                }
            }

            long currentOffset = starOffset;
            RandomAccessFile reader = null;
            try {
                reader = new RandomAccessFile(originFilePath, "r");
                reader.seek(currentOffset);
                byte[] buffer = new byte[TRANSMIT_LENGTH];

                int numRead;
                ObjectMetadata metadata = new ObjectMetadata();
                // 以二进制流类型上传。
                metadata.setContentType("application/octet-stream");
                // Same append loop as uploadSingleFile: each chunk is appended at currentOffset
                // and counted in the task's progress.
                while ((numRead = reader.read(buffer)) != -1 && !task.checkPauseFlag()) {
                    try {
                        byte[] copyOfBuffer = Arrays.copyOf(buffer, numRead);
                        AppendObjectRequest appendObjectRequest = new AppendObjectRequest(bucketName,
                                objectKey, copyOfBuffer);
                        appendObjectRequest.setMetadata(metadata);
                        appendObjectRequest.setPosition(currentOffset);
                        ossClient.appendObject(appendObjectRequest);
                        currentOffset += numRead;
                        task.addTransmittedSizeBy(numRead);
                    } catch (ClientException e) {
                        e.printStackTrace();
                        throw new IOException(e.getMessage());
                    } catch (ServiceException e) {
                        e.printStackTrace();
                        throw new IOException(e.getMessage());
                    }
                }

                if (task.checkPauseFlag()) {
                    return 7;
                }
                return 8;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when the file branch caught an IOException.
        return 106;
    }

    @Override
    public int downloadSingleFile(AbsTask absTask, boolean isResume) {
        createOssClient();
        // The local target is the task's destination folder plus the name, and the remote key is
        // the task's source folder plus the same name.
        String originFilePath = absTask.getDesFolder().appendPath(absTask.getFileName());
        File originFile = new File(originFilePath);
        SmartPath desFile = absTask.getSrcFolder().appendBy(absTask.getFileName(),
                absTask.getFileName(), false);
        String objectKey = combineObjectKey(desFile, false);
        long fileOffset = 0;
        // The offset is taken from the local file only when resuming; otherwise the file is
        // rewritten from byte 0.
        if (isResume && originFile.exists()) {
            fileOffset = originFile.length();
        }
        absTask.startDataTransfer();
        absTask.setTotalTransmittedSize(fileOffset);
        GetObjectRequest rangeGetRequest = new GetObjectRequest(bucketName, objectKey);
        // Range(offset, -1) asks for everything from offset to the end: a 5000-byte local file
        // requests byte 5000 onward.
        rangeGetRequest.setRange(new Range(fileOffset, -1));

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            GetObjectResult getObjectResult = ossClient.getObject(rangeGetRequest);
            inputStream = getObjectResult.getObjectContent();
            // Opens in append mode on a resume and truncates otherwise, matching the range
            // requested above.
            outputStream = new FileOutputStream(originFile, isResume);
            byte[] bytes = new byte[ALIYUN_BUFFER_SIZE];
            int readedBytes;
            while ((readedBytes = inputStream.read(bytes)) != -1 && !absTask.checkPauseFlag()) {
                outputStream.write(bytes, 0 , readedBytes);
                absTask.addTransmittedSizeBy(readedBytes);
            }
        } catch (ClientException e) {
            // Each error returns 103 only after the finally block has closed both streams.
            return 103;
        } catch (ServiceException e) {
            return 103;
        } catch (IOException e) {
            return 103;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
            }

            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException e) {
            }
        }

        if (absTask.isPaused()) {
            return 7;
        }
        return 8;
    }

    @Override
    public int downloadFolder(AbsTask task, boolean isResume) {
        if (!isResume) {
            task.getSubFileToTransQueue().clear();
        }

        String objectKey = combineObjectKey(task.getSrcFolder().appendBy(task.getFileName(),
                task.getFileId(), false), true);
        File desFolder = new File(task.getDesFolder().namePath());
        File curFolder = new File(task.getDesFolder().appendPath(task.getFileName()));
        if (!doesFileExists(objectKey)) {
            return 100;
        } else {
            if (!desFolder.exists()) {
                return 101;
            } else if (!curFolder.exists()) {
                if (!curFolder.mkdir()) {
                    return 104;
                }
            }
        }

        long traverseSize = 0;
        if (isResume) {
            // On a resume, progress restarts from the sizes of completed files and the existing
            // queue is reused.
            task.setTotalTransmittedSize(task.getCompletedFilesSize());
        } else {
            try {
                task.calculateSize();
                // A fresh run fills the queue from the remote traversal and totals the sizes of
                // its non-directory entries.
                task.getSubFileToTransQueue().addAll(traverseRemoteFolder(task));
            } catch (IOException e) {
                return 103;
            }
            for (AbsFile file : task.getSubFileToTransQueue()) {
                traverseSize += file.isDirectory() ? 0 : file.getFileSize();
            }

            task.setSize(traverseSize);
            task.setTotalTransmittedSize(0);
            task.setCompletedFilesSize(0);
        }
        task.startDataTransfer();

        List<AbsFile> retryFileList = new ArrayList<>();
        int curRetries = 0;
        while (!task.getSubFileToTransQueue().isEmpty()) {
            if (task.checkPauseFlag())
                return 7;

            AbsFile currentObject = task.getSubFileToTransQueue().element();
            // As in uploadFolder, an entry is set aside after four failed attempts so the rest of
            // the queue can continue.
            if (curRetries != 0 && curRetries > 3) {
                retryFileList.add(currentObject);
                task.getSubFileToTransQueue().remove(currentObject);
                curRetries = 0;
                continue;
            }

            // 传输时暂停操作的字节数
            long doNotCollectBytes = task.getTotalTransmittedSize();
            int code = downloadFileInFolder(task, currentObject);
            // Unlike uploadFolder, a failed folder entry is retried as well, so a folder whose
            // local parent is not there yet gets further attempts.
            if (code != 8) {
                task.setTotalTransmittedSize(doNotCollectBytes);
                curRetries++;
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            curRetries = 0;
            task.getSubFileToTransQueue().remove(currentObject);
            task.addFolderTransmittedSizeBy(currentObject.isFile() ? currentObject.getFileSize() : 0);
        }

        task.getSubFileToTransQueue().addAll(retryFileList);
        if (task.getSubFileToTransQueue().isEmpty()) {
            return 8;
        } else {
            return 106;
        }
    }

    @Override
    public int downloadFileInFolder(AbsTask task, AbsFile subFile) {
        SmartPath rootPath = task.getSrcFolder();
        SmartPath basePath = task.getDesFolder();
        String fileName = subFile.getFileName();
        String folderPath = subFile.getFolder().namePath();

        // Makes the entry's folder relative to the source root: with a root "/music" and a folder
        // "/music/live", folderPath becomes "/live". Entries outside the root get 199.
        if (folderPath.startsWith(rootPath.namePath())) {
            folderPath = folderPath.substring(rootPath.namePath().length());
        } else {
            return 199;
        }
        String objectKey = combineObjectKey(subFile.getFullPath(), subFile.isDirectory());

        SmartPath curFolder = basePath.appendBy(folderPath, folderPath, true);
        // desFolder is the entry's local parent folder. If it hasn't been created yet, the entry
        // returns 101 and downloadFolder retries it later.
        File desFolder = new File(basePath.appendPath(folderPath));
        File curDesFile = new File(curFolder.appendPath(fileName));
        try {
            // Rejects any target whose canonical path is not below the local base folder, so a
            // name with ".." segments that resolves elsewhere is not written.
            if (!isInsideFolder(new File(basePath.namePath()), curDesFile)) {
                return 199;
            }
        } catch (IOException e) {
            return 199;
        }
        if (!doesFileExists(objectKey)) {
            return 100;
        } else {
            if (!desFolder.exists()) {
                return 101;
            }
        }

        if (subFile.isDirectory()) {
            // An entry that reports it exists returns 8 without creating anything locally;
            // otherwise the local folder is created with mkdir.
            if (subFile.exists()) {
                return 8;
            } else {
                if (!curDesFile.mkdir()) {
                    return 104;
                }
            }

            return 8;
        } else {
            GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, objectKey);
            // Requests the whole object, which overwrites the local file; folder downloads do not
            // resume a single file part-way.
            getObjectRequest.setRange(new Range(0, -1));
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                GetObjectResult getObjectResult = ossClient.getObject(getObjectRequest);
                inputStream = getObjectResult.getObjectContent();
                outputStream = new FileOutputStream(curDesFile, false);
                byte[] bytes = new byte[ALIYUN_BUFFER_SIZE];
                int readedBytes;
                while ((readedBytes = inputStream.read(bytes)) != -1 && !task.checkPauseFlag()) {
                    outputStream.write(bytes, 0 , readedBytes);
                    task.addTransmittedSizeBy(readedBytes);
                }
            } catch (ClientException e) {
                return 103;
            } catch (ServiceException e) {
                return 103;
            } catch (IOException e) {
                return 103;
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                }

                try {
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (IOException e) {
                }
            }

            // A pause that stopped the copy loop leaves a partial local file and returns 7.
            if (task.isPaused()) {
                return 7;
            }
        }

        return 8;
    }

    /**
     * Compares canonical paths after adding a trailing separator to the base, so a base "/data/dl"
     * does not match "/data/dl2/x" and the base itself is not counted as inside.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    @Override
    public Object prepareForTransmitting() {
        createOssClient();
        return super.prepareForTransmitting();
    }

    @Override
    public Object prepareForReceiving() {
        createOssClient();
        return super.prepareForReceiving();
    }

    /**
     * Joins every name element and follows each with the separator, so [docs, sub] gives
     * "docs/sub/" and an empty hierarchy gives "", the bucket's top level.
     */
    public String combinePrefix(SmartPath desPath) {
        List<String> tempPath = desPath.getNameHierarchy();
        StringBuilder objectKey = new StringBuilder();
        for (int i=0; i<tempPath.size(); i++) {
            objectKey.append(tempPath.get(i));
            objectKey.append(File.separator);
        }

        return objectKey.toString();
    }

    /**
     * Joins the name elements with the separator between them and adds a trailing one only for
     * directories: [docs, a.txt] gives "docs/a.txt", and [docs, sub] as a directory gives
     * "docs/sub/".
     */
    public String combineObjectKey(SmartPath desPath, boolean isDirectory) {
        List<String> tempPath = desPath.getNameHierarchy();
        StringBuilder objectKey = new StringBuilder();
        for (int i=0; i<tempPath.size(); i++) {
            objectKey.append(tempPath.get(i));
            if (i != tempPath.size() - 1) {
                objectKey.append(File.separator);
            }
        }
        if (isDirectory) {
            objectKey.append(File.separator);
        }

        return objectKey.toString();
    }

    @Override
    public BytesReader openFileInputStream(SmartPath path, long skipBytes, Object handler) {
        AliyunBytesReader reader = new AliyunBytesReader();
        reader.skippedBytes = skipBytes;
        String object = combineObjectKey(path, false);
        GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, object);
        getObjectRequest.setRange(new Range(skipBytes, -1));
        try {
            GetObjectResult getObjectResult = ossClient.getObject(getObjectRequest);
            reader.inputStream = getObjectResult.getObjectContent();
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return reader;
    }

    @Override
    public BytesWriter openFileOutputStream(SmartPath path, long fileSize, boolean resume, Object handler) {
        AliyunBytesWriter writer = new AliyunBytesWriter();
        // The writer shares this protocol's client, so the client must already exist when this
        // method is called.
        writer.ossClient = this.ossClient;
        writer.bucketName = this.bucketName;
        writer.objectKey = combineObjectKey(path, false);
        if (resume) {
            try {
                HeadObjectRequest headObjectRequest =
                        new HeadObjectRequest(bucketName, writer.objectKey);
                HeadObjectResult headObjectResult = ossClient.headObject(headObjectRequest);
                ObjectMetadata objectMetadata = headObjectResult.getMetadata();
                writer.skippedBytes = objectMetadata.getContentLength();
            } catch (com.alibaba.sdk.android.oss.ClientException e) {
                e.printStackTrace();
            } catch (com.alibaba.sdk.android.oss.ServiceException e) {
                e.printStackTrace();
            }
        }

        // A fresh write must start from an empty key, because appends must begin at the object's
        // current length.
        if (!resume && doesFileExists(writer.objectKey)) {
            if (!deleteObject(writer.objectKey)) {
                return null;
            }
        }
        // startOffset equals skippedBytes: the remote length on a successful resume, and 0
        // otherwise.
        writer.startOffset = writer.skippedBytes;
        return writer;
    }

    @Override
    public int initVideoMessage(Map<String, String> videoMessage, AbsFile entity) {
        String url = getTempUrl((OSSServer) mServer, entity.getFullPath().namePath());
        videoMessage.put("uri", url);
        return 0;
    }

    /**
     * Signs a GET URL for the object with the shared client, creating it if needed. Returns null
     * when the SDK throws ClientException.
     */
    private String getTempUrl(OSSServer server, String objectKey) {
        if (null == ossClient) {
            createOssClient();
        }
        String url = null;
        // The link stays valid for 7200 seconds. substring(1) drops the first character of the
        // name path, so "/videos/a.mp4" becomes the key "videos/a.mp4".
        try {
            // 设置URL过期时间为2小时。
            url = ossClient.presignConstrainedObjectURL(server.getBucketName(), objectKey.substring(1),
                    2 * 3600L);
        } catch (ClientException e) {
            e.printStackTrace();
        }

        return url;
    }

    @Override
    public boolean downloadFileToStream(String objectKey, OutputStream writer) {
        return false;
    }
}
