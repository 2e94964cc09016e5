/*
 * Stand-in for the Google Maps Android API (play-services-maps) class of this name, written
 * for this app from its callers (FindusA, FindUsActivity), not from the library's code.
 * The real library is a map service built on AndroidX, which cannot be cast to the
 * support-library Fragment these activities use, so this is a plain stand-in.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A support-library Fragment showing a plain text placeholder instead of a map: "Map", then
 * the markers and camera the activity has set.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextView placeholder;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xC9));
        view.setTextColor(Color.rgb(0x1B, 0x3A, 0x1D));
        view.setGravity(Gravity.CENTER);
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        placeholder = view;
        refresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        placeholder = null;
        super.onDestroyView();
    }

    /** Hands the map to the callback later, on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
                refresh();
            }
        });
    }

    private void refresh() {
        if (placeholder != null) {
            placeholder.setText("Map\n" + map.toString());
        }
    }
}
