/*
 * Base for writers that adds a public count of skipped bytes.
 */
package cn.fentelin.unetworking.transport.model.writer;

public abstract class BytesWriter implements IWriter {

    public long skippedBytes = 0;

}
