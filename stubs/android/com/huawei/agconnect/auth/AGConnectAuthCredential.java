// Stand-in for AGConnect Auth's AGConnectAuthCredential (agconnect-auth is not served here).
package com.huawei.agconnect.auth;

public class AGConnectAuthCredential {
    final String accessToken;

    AGConnectAuthCredential(String accessToken) {
        this.accessToken = accessToken;
    }
}
