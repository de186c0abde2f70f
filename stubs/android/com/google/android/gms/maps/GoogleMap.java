// Stand-in for Google Maps' GoogleMap (play-services-maps needs Google Play services): keeps what is put on it, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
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
    private OnMarkerClickListener markerClickListener;
    private LatLngBounds targetBounds;
    private CameraUpdate lastCameraUpdate;
    private LatLng cameraTarget;

    public Marker addMarker(MarkerOptions options) {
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

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Keeps the camera target inside the bounds (null lifts the limit). */
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
        cameraTarget = clamp(cameraTarget);
    }

    public void moveCamera(CameraUpdate update) {
        lastCameraUpdate = update;
        cameraTarget = clamp(update.bounds.getCenter());
    }

    private LatLng clamp(LatLng target) {
        if (target == null || targetBounds == null) return target;
        LatLng sw = targetBounds.southwest, ne = targetBounds.northeast;
        return new LatLng(Math.min(Math.max(target.latitude, sw.latitude), ne.latitude),
                Math.min(Math.max(target.longitude, sw.longitude), ne.longitude));
    }

    // What the map holds, for tests and hosts to read.

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return markerClickListener;
    }

    public LatLngBounds getLatLngBoundsForCameraTarget() {
        return targetBounds;
    }

    public CameraUpdate getLastCameraUpdate() {
        return lastCameraUpdate;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }
}
