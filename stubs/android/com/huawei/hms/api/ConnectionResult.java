// Stand-in for the HMS base SDK's ConnectionResult (Huawei Mobile Services are not available on this machine).
package com.huawei.hms.api;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
