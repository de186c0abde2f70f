// Stand-in for android-upload-service 4.x's RequestObserverDelegate (only 3.3, another API, is served here).
package net.gotev.uploadservice.observer.request;

import android.content.Context;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;

/**
 * Receives an upload's events on the main thread. onCompleted follows both onSuccess and
 * onError. If the observing lifecycle is destroyed first, only onCompletedWhileNotObserving is
 * called when the upload ends.
 */
public interface RequestObserverDelegate {
    void onProgress(Context context, UploadInfo uploadInfo);

    void onSuccess(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

    void onError(Context context, UploadInfo uploadInfo, Throwable exception);

    void onCompleted(Context context, UploadInfo uploadInfo);

    void onCompletedWhileNotObserving();
}
