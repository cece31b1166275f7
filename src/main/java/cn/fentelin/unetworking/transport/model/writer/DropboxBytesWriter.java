/*
 * Collects a whole file in memory and uploads it to Dropbox with one files/upload call once the
 * last byte arrives. fileSize must be set before the first write because it sizes the buffer, and
 * isValid checks token and serverFilePath. uploadV2 sends the buffer over HttpURLConnection with a
 * bearer token and the target path in the Dropbox-API-Arg header. write turns a false result into
 * an IOException.
 */
package cn.fentelin.unetworking.transport.model.writer;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class DropboxBytesWriter extends BytesWriter {
    private static final String TAG = "DropboxBytesWriter";

    /**
     * Exact number of bytes expected; the upload starts when the buffered length equals it.
     */
    public int fileSize;
    public String token;
    public String serverFilePath;
    private byte[] data;
    private int dataLength;

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(token)
                && !TextUtils.isEmpty(serverFilePath);
    }

    @Override
    public void closeFileConnection() {

    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException {
        Log.e(TAG, "write: " + len);
        // The buffer is allocated on the first write, so setting fileSize later has no effect.
        if (this.data == null) {
            this.data = new byte[fileSize];
        }
        for (int i = 0; i < len; i++) {
            this.data[dataLength++] = data[off + i];
        }
        if (dataLength == fileSize) {
            if (!uploadV2())
                throw new IOException();
        }
    }

    private boolean uploadV2() {
        try {
            URL url = new URL("https://content.dropboxapi.com/2/files/upload");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // A chunk length of 0 lets HttpURLConnection choose its default chunk size, so the
            // body streams without a Content-Length header.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(200000);
            urlConnection.setReadTimeout(200000);
            urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            JSONObject fileJSON = new JSONObject();
            try {
                // The JSON argument carries only the destination path.
                fileJSON.putOpt("path", serverFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            urlConnection.setRequestProperty("Dropbox-API-Arg", fileJSON.toString());
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream os = urlConnection.getOutputStream();
            os.write(data, 0, dataLength);
            os.flush();
            os.close();
            // Opening the response stream completes the request; HttpURLConnection throws here on
            // an HTTP error status, which makes the method return false.
            InputStream is = urlConnection.getInputStream();
            is.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
