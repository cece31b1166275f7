/*
 * Stream-backed writer that adds nothing to what StreamWriter already provides.
 */
package cn.fentelin.unetworking.transport.model.writer;

public class LocalBytesWriter extends StreamWriter {


}
