/*
 * Maps the protocol's file operations onto one bucket of the Qiniu object store over HTTP,
 * treating object keys split by the file separator as a folder tree. The constructor reads
 * credentials from the OSSServer and builds one Auth signer and one OkHttpClient, which most
 * methods share. Management calls (list, move, copy, delete) sign the request URL and send the
 * signature in a "QBox " Authorization header. Uploads instead post a multipart form that carries
 * a per-key upload token. A folder is only a key prefix, plus an optional marker object whose key
 * ends with the separator, so folder delete, move and copy first collect every key under the
 * prefix with listKeys and then act on each key in turn. Downloads first fetch the bucket's first
 * domain, then GET objects from it, and folder transfers drain the task's sub-file queue with
 * retries.
 */
package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.QiniuyunAdapter;
import cn.fentelin.unetworking.transport.model.entity.qiniuyun.QiniuyunError;
import cn.fentelin.unetworking.transport.model.entity.qiniuyun.QiniuyunListEntity;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.reader.QiniuyunBytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.OSSServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.model.writer.QiniuyunBytesWriter;
import cn.fentelin.unetworking.transport.model.writer.util.TestProgressRequestBody;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.unetworking.transport.util.MyProgressRequestBody;
import cn.fentelin.unetworking.transport.util.ProgressRequestListener;
import cn.fentelin.unetworking.transport.util.StringUtil;

import com.google.gson.Gson;
import com.qiniu.common.ZoneReqInfo;
import com.qiniu.util.Auth;
import com.qiniu.util.StringMap;
import com.qiniu.util.UrlSafeBase64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class QiniuyunProtocol extends IProtocol {
    private static final String TAG = "QiniuyunProtocol";
    private static final String AUTHORIZATION_PREFIX = "QBox ";
    private static final String HEADER_AUTHORIZATION = "Authorization";
    /**
     * Each download loop reads at most this many bytes (10 KiB) per pass, and the pause flag is
     * checked again before each chunk is written.
     */
    private static final int QINIUYUN_BUFFER_SIZE = 1024 * 10;

    /**
     * Used as the whole POST URL for the form uploads in createFolder, uploadSingleFile and
     * uploadFileInFolder; openFileOutputStream posts to a fixed upload host instead.
     */
    private String endPoint;
    private String accessKeyId, accessKeySecret, bucketName;
    /**
     * Signs every management URL and issues the upload tokens; built once from the key pair read
     * in the constructor.
     */
    private Auth auth;
    /**
     * Shared client with 30-second connect, read and write timeouts. Redirects are not followed,
     * so a 3xx reply comes back as an unsuccessful response and takes the failure branch of the
     * callers.
     */
    private OkHttpClient client;

    public QiniuyunProtocol(Context context, AbsRemoteServer server) {
        super(context, server);
        // The cast makes an OSSServer a precondition: any other server type throws
        // ClassCastException here, before any field is set.
        OSSServer oss_server = (OSSServer)server;

        accessKeyId = oss_server.getAccessKeyId();
        accessKeySecret = oss_server.getAccessKeySecret();
        bucketName = oss_server.getBucketName();
        endPoint = oss_server.getRegion();   //MUST START WITH http:// or https://

        auth = Auth.create(accessKeyId, accessKeySecret);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30000, TimeUnit.MILLISECONDS);
        builder.readTimeout(30000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(30000, TimeUnit.MILLISECONDS);
        builder.followRedirects(false);
        client = builder.build();
    }

    /**
     * Lists the given folder with list() and matches on both the exact name and the directory
     * kind, so a file and a folder with the same name are told apart. An IOException during
     * listing is swallowed and reads as "not there", which lets moveFolder, copyFolder and
     * uploadFolder go ahead as if the target were absent.
     */
    protected boolean fileExistsAt(SmartPath path, String fileName, boolean is_directory){
        try {
            AbsFile[] files = this.list(path);

            for (AbsFile file : files) {
                if(file.isDirectory() == is_directory && file.getFileName().equals(fileName)) {
                    return true;
                }
            }
        }catch (IOException e){

        }
        return false;
    }

    @Override
    public int getType() {
        return 3500;
    }

    @Override
    public SmartPath getRootDir() {
        // A SmartPath of depth 0 stands for the bucket itself; adjustPath turns it into the empty
        // prefix, so listing it returns the bucket's top level.
        SmartPath root = new SmartPath();
        return root;
    }

    @Override
    public int login() throws IOException {
        // 设置好账号的ACCESS_KEY和SECRET_KEY
        Auth auth = Auth.create(accessKeyId,accessKeySecret);
        String url = "http://rs.qbox.me/buckets";
        // The signature covers the URL with no body and an empty content type, which matches a
        // bodiless GET.
        String token = auth.signRequest(url, null, "");
        token = AUTHORIZATION_PREFIX + token;
        OkHttpClient client = new OkHttpClient();
        Response response = client.newCall(new Request.Builder().url(url).get()
                .addHeader(HEADER_AUTHORIZATION, token).build()).execute();
        // Only the status decides the result: 1 for a 2xx reply, 0 otherwise. A network error
        // propagates as IOException instead.
        return response.isSuccessful() ? 1 : 0;
    }

    @Override
    public int loginAnonymous() throws IOException {
        // This and the other account operations below do nothing and return 0; only login()
        // contacts the service.
        return 0;
    }

    @Override
    public int login(String passWord) throws IOException {
        return 0;
    }

    @Override
    public int logout()throws IOException {
        return 0;
    }

    @Override
    public int switchAccount(AccountInfo account)throws IOException {
        return 0;
    }

    //rename items in the same folder
    @Override
    public int renameTo(AbsFile srcFile, String desFileName) throws IOException {
        // A folder has no single key that a move could rename, so folders are refused with 0 and
        // only a file's key is moved.
        if (srcFile.isDirectory()) {
            return 0;
        }

        // Both keys come from the same folder and differ only in the last name; for example,
        // renaming x.txt to y.txt in folder /a moves key a/x.txt to a/y.txt.
        return renameTo(getItemKey(srcFile.getFolder(), srcFile.getFileName()), getItemKey(srcFile.getFolder(), desFileName));
    }

    private int renameTo(String srcKey, String desKey) throws IOException {
        // Each side of the move is the text "bucket:key" in URL-safe Base64, and force is set to
        // false.
        String url = "http://rs.qiniu.com/move/"+ UrlSafeBase64.encodeToString(bucketName +":" + srcKey)
                + "/"+ UrlSafeBase64.encodeToString(bucketName +":" + desKey)
                + "/force/false";
        String token = auth.signRequest(url, null, "");
        token = AUTHORIZATION_PREFIX + token;
        // An empty body with no media type, matching the empty body and content type that were
        // signed above.
        RequestBody body = RequestBody.create(null, "");
        Request request = new Request.Builder().url(url).post(body).addHeader(HEADER_AUTHORIZATION, token).build();

        Response response = client.newCall(request).execute();
        if(response.isSuccessful())
            return 1;
        else{
            // On failure the response body is read as the service's JSON error, its error text is
            // logged, and the method returns 0 rather than throwing.
            QiniuyunError error = new Gson().fromJson(response.body().charStream(), QiniuyunError.class);
            Log.i(TAG, error.error);
        }
        return 0;
    }

    @Override
    public int replaceFileWithNewName(SmartPath srcFilePath, String desFileName) throws IOException {

        // Copying first keeps removeLast from changing the caller's path. The removed pair's first
        // element is the file name, and what is left is its folder.
        srcFilePath = srcFilePath.copy();
        String srcName = (String) srcFilePath.removeLast().first;
        String srcKey = getItemKey(srcFilePath, srcName);
        // Source and destination share the folder. For a path /a/b/old.txt and the name new.txt,
        // srcKey is a/b/old.txt and desKey is a/b/new.txt.
        String desKey = getItemKey(srcFilePath, desFileName);

        // delete file with des name.
        try {
            // The destination is cleared before the non-forcing move. A missing destination only
            // makes deleteSingleFile return 0, and a network error is printed, so in both cases
            // the rename is still attempted.
            deleteSingleFile(desKey);
        }catch (IOException e){
            e.printStackTrace();
        }

        return renameTo(srcKey, desKey);
    }

    //sync version for transmitting task
    @Override
    public int replaceFileWithNewNameAtTaskEnd(SmartPath srcFilePath, String desFileName) throws IOException {

        // Runs exactly the same delete-then-move steps as replaceFileWithNewName.
        srcFilePath = srcFilePath.copy();
        String srcName = (String) srcFilePath.removeLast().first;
        String srcKey = getItemKey(srcFilePath, srcName);
        String desKey = getItemKey(srcFilePath, desFileName);

        // delete file with des name.
        try {
            deleteSingleFile(desKey);
        }catch (IOException e){
            e.printStackTrace();
        }

        return renameTo(srcKey, desKey);
    }

    //delete files and folders
    @Override
    public int delete(AbsFile file) throws IOException {
        // Directories go to the prefix-wide delete; files delete their single key.
        return file.isDirectory() ? deleteFolder(file) : deleteSingleFile(file);
    }

    protected int deleteFolder(AbsFile file) throws IOException {
        // listKeys walks the folder recursively, so the queue holds every object key below it,
        // including the folder's own marker key if one exists.
        Queue<String> queue = listKeys(file.getFullPath());
        for (String object : queue){
            // Keys are deleted one at a time. The first one that does not return 1 stops the loop
            // with 0, and the keys already deleted stay deleted.
            if(this.deleteSingleFile(object) != 1)
                return 0;
        }

        return 1;
    }

    protected int deleteSingleFile(AbsFile file)throws IOException{
        // Directories are refused here because only deleteFolder can remove all the keys under a
        // prefix.
        if(file.isDirectory())
            return 0;

        return deleteSingleFile(getItemKey(file.getFolder(), file.getFileName()));
    }

    protected int deleteSingleFile(String key)throws IOException{
        // The delete operation names its object by the URL-safe Base64 of "bucket:key", and it is
        // signed and sent in the same way as the move and copy calls.
        String url = "http://rs.qiniu.com/delete/"+ UrlSafeBase64.encodeToString(bucketName +":" + key);
        String token = auth.signRequest(url, null, "");
        token = AUTHORIZATION_PREFIX + token;
        RequestBody body = RequestBody.create(null, "");
        // post 设置请求方式为post
        Request request = new Request.Builder().url(url).post(body).addHeader(HEADER_AUTHORIZATION, token).build();

        Response response = client.newCall(request).execute();

        // A 2xx reply gives 1. Otherwise the service's error text is logged with the key and 0 is
        // returned, so a key that does not exist is reported as 0, not as an exception.
        if(response.isSuccessful())
            return 1;
        else{
            QiniuyunError error = new Gson().fromJson(response.body().charStream(), QiniuyunError.class);
            Log.i(TAG, "delete file failed:" + error.error + " <" + key + ">");
        }

        return 0;
    }

    @Override
    public int moveTo(AbsFile srcFile, SmartPath desFolderPath) throws IOException {
        // Folders are moved key by key; a file needs a single move call.
        return srcFile.isDirectory() ? moveFolder(srcFile, desFolderPath) : moveSingleFile(srcFile, desFolderPath);
    }

    protected int moveFolder(AbsFile srcFile, SmartPath desFolderPath) throws IOException {
        // Both prefixes are folder paths with a trailing separator. The source prefix is the moved
        // folder's parent, so every listed key keeps the folder's own name after the prefix is cut
        // off.
        String srcPrifix = adjustPath(srcFile.getFolder());
        String desPrifix = adjustPath(desFolderPath);

        // Only directories are accepted; without a directory, the prefix mapping below would have
        // nothing to move.
        if(!srcFile.isDirectory()) {
            Log.i(TAG, "move folder failed: not a directory <" + srcPrifix +">");
            return 0;
        }
        //check if des folder already exist
        if(fileExistsAt(desFolderPath, srcFile.getFileName(), true)) {
            Log.i(TAG, "move folder failed: des folder already exists <" + srcPrifix +">");
            return 0;
        }

        // Every key under the folder, from the full recursive listing.
        Queue<String> queue = listKeys(srcFile.getFullPath());
        for (String key : queue){
            // Keys outside the parent prefix cannot be mapped and are skipped.
            if(!key.startsWith(srcPrifix))
                continue;

            // The parent prefix is swapped for the destination prefix. For example, moving folder
            // docs from a to b turns key a/docs/x.txt into b/docs/x.txt (srcPrifix "a/", desPrifix
            // "b/"). The first failed move returns 0 and leaves part of the tree moved.
            if(renameTo(key, desPrifix + key.substring(srcPrifix.length())) != 1)
                return 0;
        }

        return 1;
    }

    protected int moveSingleFile(AbsFile srcFile, SmartPath desFolderPath) throws IOException {
        // The source key is read from the QiniuyunAdapter behind the file, not rebuilt from its
        // folder and name, so this works only for files that came from list(). Any other origin
        // type throws ClassCastException.
        QiniuyunAdapter adapter = (QiniuyunAdapter)srcFile.getOriginFile();
        String srcKey = adapter.key;
        // The destination key is the destination folder plus the unchanged file name.
        String url = "http://rs.qiniu.com/move/"+ UrlSafeBase64.encodeToString(bucketName +":" + srcKey)
                + "/"+ UrlSafeBase64.encodeToString(bucketName +":" + getItemKey(desFolderPath, srcFile.getFileName()))
                + "/force/false";
        String token = auth.signRequest(url, null, "");
        token = AUTHORIZATION_PREFIX + token;
        RequestBody body = RequestBody.create(null, "");
        // post 设置请求方式为post
        Request request = new Request.Builder().url(url).post(body).addHeader(HEADER_AUTHORIZATION, token).build();

        Response response = client.newCall(request).execute();
        // Same result rules as deleteSingleFile: 1 on a 2xx reply; otherwise the error text is
        // logged with the source key and 0 is returned.
        if(response.isSuccessful())
            return 1;
        else{
            QiniuyunError error = new Gson().fromJson(response.body().charStream(), QiniuyunError.class);
            Log.i(TAG, "move file failed: " + error.error + " <" + srcKey + ">");
        }

        return 0;
    }

    @Override
    public int copyTo(AbsFile srcFile, SmartPath desFolderPath) throws IOException {
        // Folders are copied key by key; a file needs a single copy call.
        return srcFile.isDirectory() ? copyFolder(srcFile, desFolderPath) : copySingleFile(srcFile, desFolderPath);
    }

    protected int copyFolder(AbsFile srcFile, SmartPath desFolderPath) throws IOException {
        // Uses the same parent-prefix mapping as moveFolder. For example, copying a/docs into b
        // writes the copied keys under b/docs/.
        String srcPrifix = adjustPath(srcFile.getFolder());
        String desPrifix = adjustPath(desFolderPath);

        // Non-directories and an existing same-named destination folder both return 0 before any
        // request is sent.
        if(!srcFile.isDirectory()) {
            return 0;
        }
        //check if des folder already exist
        if(fileExistsAt(desFolderPath, srcFile.getFileName(), true)) {
            return 0;
        }

        Queue<String> queue = listKeys(srcFile.getFullPath());
        for (String key : queue){
            if(!key.startsWith(srcPrifix))
                continue;

            // The first failed copy returns 0. Copies already made stay in place and the source is
            // never touched.
            if(copySingleFile(key, desPrifix + key.substring(srcPrifix.length())) != 1)
                return 0;
        }

        return 1;
    }

    protected int copySingleFile(AbsFile srcFile, SmartPath desFolderPath) throws IOException {
        // Both keys are built from folder and name, with the same file name on each side.
        return copySingleFile(getItemKey(srcFile.getFolder(), srcFile.getFileName()), getItemKey(desFolderPath, srcFile.getFileName()));
    }

    protected int copySingleFile(String srcKey, String desKey) throws IOException {
        // A copy call built like the move in renameTo, but the source object is kept.
        String url = "http://rs.qiniu.com/copy/"+ UrlSafeBase64.encodeToString(bucketName +":" + srcKey)
                + "/"+ UrlSafeBase64.encodeToString(bucketName +":" + desKey)
                + "/force/false";
        String token = auth.signRequest(url, null, "");
        token = AUTHORIZATION_PREFIX + token;
        RequestBody body = RequestBody.create(null, "");
        Request request = new Request.Builder().url(url).post(body).addHeader(HEADER_AUTHORIZATION, token).build();

        Response response = client.newCall(request).execute();
        if(response.isSuccessful())
            return 1;
        else{
            QiniuyunError error = new Gson().fromJson(response.body().charStream(), QiniuyunError.class);
            Log.i(TAG, error.error);
        }
        return 0;
    }

    @Override
    public int exists(AbsFile file) throws IOException {
        // Lists the parent folder and checks each entry with AbsFile.equals, so the result depends
        // on what that equals compares. IOException from the listing propagates.
        AbsFile[] files = this.list(file.getFolder());
        for (AbsFile f : files){
            if(f.equals(file)){
                return 1;
            }
        }

        return 0;
    }

    @Override
    public AbsFile[] list(SmartPath path) throws IOException {
        List<QiniuyunAdapter> all_list = new ArrayList<>();
        QiniuyunListEntity listEntity = null;
        String url;
        do{
            // The prefix is derived from the same path on every pass; it is "" for the root and
            // ends with the separator otherwise.
            String prefix = adjustPath(path);
            // On the first pass there is no previous page, so the marker is null and the request
            // has no marker parameter.
            String marker = listEntity == null? null : listEntity.marker;

            String encoded_prefix = URLEncoder.encode(prefix);
            Request request;
            if(TextUtils.isEmpty(marker)) {
                url = "http://rsf.qbox.me/list?bucket="+bucketName+"&prefix="+encoded_prefix+"&delimiter=/";
                String token = auth.signRequest(url, null, "");
                token = AUTHORIZATION_PREFIX + token;

                request = new Request.Builder().url(url).get()
                        .addHeader(HEADER_AUTHORIZATION, token)
                        .build();
            }else{
                // Later pages repeat the same query and add the marker returned by the previous
                // page.
                url = "http://rsf.qbox.me/list?bucket="+bucketName+"&prefix="+URLEncoder.encode(adjustPath(path))+"&delimiter=/"+"&marker="+ marker;
                String token = auth.signRequest(url, null, "");
                token = AUTHORIZATION_PREFIX + token;
                request = new Request.Builder().url(url).get()
                        .addHeader(HEADER_AUTHORIZATION, token)
                        .build();
            }

            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                // Gson reads the page straight from the body's character stream.
                listEntity = new Gson().fromJson(response.body().charStream(), QiniuyunListEntity.class);
                List<QiniuyunAdapter> sub_list = listEntity.generateSubItems();

                Set<QiniuyunAdapter> need_remove_list = new HashSet<>();
                // The folder's own marker object comes back as one of its children. Both sides are
                // compared without trailing separators: prefix a/b/ becomes a/b, the marker key
                // a/b/ also becomes a/b, and so the marker is dropped.
                String trim_prefix = StringUtil.trimEnd(prefix, File.separator);
                for (QiniuyunAdapter file : sub_list){
                    // Each item is given the current server before it is returned.
                    file.setProperties(mServer);
                    if(StringUtil.trimEnd(file.key, File.separator).equals(trim_prefix))
                        need_remove_list.add(file);
                }

                sub_list.removeAll(need_remove_list);
                all_list.addAll(sub_list);
            }else{
                // A failed page is logged and sets listEntity to null. That ends the loop, and the
                // pages gathered so far are returned without an exception.
                QiniuyunError error = new Gson().fromJson(response.body().charStream(), QiniuyunError.class);
                Log.i(TAG, error.error);
                listEntity = null;
            }
        }while(!TextUtils.isEmpty(listEntity == null? null : listEntity.marker));

        // Returned as a QiniuyunAdapter array typed as AbsFile[], the type that moveSingleFile's
        // cast relies on.
        QiniuyunAdapter[] array = new QiniuyunAdapter[all_list.size()];
        all_list.toArray(array);
        return array;
    }

    private Queue<String> listKeys(SmartPath path) throws IOException {
        // Converts the folder path to its prefix, for example /a/b to a/b/.
        return listKeys(adjustPath(path));
    }

    /**
     * Collects every object key under a prefix, at any depth. For each page, the keys of the
     * objects are added to the result and the common prefixes (subfolders) are remembered. Once
     * all pages are read, each subfolder is listed recursively and its keys are appended. The
     * result holds this level's keys first, then each subfolder's keys depth-first. The prefix's
     * own marker key is not filtered out.
     */
    private Queue<String> listKeys(String prefix) throws IOException {
        Queue<String> result = new LinkedList<>();
        Queue<String> subs = new LinkedList<>();
        QiniuyunListEntity listEntity = null;
        String url;

        do{
            String marker = listEntity == null? null : listEntity.marker;
            String encoded_prefix = URLEncoder.encode(prefix);
            Request request;
            if(TextUtils.isEmpty(marker)) {
                url = "http://rsf.qbox.me/list?bucket="+bucketName+"&prefix="+encoded_prefix+"&delimiter=/";
                String token = auth.signRequest(url, null, "");
                token = AUTHORIZATION_PREFIX + token;

                request = new Request.Builder().url(url).get()
                        .addHeader(HEADER_AUTHORIZATION, token)
                        .build();
            }else{
                url = "http://rsf.qbox.me/list?bucket="+bucketName+"&prefix="+URLEncoder.encode(prefix)+"&delimiter=/"+"&marker="+marker;
                String token = auth.signRequest(url, null, "");
                token = AUTHORIZATION_PREFIX + token;

                request = new Request.Builder().url(url).get()
                        .addHeader(HEADER_AUTHORIZATION, token)
                        .build();
            }

            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                // The page's items and common prefixes are read from the same JSON entity; either
                // array may be null when empty.
                listEntity = new Gson().fromJson(response.body().charStream(), QiniuyunListEntity.class);
                QiniuyunAdapter[] files = listEntity.items;
                if (files != null)
                    for (QiniuyunAdapter file : files) {
                        result.add(file.key);
                    }

                String [] prefixes = listEntity.commonPrefixes;
                if(prefixes != null){
                    for(String sub_prefix : prefixes)
                        subs.add(sub_prefix);
                }
            }else{
                // Unlike list(), a failed page throws IOException with the service's error text,
                // so the folder delete, move and copy stop before acting on a partial listing.
                QiniuyunError error = new Gson().fromJson(response.body().charStream(), QiniuyunError.class);
                Log.i(TAG, error.error);
                throw new IOException(error.error);
            }
        }while(!TextUtils.isEmpty(listEntity == null? null : listEntity.marker));

        // Recursion happens only after this level's pages are done, so sub-prefixes from every
        // page are included.
        for (String sub_prefix : subs){
            result.addAll(listKeys(sub_prefix));
        }

        return result;
    }

    //returns [folderName, folderName] on success, null otherwise
    @Override
    public Pair<String, String> createFolder(SmartPath path, String folderName) throws IOException {
        // A name that contains the separator would create nested keys, so it is refused with null.
        if(folderName.contains(File.separator))
            return null;

        //a key ending with a slash marks a folder
        String folderKey = getItemKey(path.appendBy(folderName, folderName, false), File.separator);

        // The upload token is scoped to the bucket and to this one key. The deadline entry and
        // uploadToken's expiry are both given the current time plus 3600.
        StringMap params = new StringMap();
        params.put("scope", bucketName);
        params.put("deadline", System.currentTimeMillis() + 3600);
        String upToken = auth.uploadToken(bucketName, folderKey, System.currentTimeMillis() + 3600, params);

        //generate form
        RequestBody bubbleData = RequestBody.create(MediaType.parse("text/plain"), "");
        // The stored key is sent separately in the key part; the file part only carries an empty
        // body under this fixed file name.
        String fileName = "123";
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("key", folderKey)
                .addFormDataPart("token", upToken)
                .addFormDataPart("file", fileName, bubbleData)
                .build();

        // No Authorization header is sent: the upload token in the form authenticates the post.
        Request request = new Request.Builder()
                .url(endPoint)
                .post(requestBody)
                .build();

        Response response = client.newCall(request).execute();
        // Success gives the folder name twice, in the pair shape the caller expects.
        if(response.isSuccessful())
            return new Pair<>(folderName, folderName);
        else{
            // A non-2xx reply logs the service error and returns null; network errors propagate as
            // IOException.
            QiniuyunError error = new Gson().fromJson(response.body().charStream(), QiniuyunError.class);
            Log.i(TAG, error.error);
        }

        return null;
    }

    @Override
    public int uploadSingleFile(final AbsTask task, boolean resume) {
        // The local source is the task's source folder plus its file name. A missing file returns
        // 100 before any task state changes.
        File src_file = new File(task.getSrcFolder().appendPath(task.getFileName()));

        if(!src_file.exists())
            return 100;

        // A pause flag that is already set returns 7, the paused code, without sending anything.
        if(task.checkPauseFlag()){
            return 7;
        }

        // Progress restarts at 0. The resume argument is never read, so every call uploads the
        // whole file from the first byte.
        task.setTotalTransmittedSize(0);
        task.startDataTransfer();

        String fileKey = getItemKey(task.getDesFolder(), task.getFileName());
        String fileName = task.getFileName();

        StringMap params = new StringMap();
        params.put("scope", bucketName);
        params.put("deadline", System.currentTimeMillis() + 3600);
        // A fresh token for this key on each attempt, with the same scope and deadline as in
        // createFolder.
        String upToken = auth.uploadToken(bucketName, fileKey, System.currentTimeMillis() + 3600, params);

        ZoneReqInfo info = new ZoneReqInfo(accessKeyId, bucketName);

        // create RequestBody instance from file
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), src_file);

        // Called as the wrapped body is written; each chunk's byteCount is added to the task, so
        // progress adds up from the 0 set above.
        ProgressRequestListener requestListener = new ProgressRequestListener(){
            @Override
            public void onRequestProgress(long byteIndex, long byteCount, long byteSize, boolean isLast) {
                //post progress here
                task.addTransmittedSizeBy(byteCount);
            }
        };
        // The file body is wrapped so the request reports each written chunk to the listener; the
        // task is passed along too.
        RequestBody uploadBody = new MyProgressRequestBody(requestFile, requestListener, task);

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("key", fileKey)
                .addFormDataPart("token", upToken)
                .addFormDataPart("file", fileName, uploadBody)
                .build();

        // Posted to the region endpoint, with the form token as the only credential.
        Request request = new Request.Builder()
                .url(endPoint)
                .post(requestBody)
                .build();

        try {
            // The upload blocks until the service replies: a 2xx reply gives 8.
            Response response = client.newCall(request).execute();
            if(response.isSuccessful())
                return 8;
            else {
                // if task is stopped by user, return paused status directly
                if(task.getStatus() == 7 || task.getStatus() == 6)
                    return 7;

                else {
                    return 103;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

            // Network errors always give 103, whatever the task's status.
            return 103;
        }
    }

    @Override
    public int uploadFolder(final AbsTask task, boolean resume) {
        //we still do folder processing only when is new task
        if(!resume)
            task.getSubFileToTransQueue().clear();

        //create folder in des folder
        try {
            // The top remote folder is created only if it is missing. A null from createFolder
            // gives 104 and an IOException gives 103; fileExistsAt itself never throws.
            if(!fileExistsAt(task.getDesFolder(), task.getFileName(), true)) {
                if(createFolder(task.getDesFolder(), task.getFileName()) != null){

                }else{
                    return 104;
                }
            }
        }catch (IOException e){
            return 103;
        }

        //travel the src folder to get file and fill the queue
        //will not execute if task is continuing task
        if(!resume) {
            try {
                // The queue is filled from the local tree. The task size is then reset to the sum
                // of the queued files' sizes only: for a directory, a 100-byte file and a 50-byte
                // file it becomes 150.
                task.calculateSize();
                task.getSubFileToTransQueue().addAll(traverseLocalFolder(task));
            } catch (IOException e) {
                return 103;
            }

            long overall = 0;
            for (AbsFile file : task.getSubFileToTransQueue()) {
                long fileSize = file.isFile() ? file.getFileSize() : 0;
                overall += fileSize;
            }
            task.setSize(overall);
            task.setTotalTransmittedSize(0);
            task.setCompletedFilesSize(0);
        }else{
            // On resume, progress restarts from the bytes of files already completed, so a file
            // that was only partly sent is counted again from zero.
            task.setTotalTransmittedSize(task.getCompletedFilesSize());
        }

        task.startDataTransfer();

        int returned_value ;
        int fail_count = 0;
        Queue<AbsFile> error_queue = new LinkedList<>();

        //starting task_wrapper-transmitting.
        while (!task.getSubFileToTransQueue().isEmpty()) {
            // Checked before each file. Returning 7 leaves the remaining entries in the task's
            // queue for a later resume.
            if (task.checkPauseFlag()) {
                return 7;
            }

            //always get the head of the task queue
            AbsFile subFile = task.getSubFileToTransQueue().element();

            //too many failed attempts, move the file to the error queue
            if (fail_count > 3) {
                // The head entry stays at the head after a failure, so it is retried at once. Each
                // failure raises fail_count, and after four failed attempts (fail_count 4) the
                // entry is moved aside and the count reset for the next file.
                error_queue.add(subFile);
                task.getSubFileToTransQueue().remove(subFile);

                fail_count = 0;

                continue;
            }

            // Snapshot of the progress, so a failed attempt's partial bytes can be rolled back.
            long byte_counter = task.getTotalTransmittedSize();

            // Queue entries built from the local tree are expected to wrap a java.io.File.
            returned_value = uploadFileInFolder(task, (File) subFile.getOriginFile());
            // Only files are retried. A directory entry counts as done whatever uploadFileInFolder
            // returns.
            if (subFile.isFile() && returned_value != 8) {
                task.setTotalTransmittedSize(byte_counter);
                fail_count++;

                //sleep for 3 seconds
                try {
                    // A 3-second wait between attempts; an interrupt is only printed and the loop
                    // goes on.
                    Thread.sleep(3000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }else {
                fail_count = 0;
                task.getSubFileToTransQueue().remove(subFile);

                // Completed files add their full size to the folder progress; directories add 0.
                task.addFolderTransmittedSizeBy(subFile.isFile()? subFile.getFileSize() : 0);
            }
        }

        //put the failed files back into the queue; the folder task succeeds only if none failed
        task.getSubFileToTransQueue().addAll(error_queue);
        // 8 only when every entry was sent; otherwise the failed entries are back in the queue and
        // 106 is returned.
        int return_flag = task.getSubFileToTransQueue().isEmpty()? 8 : 106;

        return return_flag;
    }

    @Override
    public int uploadFileInFolder(final AbsTask task, File file) {
        // Both paths are copied, so appending to them never changes the task's own folders.
        SmartPath path = task.getSrcFolder().copy();
        SmartPath targetPath = task.getDesFolder().copy();
        String fileName = file.getName();
        String fileFolderPath = file.getParent();

        //means "file" is not under the source path
        if(!fileFolderPath.startsWith(path.namePath()))
            return 199;

        // Keeps the file's parent path relative to the source folder. For a source /sdcard/pics
        // and a file /sdcard/pics/trip/a.jpg this is /trip, which is appended to the destination
        // folder; for a file at the top level it is empty.
        fileFolderPath = fileFolderPath.substring(path.namePath().length());
        targetPath = targetPath.appendBy(fileFolderPath, fileFolderPath, true);

        //here start transmit data
        if(file.isDirectory()){
            try {

                // A directory counts as done if it already exists remotely or is created now;
                // otherwise 104, and an IOException also gives 104.
                if(fileExistsAt(targetPath, fileName, true) || createFolder(targetPath, fileName) != null)
                    return 8;
                else
                    return 104;
            }catch (IOException e){
                return 104;
            }

            //finish upload folder
        }else{
            // The file keeps its name under the mapped remote folder.
            String fileKey = getItemKey(targetPath, fileName);

            StringMap params = new StringMap();
            params.put("scope", bucketName);
            params.put("deadline", System.currentTimeMillis() + 3600);
            // Each file gets its own token, scoped to its key.
            String upToken = auth.uploadToken(bucketName, fileKey, System.currentTimeMillis() + 3600, params);

            // create RequestBody instance from file
            RequestBody requestFile = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), file);
            // Adds each written chunk to the task's progress. uploadFolder rolls this back if the
            // attempt fails.
            ProgressRequestListener requestListener = new ProgressRequestListener(){
                @Override
                public void onRequestProgress(long byteIndex, long byteCount, long byteSize, boolean isLast) {
                    //post progress here
                    task.addTransmittedSizeBy(byteCount);
                }
            };
            RequestBody uploadBody = new MyProgressRequestBody(requestFile, requestListener, task);
            // The file part has a fixed name; the stored object's name comes from the key part.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("key", fileKey)
                    .addFormDataPart("token", upToken)
                    .addFormDataPart("file", "123", uploadBody)
                    .build();

            Request request = new Request.Builder()
                    .url(endPoint)
                    .post(requestBody)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                // Same result mapping as uploadSingleFile: 8 on 2xx, 7 when the task was stopped,
                // 103 otherwise or on a network error.
                if(response.isSuccessful())
                    return 8;
                else {
                    // if task is stopped by user, return paused status directly
                    if(task.getStatus() == 7 || task.getStatus() == 6)
                        return 7;

                    else {
                        return 103;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();

                return 103;
            }
        }
    }

    private String getDomainUrl(OSSServer oss_server){
        // Same domain lookup as fetchDomainUrl, but the signer and client are built here from the
        // given server's own credentials instead of the shared fields.
        String url = "http://api.qiniu.com/v6/domain/list?tbl="+oss_server.getBucketName();
        Auth auth = Auth.create(oss_server.getAccessKeyId(),oss_server.getAccessKeySecret());
        String token = auth.signRequest(url, null, "");
        token = AUTHORIZATION_PREFIX + token;
        Request request = new Request.Builder().url(url).get()
                .addHeader(HEADER_AUTHORIZATION, token).build();
        try {
            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();

            // A non-2xx reply is turned into an IOException, which the catch below turns into a
            // null result.
            if (!response.isSuccessful()) {
                throw new IOException();
            }

            // The body is read as a raw JSON array; only its first entry is used, and an empty or
            // null list gives null.
            List<String> domains = new Gson().fromJson(response.body().charStream(), List.class);
            String domain = domains != null && domains.size() != 0 ? domains.get(0) : null;
            return domain;
        }catch (IOException e){
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int downloadSingleFile(final AbsTask task, boolean resume) {
        // The local target is the task's destination folder plus the file name.
        String targetFilePath = task.getDesFolder().appendPath(task.getFileName());
        File targetFile = new File(targetFilePath);

        // Without a download domain there is no URL to fetch from, so the method returns 103 at
        // once.
        String domain = fetchDomainUrl();
        if (TextUtils.isEmpty(domain))
            return 103;
        String fileKey = getItemKey(task.getSrcFolder(), task.getFileName());

        // Resuming continues after the bytes already on disk. For a 4096-byte local file, the
        // range becomes bytes=4096- and progress starts at 4096. A new task, or a missing file,
        // starts at 0.
        long startPos = 0;
        if(resume && targetFile.exists())
            startPos = targetFile.length();

        task.startDataTransfer();
        task.setTotalTransmittedSize(startPos);

        String range = String.format("bytes=%d-", startPos);

        InputStream inputStream = null;
        OutputStream outputStream = null;
        int flag = 8;
        byte[] buff = new byte[QINIUYUN_BUFFER_SIZE];

        // Objects are fetched by plain URL (the domain, then the key) with no Authorization
        // header.
        String url = "http://"+domain+"/"+fileKey;
        Request request = new Request.Builder().url(url)
                .addHeader("RANGE", range)
                .build();

        try{
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()){
                inputStream = response.body().byteStream();
                // The append flag follows resume, so a resumed download adds to the existing bytes
                // and a new one overwrites the file.
                outputStream = new FileOutputStream(targetFile, resume);
                int read = 0;
                while((read = inputStream.read(buff)) != -1){
                    //check if this task is paused by user
                    if(task.checkPauseFlag()) {
                        flag = 7;
                        break;
                    }

                    outputStream.write(buff, 0, read);
                    // Progress grows only by bytes actually written.
                    task.addTransmittedSizeBy(read);
                }

            }else{
                // A non-2xx reply gives 103 and leaves the local file as it was.
                flag = 103;
            }
        }catch (IOException e){
            e.printStackTrace();
            flag = 103;
        }finally {
            // Both streams are closed whatever the outcome; errors during close are ignored, so
            // the returned flag reflects the transfer only.
            if(inputStream != null){
                try{
                    inputStream.close();
                }catch (IOException e){

                }
            }

            if(outputStream != null) {
                try{
                    outputStream.flush();
                    outputStream.close();
                }catch (IOException e) {

                }
            }
        }

        return flag;
    }

    //将远程的一个文件夹拷贝到本地
    @Override
    public int downloadFolder(final AbsTask task, boolean resume) {
        //we start new "File Download Task" if is not a resume, so remove the transmitting queue
        if(!resume)
            task.getSubFileToTransQueue().clear();

        // One domain lookup serves every file in the folder.
        String domain = fetchDomainUrl();
        if (TextUtils.isEmpty(domain))
            return 103;

        File target_path = new File(task.getDesFolder().namePath());
        File des_folder = new File(task.getDesFolder().appendPath(task.getFileName()));

        // The checks run in order: the remote folder must exist (100), the local parent must exist
        // (101), and the local folder must exist or be created (104).
        if(!fileExistsAt(task.getSrcFolder(), task.getFileName(), true))
            return 100;

        if(!target_path.exists())
            return 101;

        if(!des_folder.exists() && !des_folder.mkdir())
            return 104;

        //will not execute if task is continuing task
        if(!resume) {
            try {
                task.calculateSize();
                // A new task fills its queue from the remote tree; on resume, the queue left by
                // the last run is used as is.
                task.getSubFileToTransQueue().addAll(traverseRemoteFolder(task));
            } catch (IOException e) {
                return 103;
            }

            long overall = 0;
            for (AbsFile file : task.getSubFileToTransQueue()) {
                // Only file sizes count toward the task size; directories add 0.
                long fileSize = file.isDirectory() ? 0 : file.getFileSize();
                overall += fileSize;
            }
            task.setSize(overall);
            task.setTotalTransmittedSize(0);
            task.setCompletedFilesSize(0);
        }else{
            // On resume, progress restarts from the completed files, so a file that was only
            // partly fetched is counted from zero again.
            task.setTotalTransmittedSize(task.getCompletedFilesSize());
        }

        //here start transmit data
        task.startDataTransfer();

        int returned_value;
        int fail_count = 0;
        Queue<AbsFile> error_queue = new LinkedList<>();

        //starting task_wrapper-transmitting.
        while (!task.getSubFileToTransQueue().isEmpty()) {
            // Checked before each entry. Returning 7 keeps the rest of the queue for a later
            // resume.
            if (task.checkPauseFlag()) {
                return 7;
            }

            //always get the head of the task queue
            AbsFile subFile = task.getSubFileToTransQueue().element();

            //too many failed attempts, move the file to the error queue
            if (fail_count > 3) {

                //move the unfinished task in the queue to temp queue
                error_queue.add(subFile);
                // After four failed attempts on the head entry (fail_count 4), it is set aside so
                // the remaining entries can proceed.
                task.getSubFileToTransQueue().remove(subFile);

                fail_count = 0;
                continue;
            }

            long byte_counter = task.getTotalTransmittedSize();
            // Each entry is fetched with the domain looked up once above.
            returned_value = downloadFileInFolder(task, subFile, domain);
            // Unlike the upload loop, any entry that does not return 8, directories included, is
            // rolled back and retried.
            if (returned_value != 8) {
                task.setTotalTransmittedSize(byte_counter);
                fail_count++;

                //sleep for 3 seconds
                try {
                    // A 3-second wait between attempts; an interrupt is only printed.
                    Thread.sleep(3000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }else{

                fail_count = 0;
                task.getSubFileToTransQueue().remove(subFile);

                // A completed entry leaves the queue, and a file adds its full size to the folder
                // progress.
                task.addFolderTransmittedSizeBy(subFile.isFile()? subFile.getFileSize() : 0);
            }
        }

        //put the failed files back into the queue; the folder task succeeds only if none failed
        task.getSubFileToTransQueue().addAll(error_queue);
        // 8 only if nothing is left; entries that failed are back in the queue and 106 is
        // returned.
        int return_flag =  task.getSubFileToTransQueue().isEmpty()? 8 : 106;

        return return_flag;
    }

    //if is folder, create the folder; if is file, download it.
    public int downloadFileInFolder(final AbsTask task, AbsFile file, String domain){
        // The task's folders are used directly, and appendBy's result is assigned to a local
        // variable below.
        SmartPath srcPath = task.getSrcFolder();
        SmartPath desPath = task.getDesFolder();
        String file_name = file.getFileName();
        // The domain arrives bare and gets its scheme here, so callers pass just the host.
        domain = "http://"+domain;
        String fileFolderPath = file.getFolder().namePath();

        //means "file" is not under the source path
        if(!fileFolderPath.startsWith(srcPath.namePath()))
            return 199;

        // The entry's remote folder is made relative to the source folder. For a source /a and an
        // entry in /a/sub, the relative path /sub is appended to the local destination.
        fileFolderPath = fileFolderPath.substring(srcPath.namePath().length());

        desPath = desPath.appendBy(fileFolderPath, fileFolderPath, true);

        //if is a folder, create it
        if(file.isDirectory()){
            // A local directory that already exists counts as done; otherwise mkdir decides
            // between 8 and 104.
            File des_folder = new File(desPath.appendPath(file_name));
            if(des_folder.exists())
                return 8;
            else
                return des_folder.mkdir() ? 8 : 104;
        }else{
            //this is a file, download it
            String file_key = getItemKey(file.getFolder(), file.getFileName());

            // Files are always fetched whole, with no Range header, and the local file is
            // overwritten from the start.
            File des_file = new File(desPath.appendPath(file_name));
            byte[] buff = new byte[QINIUYUN_BUFFER_SIZE];

            String url = domain+"/"+file_key;
            Request request = new Request.Builder().url(url).build();
            try{
                Response response = client.newCall(request).execute();
                // Only a 2xx reply streams data; anything else gives 103.
                if(response.isSuccessful()){
                    InputStream inputStream = response.body().byteStream();
                    OutputStream outputStream = new FileOutputStream(des_file, false);
                    try {
                        int read;

                        while((read = inputStream.read(buff)) != -1){
                            //check if this task is paused by user
                            if(task.checkPauseFlag()) {
                                // A pause returns 7 in the middle of the file, leaving a partial
                                // local file. Because the next attempt overwrites it from the
                                // start, this is harmless.
                                return 7;
                            }

                            outputStream.write(buff, 0, read);
                            task.addTransmittedSizeBy(read);
                        }

                        // Reached only after the stream ends; the finally block still closes both
                        // streams.
                        return 8;
                    }finally {
                        try{
                            inputStream.close();
                        }catch (IOException e){

                        }
                        try{
                            outputStream.close();
                        }catch (IOException e){

                        }
                    }
                }else{
                    return 103;
                }
            }catch(IOException e){
                // A network error here gives 106, where the single-file download gives 103 for the
                // same case.
                return 106;
            }
        }
    }

    /*
    * 先利用空间的接口获取一个域名列表，拿最笫一个用
    * v6/domain/list?tbl=<bucketName>
    * */
    protected String fetchDomainUrl(){
        // Uses the shared signer and client. The lookup runs once per download call, before any
        // object request.
        String url = "http://api.qiniu.com/v6/domain/list?tbl="+bucketName;
        String token = auth.signRequest(url, null, "");
        token = AUTHORIZATION_PREFIX + token;
        Request request = new Request.Builder().url(url).get()
                .addHeader(HEADER_AUTHORIZATION, token).build();

        try{
            Response response = client.newCall(request).execute();

            // Converted to IOException so the single catch below handles both network errors and
            // non-2xx replies.
            if(!response.isSuccessful()) {
                throw new IOException();
            }

            List<String> domains = new Gson().fromJson(response.body().charStream(), List.class);
            // Only the first domain is used; null means no domain could be found, which callers
            // treat as failure.
            return domains != null && domains.size() > 0? domains.get(0) : null;
        }catch (IOException e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Turns a folder path into a key prefix. Depth 0 gives "", and /a/b gives a/b/. The trailing
     * separator keeps the prefix a/ from also matching a sibling key such as ab/x.
     */
    protected String adjustPath(SmartPath fullPath) {
        //bucket is the root dir, so we treat it as "", otherwise name path begin with "/"
        return fullPath.getDepth() == 0? "" : StringUtil.trimStart(fullPath.namePath(), File.separator) + File.separator;
    }

    protected String getItemKey(SmartPath fullPath, String fileName) {
         // Keys never start with the separator: if the appended path is /a/x.txt, the key is
         // a/x.txt.
         return StringUtil.trimStart(fullPath.appendPath(fileName), File.separator);
    }

    protected String getItemKey(SmartPath fullPath) {
        // The same key rule, applied to a full file path, such as /a/x.txt giving a/x.txt.
        return StringUtil.trimStart(fullPath.namePath(), File.separator);
    }

    /**
     * Prepare for transmitting.
     *
     * @return : the object provided by the base implementation.
     */
    @Override
    public Object prepareForTransmitting() {
        return super.prepareForTransmitting();
    }

    /**
     * Prepare for receiving a file.
     *
     * @return : the object provided by the base implementation.
     */
    @Override
    public Object prepareForReceiving() {
        return super.prepareForReceiving();
    }

    /**
     * Open a file for reading data from it, starting at the given position.
     *
     * @param fullPath : file path to open
     * @param startPos : start position to reset
     * @return : a reader that contains an InputStream for reading data from file, or null on failure.
     */
    @Override
    public BytesReader openFileInputStream(SmartPath fullPath, long startPos, Object options) {
        // Stays null on any failure (no domain, a non-2xx reply or a network error), so callers
        // must check for null. The options argument is not read.
        QiniuyunBytesReader result = null;
        String domain = fetchDomainUrl();
        if (TextUtils.isEmpty(domain))
            return null;
        String fileKey = getItemKey(fullPath);
        // The Range header starts at startPos, so the stream begins at that offset of the object.
        String range = String.format("bytes=%d-", startPos);
        String url = "http://"+domain+"/"+fileKey;

        Log.e(TAG, "openFileInputStream: " + url);
        Request request = new Request.Builder().url(url)
                .addHeader("RANGE", range)
                .build();

        try{
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()){
                result = new QiniuyunBytesReader();
                // Records the offset that was already skipped, with the body stream for the caller
                // to read.
                result.skippedBytes = startPos;
                result.inputStream = response.body().byteStream();
            }
        }catch (IOException e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Open a file for writing data to it. The upload runs asynchronously and its
     * result is put into the writer's blocking queue.
     *
     * @param fullPath : file path to open
     * @param startPos : start position to reset
     * @return : a writer whose request body receives the data to upload.
     */
    @Override
    public BytesWriter openFileOutputStream(SmartPath fullPath, long startPos, boolean forceCreateNew, Object options) {
        // The upload is started in the background and this method returns right away. The caller
        // supplies the bytes through the writer's requestBody and learns the outcome by taking one
        // boolean from its blockingQueue. forceCreateNew and options are not read.
        final QiniuyunBytesWriter writer = new QiniuyunBytesWriter();
        String fileKey = getItemKey(fullPath);

        StringMap params = new StringMap();
        params.put("scope", bucketName);
        params.put("deadline", System.currentTimeMillis() + 3600);
        String upToken = auth.uploadToken(bucketName, fileKey, System.currentTimeMillis() + 3600, params);

        ZoneReqInfo info = new ZoneReqInfo(accessKeyId, bucketName);

        // Built with startPos; this body is sent as the form's file part and is also handed to the
        // writer.
        TestProgressRequestBody uploadBody = new TestProgressRequestBody(startPos);

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("key", fileKey)
                .addFormDataPart("token", upToken)
                .addFormDataPart("file", fullPath.getLastName(), uploadBody)
                .build();

        // Posted to a fixed upload host rather than endPoint, through a new client that has the
        // library's default timeouts.
        Request request = new Request.Builder()
                .url("http://upload.qiniup.com/")
                .post(requestBody)
                .build();

        // Set before the call is queued, so the writer holds the same body that OkHttp will send.
        writer.requestBody = uploadBody;
        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "qiniuyun upload failed");
                try {
                    // A transport failure reports false to whoever is waiting on the writer.
                    writer.blockingQueue.put(false);
                }catch (InterruptedException re){
                    re.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(TAG, "qiniuyun upload success");

                try {
                    // The log line is written for any reply, but the queued value is true only for
                    // a 2xx status.
                    writer.blockingQueue.put(response.isSuccessful());
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        });

        return writer;
    }

    /**
     * Not supported for this protocol.
     *
     * @param url    url
     * @param stream buffered output stream
     * @return always false
     */
    @Override
    public boolean downloadFileToStream(String url, OutputStream stream) {
        return false;
    }

    /**
     * Put the playback uri of the file into the given map.
     *
     * @param args : map that receives the data
     * @param file : File to open
     */
    @Override
    public int initVideoMessage(Map<String, String> args, AbsFile file) {
        // The domain comes from a lookup made with the server's own credentials.
        String domain = getDomainUrl((OSSServer)mServer);
        // The name path is percent-encoded with "/" left as is, so /v/my clip.mp4 becomes
        // /v/my%20clip.mp4. It already begins with "/", so no separator is added after the domain.
        String imps = Uri.encode(file.getFullPath().namePath(), "/");
        args.put("uri", "http://"+domain+imps);
        // Always returns 0 once the uri is stored.
        return 0;
    }

    /**
     * Not implemented for this protocol.
     *
     * @param task client task
     * @param sourceFile source file
     * @return always 0
     */
    @Override
    public int downloadFileInFolder(AbsTask task, AbsFile sourceFile) {
        // This class's folder download calls the overload that takes a domain, never this one.
        return 0;
    }

    /**
     * For cloud servers
     *
     * @param allow : Allow or not the renaming action
     * @return : The return flag
     */
    @Override
    public boolean isSupportRename(boolean allow) {
        // Returns the opposite of its argument: true gives false, and false gives true.
        return !allow;
    }
}
