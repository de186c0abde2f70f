// Stand-in for HMS Core's availability check. No machine here has Huawei Mobile Services: it reports them
// missing unless the system property "hms.available" is "true", so that the app's Huawei path can be run.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return Boolean.getBoolean("hms.available") ? SUCCESS : SERVICE_MISSING;
    }
}
