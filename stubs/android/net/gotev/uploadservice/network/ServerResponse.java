// Stand-in for android-upload-service 4.x's ServerResponse (only 3.3, another API, is served here).
package net.gotev.uploadservice.network;

import java.nio.charset.StandardCharsets;

/**
 * Status code and body the server answered an upload with.
 */
public class ServerResponse {
    private final int code;
    private final byte[] body;

    public ServerResponse(int code, byte[] body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBodyString() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }
}
