/*
 * Logs each request's URL before it is sent and the elapsed time once its response arrives. It
 * runs as an OkHttp interceptor, and a failed request is logged and then rethrown wrapped in a new
 * IOException.
 */
package net.bravotix;

import android.text.TextUtils;

import java.io.IOException;

import glass.GlassLog;
import glass.GlassUtils;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor {

    /**
     * Only URLs longer than 1024 characters lose their query string, e.g. a 2000-character URL
     * with '?' at index 40 is logged as its first 40 characters; a long URL without '?' is kept
     * whole.
     */
    private String shortenUrl(String url) {
        if (TextUtils.isEmpty(url)) return "";
        if (url.length() > 1024) {
            int queryStart = url.indexOf("?");
            if (queryStart >= 0) {
                return url.substring(0, queryStart);
            }
        }
        return url;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // nanoTime differences divided by 1e6 give milliseconds, e.g. 2,500,000 ns is logged as
        // 2.5ms.
        long t1 = System.nanoTime();
        GlassLog.debugFormat("LoggingInterceptor", "Sending request %s", shortenUrl(request.url().toString()));
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            GlassLog.warnFormat("LoggingInterceptor", "Sending request %s failed, errMsg: %s", shortenUrl(request.url().toString()),
                    GlassUtils.isEmpty(e.getMessage()) ? e : e.getMessage());
            // The original exception is kept as the cause of the new one.
            throw new IOException("proceed failed", e);
        }

        long t2 = System.nanoTime();
        GlassLog.debugFormat("LoggingInterceptor", "Received response for %s in %.1fms", shortenUrl(response.request().url().toString()), (t2 - t1) / 1e6d);

        return response;
    }
}
