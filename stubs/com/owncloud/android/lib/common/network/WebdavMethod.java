// Replacement for the ownCloud Android library (not served by any registry): WebDAV request methods for commons-httpclient 3.1.
package com.owncloud.android.lib.common.network;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

import java.io.UnsupportedEncodingException;

/** An HTTP method with any name (PROPFIND, MKCOL, MOVE, COPY, ...) and an optional body. */
public class WebdavMethod extends EntityEnclosingMethod {

    public static final String PROPFIND = "PROPFIND";
    public static final String MKCOL = "MKCOL";
    public static final String MOVE = "MOVE";
    public static final String COPY = "COPY";

    public static final String DAV_NS = "DAV:";
    public static final String OC_NS = "http://owncloud.org/ns";

    /** Properties asked for in every PROPFIND. */
    private static final String PROPFIND_BODY =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\" xmlns:oc=\"" + OC_NS + "\">"
            + "<d:prop>"
            + "<d:resourcetype/><d:getcontentlength/><d:getlastmodified/>"
            + "<d:getcontenttype/><d:getetag/><d:creationdate/>"
            + "<oc:permissions/><oc:id/>"
            + "</d:prop>"
            + "</d:propfind>";

    private final String mName;

    /** @param uri absolute, already percent-encoded URI */
    public WebdavMethod(String name, String uri) {
        super(uri);
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    /** PROPFIND with the standard property list; depth 0 or 1. */
    public static WebdavMethod propfind(String uri, int depth) {
        WebdavMethod method = new WebdavMethod(PROPFIND, uri);
        method.setRequestHeader("Depth", String.valueOf(depth));
        try {
            method.setRequestEntity(new StringRequestEntity(PROPFIND_BODY, "application/xml", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return method;
    }

    /** MOVE or COPY to an absolute, encoded destination URI. */
    public static WebdavMethod moveOrCopy(String name, String srcUri, String dstUri, boolean overwrite) {
        WebdavMethod method = new WebdavMethod(name, srcUri);
        method.setRequestHeader("Destination", dstUri);
        method.setRequestHeader("Overwrite", overwrite ? "T" : "F");
        if (COPY.equals(name)) {
            method.setRequestHeader("Depth", "infinity");
        }
        return method;
    }
}
