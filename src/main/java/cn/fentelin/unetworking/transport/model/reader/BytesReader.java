/*
 * Abstract base that gives every reader a public skipped-byte counter starting at zero.
 */
package cn.fentelin.unetworking.transport.model.reader;

public abstract class BytesReader implements IReader{
    public long skippedBytes = 0;



}
