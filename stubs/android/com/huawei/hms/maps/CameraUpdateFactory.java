// Stand-in for Huawei Map Kit's CameraUpdateFactory (Huawei Mobile Services are not available on this machine).
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Nothing is drawn, so the size and padding change nothing. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds);
    }
}
