/*
 * Contract for byte sinks: write a slice, check readiness, then close.
 */
package cn.fentelin.unetworking.transport.model.writer;

import java.io.IOException;

public interface IWriter {
    void write(byte[] bytes, int offset, int length) throws IOException;

    boolean isValid();
    void closeFileConnection();
}
