/*
 * A test that AbsFile.filter applies to decide which files to keep.
 */
package cn.fentelin.unetworking.transport.model.file;

public interface AbsFileFilter {
    boolean accept(AbsFile file);
}
