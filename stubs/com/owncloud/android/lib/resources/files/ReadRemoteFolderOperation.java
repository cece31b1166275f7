// Replacement for the ownCloud Android library (not served by any registry): PROPFIND listing of one folder.
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.MultiStatusParser;
import com.owncloud.android.lib.common.network.WebdavMethod;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import org.apache.commons.httpclient.HttpStatus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists a folder (PROPFIND, Depth 1). On success getData() holds RemoteFile entries:
 * the folder itself at index 0, then its children.
 */
public class ReadRemoteFolderOperation extends RemoteOperation {

    private final String mRemotePath;

    public ReadRemoteFolderOperation(String remotePath) {
        mRemotePath = remotePath;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        String folder = FileOps.withTrailingSlash(mRemotePath);
        WebdavMethod method = WebdavMethod.propfind(FileOps.uri(client, folder), 1);
        try {
            int status = client.executeMethod(method);
            if (status != HttpStatus.SC_MULTI_STATUS) {
                client.exhaustResponse(method.getResponseBodyAsStream());
                return new RemoteOperationResult(false, method);
            }
            InputStream body = method.getResponseBodyAsStream();
            List<MultiStatusParser.Response> responses = body != null
                    ? MultiStatusParser.parse(body) : new ArrayList<MultiStatusParser.Response>();
            client.exhaustResponse(body);

            String basePath = client.getBasePath();
            String self = FileOps.withoutTrailingSlash(folder);
            ArrayList<Object> files = new ArrayList<Object>();
            RemoteFile selfEntry = null;
            // Unlike the ownCloud library, which takes the first response as the folder itself and
            // every later one as a child, this stub finds the folder by comparing paths and puts a
            // placeholder folder at index 0 when the server left it out.
            for (MultiStatusParser.Response r : responses) {
                if (r.status >= 300) {
                    continue;
                }
                RemoteFile file = FileOps.toRemoteFile(r, basePath);
                if (file == null) {
                    continue;
                }
                if (selfEntry == null && FileOps.withoutTrailingSlash(file.getRemotePath()).equals(self)) {
                    selfEntry = file;
                } else {
                    files.add(file);
                }
            }
            // callers skip index 0, so the folder itself must come first
            if (selfEntry != null) {
                files.add(0, selfEntry);
            } else if (!files.isEmpty()) {
                RemoteFile placeholder = new RemoteFile(folder);
                placeholder.setMimeType(RemoteFile.MIME_DIR);
                files.add(0, placeholder);
            }
            RemoteOperationResult result = new RemoteOperationResult(true, method);
            result.setData(files);
            return result;
        } finally {
            method.releaseConnection();
        }
    }
}
