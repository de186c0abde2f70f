// Stand-in for Huawei Map Kit's BitmapDescriptorFactory (Huawei Mobile Services are not available on this machine).
package com.huawei.hms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
