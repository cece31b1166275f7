/*
 * Stream reader for a WebDAV GET request, whose close also releases the request's HTTP connection;
 * client and mGet are public fields the caller fills in.
 */
package cn.fentelin.unetworking.transport.model.reader;

import com.owncloud.android.lib.common.OwnCloudClient;

import org.apache.commons.httpclient.methods.GetMethod;

public class WebdavBytesReader extends StreamReader {
    public OwnCloudClient client;
    public GetMethod mGet;

    public WebdavBytesReader() {
        super();
    }




    @Override
    public void closeFileConnection() {
       super.closeFileConnection();
        // Runs after the stream is closed; mGet must be non-null by this point.
        mGet.releaseConnection();
    }
}
