/*
 * Stand-in for the Google Maps Android API (play-services-maps) class of this name, written
 * for this app from its callers (FindusA, FindUsActivity), not from the library's code.
 * The real library is a map service built on AndroidX, which cannot be cast to the
 * support-library Fragment these activities use, so this is a plain stand-in.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The map: keeps its UI settings, markers and camera, and can describe them as text. */
public final class GoogleMap {

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private LatLng cameraTarget = new LatLng(0.0, 0.0);
    private float cameraZoom = 2.0f;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /** Applied at once; the stand-in has nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    private void apply(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (update.zoom != null) {
            cameraZoom = update.zoom;
        }
    }

    /** One line per marker (title and position), then the camera target and zoom. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Marker marker : markers) {
            sb.append("Marker: ").append(marker.getTitle())
                    .append(" at ").append(format(marker.getPosition())).append('\n');
        }
        sb.append("Camera: ").append(format(cameraTarget))
                .append(", zoom ").append(String.format(Locale.US, "%.1f", cameraZoom));
        return sb.toString();
    }

    private static String format(LatLng latLng) {
        return String.format(Locale.US, "(%.6f, %.6f)", latLng.latitude, latLng.longitude);
    }
}
