// Stand-in for android-upload-service 4.x's MultipartUploadRequest (only 3.3, another API, is served here).
package net.gotev.uploadservice.protocols.multipart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.data.HttpUploadTaskParameters;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A multipart/form-data upload: the form fields and files are POSTed in one request on a
 * background thread, and the server's answer goes to the observer on the main thread (success
 * for a 2xx code, error otherwise). An I/O failure is retried up to the set number of times.
 */
public class MultipartUploadRequest {
    private static final String TAG = "MultipartUploadRequest";
    private static final String NEW_LINE = "\r\n";

    private final String serverUrl;
    private final HttpUploadTaskParameters httpParams = new HttpUploadTaskParameters();
    /** Each entry is {file path, part name}. */
    private final List<String[]> files = new ArrayList<>();
    private String uploadId = UUID.randomUUID().toString();
    private int maxRetries;

    private Context observerContext;
    private LifecycleOwner lifecycleOwner;
    private RequestObserverDelegate delegate;

    public MultipartUploadRequest(Context context, String serverUrl) {
        // The context is ignored here.
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest setUploadID(String uploadId) {
        this.uploadId = uploadId;
        return this;
    }

    public MultipartUploadRequest setMethod(String method) {
        httpParams.method = method.toUpperCase(Locale.ROOT);
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest addHeader(String headerName, String headerValue) {
        httpParams.requestHeaders.add(new String[]{headerName, headerValue});
        return this;
    }

    public MultipartUploadRequest setBearerAuth(String bearerToken) {
        return addHeader("Authorization", "Bearer " + bearerToken);
    }

    public MultipartUploadRequest addParameter(String paramName, String paramValue) {
        httpParams.requestParameters.add(new String[]{paramName, paramValue});
        return this;
    }

    public MultipartUploadRequest addFileToUpload(String filePath, String parameterName) {
        files.add(new String[]{filePath, parameterName});
        return this;
    }

    /**
     * Delivers this upload's events to delegate while lifecycleOwner is alive, and starts it.
     */
    public void subscribe(Context context, LifecycleOwner lifecycleOwner, RequestObserverDelegate delegate) {
        // Nothing is returned to unsubscribe with, unlike the library's subscribe, which returns
        // its RequestObserver.
        this.observerContext = context;
        this.lifecycleOwner = lifecycleOwner;
        this.delegate = delegate;
        startUpload();
    }

    public String startUpload() {
        // A plain thread, unlike android-upload-service, which runs uploads in its foreground
        // service with a notification; here no notification is shown and the upload stops if the
        // process dies.
        new Thread(this::upload, "upload-" + uploadId).start();
        return uploadId;
    }

    private void upload() {
        String boundary = "----UploadBoundary" + UUID.randomUUID().toString().replace("-", "");
        long totalBytes;
        try {
            totalBytes = bodyLength(boundary);
        } catch (IOException e) {
            UploadInfo info = new UploadInfo();
            deliver(() -> delegate.onError(observerContext, info, e), info);
            return;
        }
        int attempt = 0;
        while (true) {
            try {
                // Progress carries an empty UploadInfo and is posted only before sending and after
                // each file, unlike the library, which reports the bytes uploaded as they go.
                reportProgress(new UploadInfo());
                ServerResponse response = post(boundary, totalBytes);
                UploadInfo info = new UploadInfo();
                if (response.isSuccessful()) {
                    deliver(() -> delegate.onSuccess(observerContext, info, response), info);
                } else {
                    IOException error = new IOException("Upload failed: the server answered HTTP "
                            + response.getCode() + " " + response.getBodyString());
                    deliver(() -> delegate.onError(observerContext, info, error), info);
                }
                return;
            } catch (IOException e) {
                if (UploadServiceConfig.isDebug()) {
                    Log.d(TAG, "upload " + uploadId + " attempt " + attempt + " failed", e);
                }
                if (attempt >= maxRetries) {
                    UploadInfo info = new UploadInfo();
                    deliver(() -> delegate.onError(observerContext, info, e), info);
                    return;
                }
                // The next attempt starts at once, unlike android-upload-service, which waits
                // between attempts by its retry policy.
                attempt++;
            }
        }
    }

    private ServerResponse post(String boundary, long totalBytes) throws IOException {
        HttpURLConnection connection = UploadServiceConfig.getHttpStack().openConnection(serverUrl, httpParams.method);
        try {
            for (String[] header : httpParams.requestHeaders) {
                connection.setRequestProperty(header[0], header[1]);
            }
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(totalBytes);

            try (OutputStream out = connection.getOutputStream()) {
                for (String[] param : httpParams.requestParameters) {
                    byte[] part = (parameterHeader(boundary, param[0]) + param[1] + NEW_LINE).getBytes(StandardCharsets.UTF_8);
                    out.write(part);
                }
                byte[] buffer = new byte[8192];
                for (String[] file : files) {
                    byte[] head = fileHeader(boundary, file).getBytes(StandardCharsets.UTF_8);
                    out.write(head);
                    try (InputStream in = new FileInputStream(file[0])) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    out.write(NEW_LINE.getBytes(StandardCharsets.UTF_8));
                    reportProgress(new UploadInfo());
                }
                out.write(("--" + boundary + "--" + NEW_LINE).getBytes(StandardCharsets.UTF_8));
            }

            int code = connection.getResponseCode();
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new ServerResponse(code, readAll(body));
        } finally {
            connection.disconnect();
        }
    }

    /** Reports progress on the main thread while the observer is alive. */
    private void reportProgress(UploadInfo progress) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isObserving()) {
                delegate.onProgress(observerContext, progress);
            }
        });
    }

    /** Runs result, then onCompleted, on the main thread; or onCompletedWhileNotObserving once the observer is gone. */
    private void deliver(Runnable result, UploadInfo info) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isObserving()) {
                result.run();
                delegate.onCompleted(observerContext, info);
            } else if (delegate != null) {
                delegate.onCompletedWhileNotObserving();
            }
        });
    }

    private boolean isObserving() {
        return delegate != null && (lifecycleOwner == null
                || lifecycleOwner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED);
    }

    private long bodyLength(String boundary) throws IOException {
        long length = 0;
        for (String[] param : httpParams.requestParameters) {
            length += (parameterHeader(boundary, param[0]) + param[1] + NEW_LINE).getBytes(StandardCharsets.UTF_8).length;
        }
        for (String[] file : files) {
            File f = new File(file[0]);
            if (!f.isFile()) {
                throw new IOException("File not found: " + file[0]);
            }
            length += fileHeader(boundary, file).getBytes(StandardCharsets.UTF_8).length + f.length() + NEW_LINE.length();
        }
        return length + ("--" + boundary + "--" + NEW_LINE).getBytes(StandardCharsets.UTF_8).length;
    }

    private static String parameterHeader(String boundary, String name) {
        return "--" + boundary + NEW_LINE
                + "Content-Disposition: form-data; name=\"" + name + "\"" + NEW_LINE
                + NEW_LINE;
    }

    private static String fileHeader(String boundary, String[] file) {
        String fileName = new File(file[0]).getName();
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        return "--" + boundary + NEW_LINE
                + "Content-Disposition: form-data; name=\"" + file[1] + "\"; filename=\"" + fileName + "\"" + NEW_LINE
                + "Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + NEW_LINE
                + NEW_LINE;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        try (InputStream body = in) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = body.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
