// Stand-in for AGConnect Auth's HwIdAuthProvider (agconnect-auth is not served here).
package com.huawei.agconnect.auth;

public class HwIdAuthProvider {
    private HwIdAuthProvider() {
    }

    public static AGConnectAuthCredential credentialWithToken(String accessToken) {
        return new AGConnectAuthCredential(accessToken);
    }
}
