// Stand-in for android-upload-service 4.x's UploadInfo (only 3.3, another API, is served here).
package net.gotev.uploadservice.data;

/**
 * One upload as reported to its observer; the app reads nothing of it.
 */
public class UploadInfo {
}
