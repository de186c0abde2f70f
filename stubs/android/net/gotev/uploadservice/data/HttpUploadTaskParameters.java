// Stand-in for android-upload-service 4.x's HttpUploadTaskParameters (only 3.3, another API, is served here).
package net.gotev.uploadservice.data;

import java.util.ArrayList;
import java.util.List;

/**
 * HTTP method, headers and form fields of an upload request, each as a name/value pair in the
 * order they were added.
 */
public class HttpUploadTaskParameters {
    public String method = "POST";
    public final List<String[]> requestHeaders = new ArrayList<>();
    public final List<String[]> requestParameters = new ArrayList<>();
}
