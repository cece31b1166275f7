/*
 * Writes bytes straight to a public OutputStream that callers assign from outside. The writer
 * counts as valid only once that stream is set, and closing flushes and then closes it.
 */
package cn.fentelin.unetworking.transport.model.writer;

import java.io.IOException;
import java.io.OutputStream;

public abstract class StreamWriter extends BytesWriter{

    public OutputStream outputStream;

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        if (outputStream==null){
            throw new IOException("output stream is null!");
        }
        outputStream.write(bytes,offset,length);
    }

    @Override
    public boolean isValid() {
        return outputStream!=null;
    }

    @Override
    public void closeFileConnection() {
        // Flush and close failures are printed, not thrown, so closing never fails the caller.
        if (outputStream!=null){
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
