// Stand-in for Google Maps' SupportMapFragment (play-services-maps needs Google Play services): a blank area holding a GoogleMap model.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverLater();
    }

    /** Calls back on the main thread once the fragment's view exists, as the real map does once loaded. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // There is no main-thread check here, while Google Maps throws IllegalStateException when
        // getMapAsync is called off the main thread.
        pending.add(callback);
        if (getView() != null) deliverLater();
    }

    private void deliverLater() {
        new Handler(Looper.getMainLooper()).post(() -> {
            while (getView() != null && !pending.isEmpty()) pending.remove(0).onMapReady(map);
        });
    }
}
