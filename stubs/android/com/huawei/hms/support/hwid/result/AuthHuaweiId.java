// Stand-in for HMS Account Kit's AuthHuaweiId (Huawei Mobile Services are not available on this machine).
package com.huawei.hms.support.hwid.result;

import android.os.Parcel;
import android.os.Parcelable;

/** A signed-in HUAWEI ID; its ID token expires at getExpirationTimeSecs() (epoch seconds). */
public class AuthHuaweiId implements Parcelable {
    private final String uid;
    private final String email;
    private final String displayName;
    private final String idToken;
    private final String accessToken;
    private final long expirationTimeSecs;

    public AuthHuaweiId(String uid, String email, String displayName, String idToken, String accessToken,
                        long expirationTimeSecs) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.expirationTimeSecs = expirationTimeSecs;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpirationTimeSecs() {
        return expirationTimeSecs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes only the six fields this stub keeps, in the order CREATOR reads them back. HMS's
        // AuthHuaweiId also carries other account fields, such as the open ID and union ID.
        out.writeString(uid);
        out.writeString(email);
        out.writeString(displayName);
        out.writeString(idToken);
        out.writeString(accessToken);
        out.writeLong(expirationTimeSecs);
    }

    public static final Creator<AuthHuaweiId> CREATOR = new Creator<AuthHuaweiId>() {
        @Override
        public AuthHuaweiId createFromParcel(Parcel in) {
            return new AuthHuaweiId(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readLong());
        }

        @Override
        public AuthHuaweiId[] newArray(int size) {
            return new AuthHuaweiId[size];
        }
    };
}
