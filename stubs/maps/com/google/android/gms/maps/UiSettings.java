/*
 * Stand-in for the Google Maps Android API (play-services-maps) class of this name, written
 * for this app from its callers (FindusA, FindUsActivity), not from the library's code.
 * The real library is a map service built on AndroidX, which cannot be cast to the
 * support-library Fragment these activities use, so this is a plain stand-in.
 */
package com.google.android.gms.maps;

/** The map's UI switches; the stand-in only keeps the values. */
public final class UiSettings {

    private boolean zoomControlsEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean compassEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }
}
