// Replacement for the ownCloud Android library (not served by any registry): shared helpers of the file operations.
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.MultiStatusParser;
import com.owncloud.android.lib.common.network.WebdavMethod;
import com.owncloud.android.lib.common.network.WebdavUtils;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.common.operations.RemoteOperationResult.ResultCode;

import org.apache.commons.httpclient.HttpStatus;

import java.util.Date;

/** Path handling, URI building and PROPFIND entry conversion. */
final class FileOps {

    private FileOps() {
    }

    /** Ensures a leading "/"; null or "" become "/". */
    static String normalize(String path) {
        if (path == null || path.length() == 0) {
            return "/";
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    static String withTrailingSlash(String path) {
        String p = normalize(path);
        return p.endsWith("/") ? p : p + "/";
    }

    static String withoutTrailingSlash(String path) {
        String p = normalize(path);
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** Parent folder of a path, ending with "/". */
    static String parentOf(String path) {
        String p = withoutTrailingSlash(path);
        int slash = p.lastIndexOf('/');
        return slash <= 0 ? "/" : p.substring(0, slash + 1);
    }

    static String uri(OwnCloudClient client, String path) {
        return client.getWebdavUri() + WebdavUtils.encodePath(normalize(path));
    }

    /** MOVE or COPY shared by the move, copy and rename operations. */
    static RemoteOperationResult moveOrCopy(OwnCloudClient client, String name, String src, String dst,
            boolean overwrite) throws Exception {
        String from = normalize(src);
        String to = normalize(dst);
        if (withoutTrailingSlash(to).equals(withoutTrailingSlash(from))) {
            return new RemoteOperationResult(ResultCode.OK);
        }
        if (withTrailingSlash(to).startsWith(withTrailingSlash(from))) {
            return new RemoteOperationResult(ResultCode.INVALID_MOVE_INTO_DESCENDANT);
        }
        WebdavMethod method = WebdavMethod.moveOrCopy(name, uri(client, from), uri(client, to), overwrite);
        try {
            int status = client.executeMethod(method);
            client.exhaustResponse(method.getResponseBodyAsStream());
            // 207 here means some members failed
            boolean ok = status == HttpStatus.SC_CREATED || status == HttpStatus.SC_NO_CONTENT;
            return new RemoteOperationResult(ok, method);
        } finally {
            method.releaseConnection();
        }
    }

    /** Converts one PROPFIND response; null if it has no usable href. */
    static RemoteFile toRemoteFile(MultiStatusParser.Response r, String basePath) {
        if (r.href == null || r.href.length() == 0) {
            return null;
        }
        String path = r.href;
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        path = WebdavUtils.decodePath(path);
        if (basePath.length() > 0 && (path.equals(basePath) || path.startsWith(basePath + "/"))) {
            path = path.substring(basePath.length());
        }
        path = normalize(path);
        if (r.collection && !path.endsWith("/")) {
            path = path + "/";
        }

        RemoteFile file = new RemoteFile(path);
        if (r.collection) {
            file.setMimeType(RemoteFile.MIME_DIR);
        } else {
            String type = r.get(WebdavMethod.DAV_NS, "getcontenttype");
            file.setMimeType(type != null && type.length() > 0 ? type : "application/octet-stream");
        }
        String length = r.get(WebdavMethod.DAV_NS, "getcontentlength");
        if (length != null && length.length() > 0) {
            try {
                file.setLength(Long.parseLong(length.trim()));
            } catch (NumberFormatException e) {
                // leave 0
            }
        }
        Date modified = WebdavUtils.parseResponseDate(r.get(WebdavMethod.DAV_NS, "getlastmodified"));
        if (modified != null) {
            file.setModifiedTimestamp(modified.getTime());
        }
        Date created = WebdavUtils.parseResponseDate(r.get(WebdavMethod.DAV_NS, "creationdate"));
        if (created != null) {
            file.setCreationTimestamp(created.getTime());
        }
        String etag = r.get(WebdavMethod.DAV_NS, "getetag");
        if (etag != null) {
            etag = etag.trim();
            if (etag.startsWith("W/")) {
                etag = etag.substring(2);
            }
            if (etag.length() >= 2 && etag.startsWith("\"") && etag.endsWith("\"")) {
                etag = etag.substring(1, etag.length() - 1);
            }
            file.setEtag(etag);
        }
        file.setPermissions(r.get(WebdavMethod.OC_NS, "permissions"));
        file.setRemoteId(r.get(WebdavMethod.OC_NS, "id"));
        return file;
    }
}
