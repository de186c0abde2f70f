// Stand-in for android-upload-service 4.x's UploadNotificationConfig (only 3.3, another API, is served here).
package net.gotev.uploadservice.data;

/**
 * Notification settings of an upload. This stand-in shows no upload notifications, so it
 * carries none.
 */
public class UploadNotificationConfig {
}
