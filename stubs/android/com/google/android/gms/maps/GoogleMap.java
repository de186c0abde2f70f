// Stand-in for Google Maps' GoogleMap (play-services-maps needs Google Play services): keeps what is put on it, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLngBounds targetBounds;
    private CameraUpdate lastCameraUpdate;

    public Marker addMarker(MarkerOptions options) {
        // No position is checked here, while Google Maps throws IllegalArgumentException for
        // options without one.
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes the markers and polylines. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Nothing taps on this map, so the listener is never called. */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    /** The bounds the camera target is kept in (null lifts the limit). */
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
    }

    public void moveCamera(CameraUpdate update) {
        // Only records the update; no camera position changes.
        lastCameraUpdate = update;
    }

    // What the map holds, for tests and hosts to read.

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public LatLngBounds getLatLngBoundsForCameraTarget() {
        return targetBounds;
    }

    public CameraUpdate getLastCameraUpdate() {
        return lastCameraUpdate;
    }
}
