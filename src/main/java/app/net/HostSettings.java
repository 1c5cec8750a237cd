/*
 * Both resolve forms rewrite a URL from a system property read on every call, so a changed
 * property applies to the next request.
 */
package app.net;

import okhttp3.HttpUrl;

/**
 * One setting per outside host the app calls: the system property "host.<host name>" holds a base
 * URL (for example http://127.0.0.1:8080) that takes the place of that host's scheme, host and
 * port. Hosts without a setting are called as they are.
 */
public final class HostSettings {
    private HostSettings() {
    }

    public static HttpUrl resolve(HttpUrl url) {
        // An unset property reads as empty, which parse turns into null, so the url comes back
        // unchanged.
        HttpUrl base = HttpUrl.parse(System.getProperty("host." + url.host(), ""));
        if (base == null) {
            return url;
        }
        return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    public static String resolve(String url) {
        return resolve(HttpUrl.get(url)).toString();
    }
}
