// Stand-in for HMS Account Kit's HuaweiIdAuthParamsHelper (Huawei Mobile Services are not available on this machine).
package com.huawei.hms.support.hwid.request;

/** The stand-in account always carries its ID token, access token and email, so the requests change nothing. */
public class HuaweiIdAuthParamsHelper {
    /**
     * The given params are not read.
     */
    public HuaweiIdAuthParamsHelper(HuaweiIdAuthParams params) {
    }

    public HuaweiIdAuthParamsHelper setIdToken() {
        return this;
    }

    public HuaweiIdAuthParamsHelper setAccessToken() {
        return this;
    }

    public HuaweiIdAuthParams createParams() {
        return new HuaweiIdAuthParams();
    }
}
