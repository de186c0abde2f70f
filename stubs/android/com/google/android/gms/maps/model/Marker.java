// Stand-in for Google Maps' Marker (play-services-maps needs Google Play services): keeps its state for readers.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        icon = options.icon;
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

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** Null for the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
