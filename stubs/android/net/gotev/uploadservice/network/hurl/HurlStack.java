// Stand-in for android-upload-service 4.x's HurlStack (only 3.3, another API, is served here).
package net.gotev.uploadservice.network.hurl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the HttpURLConnection of an upload with the given user agent, redirect, cache and
 * timeout settings.
 */
public class HurlStack {
    private final String userAgent;
    private final boolean followRedirects;
    private final boolean useCaches;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;

    public HurlStack(String userAgent, boolean followRedirects, boolean useCaches,
                     int connectTimeoutMillis, int readTimeoutMillis) {
        this.userAgent = userAgent;
        this.followRedirects = followRedirects;
        this.useCaches = useCaches;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    /**
     * Returns the raw HttpURLConnection, unlike android-upload-service's HurlStack, which wraps it
     * in its own request type made by newRequest.
     */
    public HttpURLConnection openConnection(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(followRedirects);
        connection.setUseCaches(useCaches);
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }
}
