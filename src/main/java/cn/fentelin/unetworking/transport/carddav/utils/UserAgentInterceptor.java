/*
 * OkHttp interceptor that copies each outgoing request with one User-Agent header, built once at
 * class load from the app version and the device's Android release and model.
 */
package cn.fentelin.unetworking.transport.carddav.utils;

import android.os.Build;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Names the app and the device in the User-Agent of every CardDAV request.
 */
public class UserAgentInterceptor implements Interceptor {
    private static final String USER_AGENT = "UDrive/" + BuildConfig.VERSION_NAME
            + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") okhttp3";

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any User-Agent the request already carried.
        Request request = chain.request().newBuilder().header("User-Agent", USER_AGENT).build();
        return chain.proceed(request);
    }
}
