/*
 * Reads bytes from the RandomAccessFile that callers assign to the public raf field; until it is
 * set, isValid is false and reads throw IOException.
 */
package cn.fentelin.unetworking.transport.model.reader;

import java.io.IOException;
import java.io.RandomAccessFile;

public class LocalBytesReader extends BytesReader {
    public RandomAccessFile raf;


    @Override
    public int read(byte[] buffer) throws IOException {
        if (raf == null)
            throw new IOException("input is null");

        // Returns the number of bytes read, or -1 at end of file.
        return raf.read(buffer);
    }

    @Override
    public boolean isValid() {
        return raf != null;
    }

    @Override
    public void closeFileConnection() {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                // A close failure is only printed, so callers never see it.
                e.printStackTrace();
            }
        }
    }
}
