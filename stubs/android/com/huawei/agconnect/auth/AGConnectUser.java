// Stand-in for AGConnect Auth's AGConnectUser (agconnect-auth is not served here).
package com.huawei.agconnect.auth;

/** A user signed in with a HUAWEI ID: no phone number is linked. */
public class AGConnectUser {
    private final String uid;
    private final String email;
    private final String displayName;

    AGConnectUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhone() {
        return null;
    }

    @Override
    public String toString() {
        return "AGConnectUser{uid=" + uid + ", email=" + email + ", displayName=" + displayName + "}";
    }
}
