/*
 * Contract for byte sources that fill a buffer, report whether they are usable, and close their
 * underlying connection.
 */
package cn.fentelin.unetworking.transport.model.reader;

import java.io.IOException;

public interface IReader {
    public int read(byte buffer[]) throws IOException;

    public boolean isValid();


    public void closeFileConnection();
}
