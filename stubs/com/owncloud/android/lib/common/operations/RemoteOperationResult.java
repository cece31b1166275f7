// Replacement for the ownCloud Android library (not served by any registry): outcome of a remote operation.
package com.owncloud.android.lib.common.operations;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

/** Success flag, result code, HTTP status and optional data of one operation. */
public class RemoteOperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ResultCode {
        OK,
        OK_NO_CONTENT,
        UNHANDLED_HTTP_CODE,
        UNAUTHORIZED,
        FORBIDDEN,
        FILE_NOT_FOUND,
        CONFLICT,
        INVALID_OVERWRITE,
        INVALID_MOVE_INTO_DESCENDANT,
        INVALID_CHARACTER_IN_NAME,
        FOLDER_ALREADY_EXISTS,
        QUOTA_EXCEEDED,
        SERVICE_UNAVAILABLE,
        INSTANCE_NOT_CONFIGURED,
        HOST_NOT_AVAILABLE,
        WRONG_CONNECTION,
        TIMEOUT,
        INCORRECT_ADDRESS,
        SSL_ERROR,
        LOCAL_FILE_NOT_FOUND,
        LOCAL_STORAGE_NOT_COPIED,
        CANCELLED,
        UNKNOWN_ERROR
    }

    private final boolean mSuccess;
    private final int mHttpCode;
    private final String mHttpPhrase;
    private final ResultCode mCode;
    private final Exception mException;
    private ArrayList<Object> mData;

    /** Result without an HTTP exchange (local checks). */
    public RemoteOperationResult(ResultCode code) {
        this(code, -1, null, null);
    }

    /** Result of a finished HTTP exchange. */
    public RemoteOperationResult(boolean success, int httpCode) {
        this(success, httpCode, null);
    }

    public RemoteOperationResult(boolean success, int httpCode, String httpPhrase) {
        this(success ? ResultCode.OK : codeForStatus(httpCode), httpCode, httpPhrase, null);
    }

    /** Result with an explicit code for a finished HTTP exchange. */
    public RemoteOperationResult(ResultCode code, int httpCode, String httpPhrase) {
        this(code, httpCode, httpPhrase, null);
    }

    /** Result of a finished HTTP exchange, status taken from the method. */
    public RemoteOperationResult(boolean success, HttpMethod method) {
        this(success, method.getStatusCode(), method.getStatusText());
    }

    /** Result of an exchange that failed with an exception. */
    public RemoteOperationResult(Exception e) {
        this(codeForException(e), -1, null, e);
    }

    private RemoteOperationResult(ResultCode code, int httpCode, String httpPhrase, Exception e) {
        mCode = code;
        mSuccess = code == ResultCode.OK || code == ResultCode.OK_NO_CONTENT;
        mHttpCode = httpCode;
        mHttpPhrase = httpPhrase;
        mException = e;
    }

    static ResultCode codeForStatus(int status) {
        switch (status) {
            case HttpStatus.SC_UNAUTHORIZED:
                return ResultCode.UNAUTHORIZED;
            case HttpStatus.SC_FORBIDDEN:
                return ResultCode.FORBIDDEN;
            case HttpStatus.SC_NOT_FOUND:
                return ResultCode.FILE_NOT_FOUND;
            case HttpStatus.SC_CONFLICT:
                return ResultCode.CONFLICT;
            case HttpStatus.SC_PRECONDITION_FAILED:
                return ResultCode.INVALID_OVERWRITE;
            case HttpStatus.SC_INSUFFICIENT_STORAGE:
                return ResultCode.QUOTA_EXCEEDED;
            case HttpStatus.SC_SERVICE_UNAVAILABLE:
                return ResultCode.SERVICE_UNAVAILABLE;
            default:
                return ResultCode.UNHANDLED_HTTP_CODE;
        }
    }

    static ResultCode codeForException(Exception e) {
        if (e instanceof OperationCancelledException) {
            return ResultCode.CANCELLED;
        }
        if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
            return ResultCode.TIMEOUT;
        }
        if (e instanceof UnknownHostException || e instanceof ConnectException
                || e instanceof NoRouteToHostException) {
            return ResultCode.HOST_NOT_AVAILABLE;
        }
        if (e instanceof SSLException) {
            return ResultCode.SSL_ERROR;
        }
        if (e instanceof SocketException) {
            return ResultCode.WRONG_CONNECTION;
        }
        if (e instanceof URIException || e instanceof MalformedURLException
                || e instanceof IllegalArgumentException || e instanceof IllegalStateException) {
            return ResultCode.INCORRECT_ADDRESS;
        }
        if (e instanceof FileNotFoundException) {
            return ResultCode.LOCAL_FILE_NOT_FOUND;
        }
        return ResultCode.UNKNOWN_ERROR;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public ResultCode getCode() {
        return mCode;
    }

    /** HTTP status of the last exchange, -1 if none happened. */
    public int getHttpCode() {
        return mHttpCode;
    }

    public String getHttpPhrase() {
        return mHttpPhrase;
    }

    public Exception getException() {
        return mException;
    }

    public boolean isCancelled() {
        return mCode == ResultCode.CANCELLED;
    }

    /** True when the server refused the credentials (HTTP 401). */
    public boolean isAccountError() {
        return mHttpCode == HttpStatus.SC_UNAUTHORIZED || mCode == ResultCode.UNAUTHORIZED;
    }

    /** Operation payload, e.g. RemoteFile entries of a folder listing; never null. */
    public ArrayList<Object> getData() {
        // Unlike the ownCloud library, whose getData() returns null when no data was set, this
        // stub creates an empty list on the first call and keeps returning that same list.
        if (mData == null) {
            mData = new ArrayList<Object>();
        }
        return mData;
    }

    public void setData(ArrayList<Object> data) {
        mData = data;
    }

    public String getLogMessage() {
        if (mException != null) {
            return "Operation failed with " + mException.getClass().getSimpleName()
                    + (mException.getMessage() != null ? ": " + mException.getMessage() : "")
                    + " (" + mCode + ")";
        }
        if (mHttpCode > 0) {
            return "Operation finished with HTTP status code " + mHttpCode
                    + (mHttpPhrase != null ? " " + mHttpPhrase : "")
                    + (mSuccess ? " (success)" : " (fail: " + mCode + ")");
        }
        return "Operation finished with result " + mCode;
    }

    @Override
    public String toString() {
        return getLogMessage();
    }
}
