/*
 * Reads an SMB file through a random-access handle. The reader is valid whenever the handle is
 * set, and closing it closes the handle and prints any failure.
 */
package cn.fentelin.unetworking.transport.model.reader;

import java.io.IOException;

import jcifs.smb.SmbRandomAccessFile;

public class SambaBytesReader extends BytesReader {
    public SmbRandomAccessFile sraf;

    @Override
    public int read(byte[] buffer) throws IOException {
        // Without a handle the read fails with an IOException instead of a null access.
        if (sraf == null)
            throw new IOException("input is null");

        return sraf.read(buffer);
    }

    @Override
    public boolean isValid() {
        return sraf != null;
    }

    @Override
    public void closeFileConnection() {
        if (sraf != null) {
            try {
                sraf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
