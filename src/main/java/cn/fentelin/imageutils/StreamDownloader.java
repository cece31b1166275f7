/*
 * Declares how a file path maps to a URL string and how a URL's content is written to a stream.
 */
package cn.fentelin.imageutils;

import java.io.OutputStream;

public interface StreamDownloader {
    String getURLString(String filePath);
    boolean downloadToStream(String url,OutputStream os);
}
