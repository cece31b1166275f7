/*
 * Supplies an upload body to commons-httpclient by reading the task's source file in 8 KiB chunks.
 * Each chunk written adds to the task's transmitted size, which is how progress becomes visible.
 * The declared length is the task's file size.
 */
package cn.fentelin.unetworking.transport.model.entity.webdav;

import org.apache.commons.httpclient.methods.RequestEntity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cn.fentelin.unetworking.transport.transmit.AbsTask;

/**
 * PUT body streaming the task's local source file, counting the sent bytes on the task.
 */
public class TransmitTaskRequestEntity implements RequestEntity {

    private static final int BUFFER_SIZE = 8 * 1024;
    private final AbsTask task;
    private final String contentType;

    public TransmitTaskRequestEntity(AbsTask task, String contentType) {
        this.task = task;
        this.contentType = contentType;
    }

    @Override
    public void writeRequest(OutputStream out) throws IOException {
        InputStream in = new FileInputStream(task.getSrcFolder().appendPath(task.getFileName()));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            // The pause flag is checked before every read, so a pause ends the body after the
            // current chunk. The finally block closes the file either way.
            while (!task.checkPauseFlag() && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                task.addTransmittedSizeBy(n);
            }
        } finally {
            in.close();
        }
    }

    @Override
    public long getContentLength() {
        return task.getFileSize();
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public boolean isRepeatable() {
        // false: the file stream is read only once, so the client cannot send this body a second
        // time by itself.
        return false;
    }
}
