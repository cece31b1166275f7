/*
 * Uploads a file of known size to Dropbox through an upload session, sorting incoming bytes into
 * three buffers by position. The first 200 KiB go out with upload_session/start, which returns the
 * session id. Middle bytes are sent with append_v2 in batches of about 2 MiB at the session
 * offset. The tail goes out with upload_session/finish, together with the commit path, once every
 * byte has arrived. fileSize must be set before the first write; startOffset counts bytes
 * received, while uploadOffset counts bytes the server has accepted.
 */
package cn.fentelin.unetworking.transport.model.writer;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class DropboxMultipleBytesWriter extends BytesWriter {
    private static final String TAG = "DropboxMultipleBytesWri";

    public String token;
    public String serverFilePath;
    public int fileSize;
    private OkHttpClient okHttpClient;
    /**
     * Size of the session-start chunk, and also the remaining-bytes threshold below which incoming
     * bytes go to the tail buffer.
     */
    private final int UPLOAD_SIZE_START = 200 * 1024;
    /**
     * Append batch size; the middle buffer gets 8 KiB extra so that one write can push it past a
     * full batch before it is flushed.
     */
    private final int sliceSize = 2 * 1024 * 1024;

    private byte[] startData;
    private int startDataLength;
    private byte[] data;
    private int dataLength;
    private byte[] finishData;
    private int finishDataLength;
    private String sessionId;
    /**
     * Bytes received so far over all writes; it is advanced once per write, after the bytes are
     * sorted.
     */
    public long startOffset;
    /**
     * Bytes the server has accepted, sent as the cursor offset in append and finish requests.
     */
    private long uploadOffset;

    /**
     * Builds one OkHttpClient lazily, with 200-second connect, read and write timeouts, and reuses
     * it on later calls.
     */
    public OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(200, TimeUnit.SECONDS);
            builder.readTimeout(200, TimeUnit.SECONDS);
            builder.writeTimeout(200, TimeUnit.SECONDS);
            okHttpClient = builder.build();
        }
        return okHttpClient;
    }

    @Override
    public void closeFileConnection() {

    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException {
        // Bytes go to the session start, the final chunk, or the middle append buffer
        for (int i = 0; i < len; i++) {
            // This check uses startOffset + i, so one write can cross the 200 KiB boundary byte by
            // byte.
            if (startOffset + i < UPLOAD_SIZE_START) {
                if (startData == null) {
                    startData = new byte[UPLOAD_SIZE_START];
                }
                startData[startDataLength++] = data[off + i];
            } else if (fileSize - startOffset < UPLOAD_SIZE_START) {
                if (finishData == null) {
                    finishData = new byte[UPLOAD_SIZE_START];
                }
                finishData[finishDataLength++] = data[off + i];
            } else {
                if (this.data == null) {
                    this.data = new byte[sliceSize + 8 * 1024];
                }
                this.data[dataLength++] = data[off + i];
            }
        }
        startOffset += len;
        // Example: with 64 KiB writes, the fourth write puts 8 KiB into the start buffer to fill
        // it and 56 KiB into the middle buffer, and only the session start is sent on that call.
        if (startDataLength == UPLOAD_SIZE_START) {
            if (!uploadStart())
                throw new IOException();
        } else {
            // On the write that delivers the last byte, the tail buffer goes out with the finish
            // request.
            if (startOffset == fileSize) {
                if (!uploadFinishV2())
                    throw new IOException();
            } else {
                // Middle bytes are appended once a batch reaches 2 MiB, or once tail bytes have
                // begun to arrive, which flushes a partial batch before the finish.
                if (finishDataLength != 0
                        || dataLength >= sliceSize)
                    if (dataLength != 0 && !append())
                        throw new IOException();
            }
        }
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(token)
                && !TextUtils.isEmpty(serverFilePath);
    }

    /**
     * Sends the first 200 KiB with close=false to open the session and keeps the returned
     * session_id, which the append and finish requests need.
     */
    private boolean uploadStart() {
        Log.e(TAG, "uploadStart: ");
        // okhttp自动设置Content-Length头
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("Authorization", "Bearer " + token);
        JSONObject fileJSON = new JSONObject();
        try {
            fileJSON.putOpt("close", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestBuilder.addHeader("Dropbox-API-Arg", fileJSON.toString());
        requestBuilder.addHeader("Content-Type", "application/octet-stream");
        try {
            byte[] slice = Arrays.copyOf(startData, startDataLength);
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), slice);
            Request request = requestBuilder.url("https://content.dropboxapi.com/2/files/upload_session/start").post(fileBody).build();
            Response response = getOkHttpClient().newCall(request).execute();
            ResponseBody body = response.body();
            String result = body.string();
            sessionId = (new JSONObject(result)).getString("session_id");
            // Advancing by the full start size matches the bytes sent, because this runs only when
            // the start buffer is full.
            uploadOffset += UPLOAD_SIZE_START;
            startDataLength = 0;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appends the middle buffer at the current uploadOffset; a non-2xx response returns false
     * without moving the offset or clearing the buffer.
     */
    private boolean append() {
        Log.e(TAG, "append: ");
        try {
            JSONObject fileJSON = new JSONObject();
            try {
                JSONObject cursor = new JSONObject();
                cursor.putOpt("session_id", sessionId);
                cursor.put("offset", uploadOffset);
                fileJSON.putOpt("cursor", cursor);
                fileJSON.putOpt("close", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // okhttp自动设置Content-Length头
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader("Authorization", "Bearer " + token);
            requestBuilder.addHeader("Dropbox-API-Arg", fileJSON.toString());
            requestBuilder.addHeader("Content-Type", "application/octet-stream");
            byte[] slice = Arrays.copyOf(data, dataLength);
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), slice);
            Request request = requestBuilder.url("https://content.dropboxapi.com/2/files/upload_session/append_v2").post(fileBody).build();
            Response response = getOkHttpClient().newCall(request).execute();
            ResponseBody body = response.body();
            String result = body.string();
            Log.e(TAG, "append:result " + result);
            if (!response.isSuccessful())
                return false;
            // The offset advances only after a successful response, so the next cursor points just
            // past these bytes.
            uploadOffset += dataLength;
            dataLength = 0;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the tail with a cursor and a commit that adds the file at serverFilePath with
     * autorename set; it reports success when the response JSON has no error field.
     */
    private boolean finish() {
        Log.e(TAG, "finish: ");
        // okhttp自动设置Content-Length头
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("Authorization", "Bearer " + token);
        try {
            JSONObject cursor = new JSONObject();
            cursor.putOpt("session_id", sessionId);
            cursor.put("offset", uploadOffset);
            JSONObject commit = new JSONObject();
            commit.putOpt("path", serverFilePath);
            commit.put("mode", "add");
            commit.put("mute", false);
            commit.put("autorename", true);
            JSONObject fileJSON = new JSONObject();
            fileJSON.putOpt("cursor", cursor);
            fileJSON.putOpt("commit", commit);
            requestBuilder.addHeader("Dropbox-API-Arg", fileJSON.toString());
            requestBuilder.addHeader("Content-Type", "application/octet-stream");
            byte[] data = Arrays.copyOf(finishData, finishDataLength);
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), data);
            Request request = requestBuilder.url("https://content.dropboxapi.com/2/files/upload_session/finish").post(fileBody).build();
            Response response = getOkHttpClient().newCall(request).execute();
            ResponseBody body = response.body();
            String result = body.string();
            Log.e(TAG, "finish: " + result);
            JSONObject resultJSON = new JSONObject(result);
            return resultJSON.isNull("error");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the same finish request as finish, but over HttpURLConnection with 30-second timeouts
     * and a chunked body. Success means the response stream opened, since getInputStream throws on
     * an HTTP error status.
     */
    private boolean uploadFinishV2() {
        try {
            URL url = new URL("https://content.dropboxapi.com/2/files/upload_session/finish");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            JSONObject cursor = new JSONObject();
            cursor.putOpt("session_id", sessionId);
            cursor.put("offset", uploadOffset);
            JSONObject commit = new JSONObject();
            commit.putOpt("path", serverFilePath);
            commit.put("mode", "add");
            commit.put("mute", false);
            commit.put("autorename", true);
            JSONObject fileJSON = new JSONObject();
            fileJSON.putOpt("cursor", cursor);
            fileJSON.putOpt("commit", commit);

            urlConnection.setRequestProperty("Dropbox-API-Arg", fileJSON.toString());
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream os = urlConnection.getOutputStream();
            os.write(finishData, 0, finishDataLength);
            os.flush();
            os.close();
            InputStream is = urlConnection.getInputStream();
            is.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
