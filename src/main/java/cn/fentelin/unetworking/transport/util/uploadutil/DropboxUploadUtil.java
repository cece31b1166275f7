/*
 * Uploads one local file to Dropbox through an upload session over OkHttp, in chunks of up to 2
 * MiB. uploadSingleFile resumes from the task's stored session and byte count, or starts a new
 * session when there is none or it is older than 48 hours. It then appends chunks read from the
 * file at the task's transmitted offset until the whole file is sent or the task is paused. The
 * session is finished only when every byte has been sent. The task holds all shared state: session
 * id, session time and the running transmitted size, which the request body's progress listener
 * advances as bytes are written.
 */
package cn.fentelin.unetworking.transport.util.uploadutil;

import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.unetworking.transport.util.ProgressRequestBody;
import cn.fentelin.unetworking.transport.util.ProgressRequestListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxUploadUtil {
    private static final String TAG = "DropboxUploadUtil";
    private static final int UPLOAD_SIZE_APPEND = 2 * 1024 * 1024;

    /**
     * Blocks on each HTTP call, and errors from start, append or finish propagate to the caller as
     * IOException or JSONException.
     */
    public static void uploadSingleFile(OkHttpClient client, final AbsTask task, String accessToken) throws IOException, JSONException {
        // 172800 seconds is 48 hours; a missing or expired session restarts the upload from byte
        // 0.
        if(TextUtils.isEmpty(task.getSessionId()) || (System.currentTimeMillis() - task.getSessionTime() > 172800 * 1000)){
            task.setTotalTransmittedSize(0);
            uploadStart(client,task,accessToken);
        }


        String srcFilePart = task.getSrcFolder().nameString()+"/"+task.getFileName();
        final InputStream is = new FileInputStream(srcFilePart);
        // The stream starts after the bytes already accepted in an earlier run, which matches the
        // offset sent with each append.
        is.skip(task.getTotalTransmittedSize());
        task.startDataTransfer();
        // Pause is checked only between chunks, so a chunk in flight is sent in full.
        while(task.getTotalTransmittedSize()<task.getFileSize() && !task.checkPauseFlag()){
            uploadAppend(client,task,accessToken,is);
        }
        is.close();

        // A paused run leaves the size short of the file size, so the session stays open for a
        // later resume.
        if(task.getTotalTransmittedSize()==task.getFileSize()){
            uploadFinish(client,task,accessToken);
        }
    }

    /**
     * Opens a session with an empty body and stores the returned session_id and the current time
     * on the task.
     */
    private static void uploadStart(OkHttpClient client, AbsTask task, String accessToken) throws IOException, JSONException {
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Authorization","Bearer "+accessToken);

        JSONObject arg = new JSONObject();
        arg.putOpt("close", false);
        builder.addHeader("Dropbox-API-Arg",arg.toString());
        builder.addHeader("Content-Type","application/octet-stream");

        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), new byte[0]);

        Request request = builder.url("https://content.dropboxapi.com/2/files/upload_session/start")
                .tag(task)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();
        String resultString = response.body().string();
        Log.e(TAG, "uploadStart: "+resultString);
        JSONObject result = new JSONObject(resultString);
        task.setSessionId(result.getString("session_id"));
        task.setSessionTime(System.currentTimeMillis());
    }

    /**
     * Sends the next chunk at a cursor offset equal to the bytes transmitted so far. The chunk
     * length is the smaller of the remaining bytes and 2 MiB: with 5242880 total and 4194304 sent,
     * remain is 1048576 and that many bytes are read.
     */
    private static void uploadAppend(OkHttpClient client,  AbsTask task, String accessToken, InputStream is) throws JSONException, IOException {
        Log.e(TAG, "uploadAppend: "+task.getSessionId() );
        JSONObject arg = new JSONObject();

        JSONObject cursor = new JSONObject();

        cursor.putOpt("session_id",task.getSessionId());
        cursor.put("offset", task.getTotalTransmittedSize());
        arg.putOpt("cursor",cursor);
        arg.putOpt("close", false);

        Request.Builder builder = new Request.Builder();
        builder.addHeader("Authorization","Bearer "+accessToken);
        builder.addHeader("Dropbox-API-Arg",arg.toString());
        builder.addHeader("Content-Type","application/octet-stream");

        long remain = task.getFileSize() - task.getTotalTransmittedSize();
        int readLength;
        byte[] sData;
        if(remain < UPLOAD_SIZE_APPEND){
            readLength = (int) remain;
        }else{
            readLength = UPLOAD_SIZE_APPEND;;
        }
        sData = new byte[readLength];
        is.read(sData);
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), sData);
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(body, new ProgressRequestListener() {
            @Override
            public void onRequestProgress(long bytesWritten, long addLength, long contentLength, boolean done) {
                Log.e(TAG, "onRequestProgress() called with: bytesWritten = [" + bytesWritten + "], addLength = [" + addLength + "], contentLength = [" + contentLength + "], done = [" + done + "]");
                // The task's transmitted size grows while the body is being written, before the
                // server replies.
                task.addTransmittedSizeBy(addLength);
            }
        });

        Request request = builder.url("https://content.dropboxapi.com/2/files/upload_session/append_v2").post(progressRequestBody).build();
        // Saved so that a rejected response rolls back the progress counted during the write,
        // keeping the next cursor offset at the last accepted byte.
        long sizeBefore = task.getTotalTransmittedSize();
        Response response = client.newCall(request).execute();
        response.close();
        if(!response.isSuccessful()){
            task.setTotalTransmittedSize(sizeBefore);
            throw new IOException("uploadAppend failed: " + response.code());
        }
    }

    /**
     * Commits the session to the destination folder under the same file name, with the offset
     * equal to the file size at this point. Mode add with autorename makes a name clash produce a
     * renamed file rather than an overwrite.
     */
    private static void uploadFinish(OkHttpClient client, AbsTask task, String accessToken) throws JSONException, IOException {
        Log.e(TAG, "uploadAppend: "+task.getSessionId() );
        String desFilePart = task.getDesFolder().namePath()+"/"+task.getFileName();

        Request.Builder builder = new Request.Builder();
        builder.addHeader("Authorization","Bearer "+accessToken);

        JSONObject cursor = new JSONObject();
        cursor.putOpt("session_id",task.getSessionId());
        cursor.put("offset", task.getTotalTransmittedSize());

        JSONObject commit = new JSONObject();
        commit.putOpt("path",desFilePart);
        commit.put("mode", "add");
        commit.put("mute", false);
        commit.put("autorename", true);

        JSONObject arg = new JSONObject();
        arg.putOpt("cursor",cursor);
        arg.putOpt("commit", commit);
        builder.addHeader("Dropbox-API-Arg",arg.toString());
        builder.addHeader("Content-Type","application/octet-stream");

        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), new byte[0]);

        Request request = builder.url("https://content.dropboxapi.com/2/files/upload_session/finish").tag(task).post(body).build();
        Response response = client.newCall(request).execute();
        String resultString = response.body().string();
        Log.e(TAG, "uploadFinish: "+resultString);
        if(!response.isSuccessful()){
            throw new IOException("uploadFinish failed: " + response.code());
        }
    }
}
