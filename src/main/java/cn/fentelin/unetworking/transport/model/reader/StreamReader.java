/*
 * Reads bytes from the InputStream held in the public inputStream field, which a subclass or
 * caller sets. While the field is null, isValid reports false and read throws IOException.
 */
package cn.fentelin.unetworking.transport.model.reader;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamReader extends BytesReader {
    public InputStream inputStream;


    @Override
    public int read(byte[] buffer) throws IOException {
        if (inputStream == null)
            throw new IOException("input stream is null!");

        // Returns the number of bytes read, or -1 at end of stream.
        return inputStream.read(buffer);
    }

    @Override
    public boolean isValid() {
        return inputStream != null;
    }


    @Override
    public void closeFileConnection() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // A close failure is printed and swallowed.
                e.printStackTrace();
            }
        }
    }
}
