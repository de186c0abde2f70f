// Stand-in for Huawei Map Kit's Marker (Huawei Mobile Services are not available on this machine).
package com.huawei.hms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        icon = options.icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** Nothing is drawn, so the anchor changes nothing. */
    public void setAnchor(float u, float v) {
    }

    /** Nothing is drawn, so the rotation changes nothing. */
    public void setRotation(float rotation) {
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** The drawable resource of the icon, 0 for the default pin. */
    public int getIconResourceId() {
        return icon == null ? 0 : icon.resourceId;
    }
}
