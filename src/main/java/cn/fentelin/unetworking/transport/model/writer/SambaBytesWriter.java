package cn.fentelin.unetworking.transport.model.writer;

/**
 * Adds nothing to StreamWriter; only the type differs.
 */
public class SambaBytesWriter extends StreamWriter {
}
