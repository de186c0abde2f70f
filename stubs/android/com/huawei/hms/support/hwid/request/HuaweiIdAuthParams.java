// Stand-in for HMS Account Kit's HuaweiIdAuthParams (Huawei Mobile Services are not available on this machine).
package com.huawei.hms.support.hwid.request;

public class HuaweiIdAuthParams {
    public static final HuaweiIdAuthParams DEFAULT_AUTH_REQUEST_PARAM = new HuaweiIdAuthParams();

    /**
     * Holds no settings, unlike HMS Account Kit's params.
     */
    HuaweiIdAuthParams() {
    }
}
