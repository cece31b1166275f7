// Replacement for the ownCloud Android library (not served by any registry): HTTP client bound to one WebDAV server.
package com.owncloud.android.lib.common;

import android.net.Uri;

import com.owncloud.android.lib.common.network.WebdavUtils;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;

import java.io.IOException;
import java.io.InputStream;

/**
 * HttpClient for one server. getWebdavUri() is the server URL without trailing slash;
 * callers append WebdavUtils.encodePath(path) with path starting with "/".
 */
public class OwnCloudClient extends HttpClient {

    private static final String USER_AGENT = "Mozilla/5.0 (Android) UDrive-WebDAV";
    private static final int MAX_REDIRECTS = 5;
    private static final long CONNECTION_POOL_TIMEOUT = 60000L;

    private Uri mBaseUri;
    private final String mWebdavUri;
    private OwnCloudCredentials mCredentials;
    private boolean mFollowRedirects = true;

    public OwnCloudClient(Uri baseUri, HttpConnectionManager connectionManager) {
        this(baseUri != null ? baseUri.toString() : null, connectionManager);
        mBaseUri = baseUri;
    }

    /** Android-free constructor (server URL as a string). */
    public OwnCloudClient(String baseUrl, HttpConnectionManager connectionManager) {
        super(connectionManager != null ? connectionManager : new SimpleHttpConnectionManager());
        if (baseUrl == null) {
            throw new IllegalArgumentException("base URL must not be null");
        }
        String url = baseUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        mWebdavUri = url;
        getParams().setParameter(HttpMethodParams.USER_AGENT, USER_AGENT);
        getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
        getParams().setCredentialCharset("UTF-8");
        // never wait forever for a pooled connection
        getParams().setConnectionManagerTimeout(CONNECTION_POOL_TIMEOUT);
    }

    /** Server URL given to the factory, without trailing slash. */
    public String getWebdavUri() {
        // Gives the URL exactly as given, as a String. The library's getWebdavUri instead returns
        // a Uri with the server's WebDAV path appended.
        return mWebdavUri;
    }

    public Uri getBaseUri() {
        if (mBaseUri == null) {
            mBaseUri = Uri.parse(mWebdavUri);
        }
        return mBaseUri;
    }

    /** Decoded path part of the base URL ("" for the server root), used to relativize hrefs. */
    public String getBasePath() {
        String url = mWebdavUri;
        int scheme = url.indexOf("://");
        int slash = url.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        if (slash < 0) {
            return "";
        }
        String path = url.substring(slash);
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        path = WebdavUtils.decodePath(path);
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /** Sets (or with null clears) the credentials sent with every request. */
    public void setCredentials(OwnCloudCredentials credentials) {
        mCredentials = credentials;
        if (credentials != null) {
            credentials.applyTo(this);
        } else {
            getState().clearCredentials();
            getParams().setAuthenticationPreemptive(false);
        }
    }

    public OwnCloudCredentials getCredentials() {
        return mCredentials;
    }

    /** Connect timeout (set on the connection manager) and read timeout (this client), in ms. */
    public void setDefaultTimeouts(int connectionTimeout, int dataTimeout) {
        if (dataTimeout >= 0) {
            getParams().setSoTimeout(dataTimeout);
        }
        if (connectionTimeout >= 0) {
            getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
        }
    }

    public void setFollowRedirects(boolean followRedirects) {
        mFollowRedirects = followRedirects;
    }

    public boolean isFollowRedirects() {
        return mFollowRedirects;
    }

    /** Every executeMethod overload ends here; follows redirects HttpClient itself does not follow. */
    @Override
    public int executeMethod(HostConfiguration hostConfig, HttpMethod method, HttpState state)
            throws IOException, HttpException {
        int status = super.executeMethod(hostConfig, method, state);
        int redirects = 0;
        while (mFollowRedirects && isRedirect(status) && redirects < MAX_REDIRECTS
                && !method.getFollowRedirects() && canResend(method)) {
            Header location = method.getResponseHeader("Location");
            if (location == null || location.getValue() == null || location.getValue().length() == 0) {
                break;
            }
            exhaustResponse(method.getResponseBodyAsStream());
            URI target = new URI(method.getURI(), parseLocation(location.getValue()));
            method.setURI(target);
            status = super.executeMethod(hostConfig, method, state);
            redirects++;
        }
        return status;
    }

    // Location should be escaped, but some servers send raw characters
    private static URI parseLocation(String location) throws IOException {
        try {
            return new URI(location, true);
        } catch (IOException e) {
            return new URI(location, false);
        }
    }

    private static boolean isRedirect(int status) {
        return status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY
                || status == HttpStatus.SC_TEMPORARY_REDIRECT || status == 308;
    }

    // a body that was already streamed cannot be sent again
    private static boolean canResend(HttpMethod method) {
        if (method instanceof EntityEnclosingMethod) {
            RequestEntity entity = ((EntityEnclosingMethod) method).getRequestEntity();
            return entity == null || entity.isRepeatable();
        }
        return true;
    }

    /** Reads and discards what is left of a response body, then closes the stream. */
    public void exhaustResponse(InputStream responseBodyAsStream) {
        if (responseBodyAsStream == null) {
            return;
        }
        byte[] buffer = new byte[8192];
        try {
            while (responseBodyAsStream.read(buffer) >= 0) {
                // discard
            }
        } catch (IOException e) {
            // nothing useful left to read
        } finally {
            try {
                responseBodyAsStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
