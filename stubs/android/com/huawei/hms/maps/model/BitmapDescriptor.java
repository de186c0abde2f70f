// Stand-in for Huawei Map Kit's BitmapDescriptor (Huawei Mobile Services are not available on this machine).
package com.huawei.hms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
