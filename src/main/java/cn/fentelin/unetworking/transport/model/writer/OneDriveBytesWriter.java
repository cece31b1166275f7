/*
 * Uploads through OkHttp with one ranged PUT per write call to the preset uploadURL. The
 * transmitted counter gives each chunk's start, so writes must come in file order, and client,
 * uploadURL and totalSize must be set first. A failed response repeats the same range, up to five
 * attempts in all, before an IOException.
 */
package cn.fentelin.unetworking.transport.model.writer;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OneDriveBytesWriter extends BytesWriter{

    public String uploadURL;
    public long totalSize;
    private final String rangeFormat = "bytes %d-%d/%d";
    public OkHttpClient client;

    private long transmitted = 0;

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        int i = 0;
        while(true) {
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("text/x-markdown"), buf, off, len);
            // Example: with 1000 bytes already sent, len 500 and totalSize 4000, Content-Range is
            // "bytes 1000-1499/4000".
            Request request = new Request.Builder()
                    .url(uploadURL)
                    .addHeader("Content-Length", String.valueOf(totalSize))
                    .addHeader("Content-Range", String.format(rangeFormat, transmitted, transmitted + len - 1, totalSize))
                    .put(requestBody)
                    .build();
            Response response = client.newCall(request).execute();
            boolean successful = response.isSuccessful();
            // Closed on both success and failure so the connection is released before any retry.
            response.body().close();
            if (successful) {
                transmitted += len;
                break;
            }
            i++;
            if (i >= 5) {
                throw new IOException("write failed");
            }
        }
    }

    @Override
    public void closeFileConnection() {
        return;
    }

    @Override
    public boolean isValid() {
        return client != null && !TextUtils.isEmpty(uploadURL);
    }
}
