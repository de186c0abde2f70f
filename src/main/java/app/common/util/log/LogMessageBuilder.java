/*
 * Static helpers for request logging: begin seeds a builder, which logResponseCode completes with
 * the code and writes at debug level under the given tag.
 */
package app.common.util.log;

import android.util.Log;

/**
 * Builds and writes the log lines that the requests share.
 */
public class LogMessageBuilder {

    public static StringBuilder begin(String text) {
        return new StringBuilder().append(text);
    }

    public static void logResponseCode(StringBuilder message, int responseCode, String tag) {
        // Appends into the caller's builder, so the builder still holds the code afterwards.
        Log.d(tag, message.append(responseCode).toString());
    }

    public static void logResponseError(String prefix, String response, String tag, Exception e) {
        Log.d(tag, prefix + response);
        e.printStackTrace();
    }
}
