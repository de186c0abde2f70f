// Stand-in for android-upload-service 4.x's UploadServiceConfig (only 3.3, another API, is served here).
package net.gotev.uploadservice;

import android.app.Application;

import net.gotev.uploadservice.network.hurl.HurlStack;

/**
 * Settings shared by every upload request, set once from the Application.
 */
public final class UploadServiceConfig {
    private static String defaultNotificationChannel;
    private static boolean debug;
    private static HurlStack httpStack;

    private UploadServiceConfig() {
    }

    /**
     * The Application is ignored here, unlike android-upload-service, which keeps it to run its
     * upload service.
     */
    public static void initialize(Application context, String defaultNotificationChannel, boolean debug) {
        UploadServiceConfig.defaultNotificationChannel = defaultNotificationChannel;
        UploadServiceConfig.debug = debug;
    }

    public static void setHttpStack(HurlStack httpStack) {
        UploadServiceConfig.httpStack = httpStack;
    }

    /** The stack set by the Application, or plain HttpURLConnection settings when none was set. */
    public static synchronized HurlStack getHttpStack() {
        if (httpStack == null) {
            httpStack = new HurlStack("AndroidUploadService", true, false, 15000, 30000);
        }
        return httpStack;
    }

    public static String getDefaultNotificationChannel() {
        return defaultNotificationChannel;
    }

    public static boolean isDebug() {
        return debug;
    }
}
