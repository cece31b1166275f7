/*
 * Streams a file as an HTTP request body in 4096-byte chunks and, when a ProgressCallBack is set,
 * reports the size of each chunk right after it is written, so a caller can total the bytes sent.
 */
package cn.fentelin.unetworking.transport.util.sugarsyncutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.FileRequestEntity;

public class CustomFileRequestEntity extends FileRequestEntity {

    File file;
    public CustomFileRequestEntity(File file, String contentType) {
        super(file, contentType);
        this.file=file;
    }

    private ProgressCallBack callBack;

    @Override
    public void writeRequest(OutputStream paramOutputStream) throws IOException {
        byte[] arrayOfByte = new byte[4096];
        InputStream localInputStream = new FileInputStream(this.file);
        try {

            int localInt;
            while ((localInt = localInputStream.read(arrayOfByte)) >= 0) {
                paramOutputStream.write(arrayOfByte, 0, localInt);
                if (callBack != null) callBack.add(localInt);
            }
            return;
        } finally {
            // Runs even if a write fails partway, so the file handle is released either way.
            localInputStream.close();
        }
    }

    public void setProgressCallBack(ProgressCallBack progressCallBack) {
        this.callBack = progressCallBack;
    }

    /**
     * Receives per-chunk counts, not a running total, so the implementer sums them to get the
     * bytes sent so far.
     */
    public interface ProgressCallBack {


        void add(int bytes);
    }
}
