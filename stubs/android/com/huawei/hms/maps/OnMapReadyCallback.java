// Stand-in for Huawei Map Kit's OnMapReadyCallback (Huawei Mobile Services are not available on this machine).
package com.huawei.hms.maps;

public interface OnMapReadyCallback {
    void onMapReady(HuaweiMap map);
}
