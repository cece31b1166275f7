/*
 * OkHttp request body that sends a fixed byte array with a given media type.
 */
package cn.fentelin.unetworking.transport.util.uploadutil;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class BoxRequestBody extends RequestBody {
    private MediaType mediaType;
    private byte[] content;
    public BoxRequestBody(MediaType mediaType, byte[] content) {
        this.mediaType=mediaType;
        this.content=content;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() throws IOException {
        // Reporting the array length lets OkHttp send a fixed Content-Length; writeTo writes the
        // whole array on each call.
        return content.length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        sink.write(content,0,content.length);
    }
}
