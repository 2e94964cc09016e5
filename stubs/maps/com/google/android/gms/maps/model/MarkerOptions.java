/*
 * Stand-in for the Google Maps Android API (play-services-maps) class of this name, written
 * for this app from its callers (FindusA, FindUsActivity), not from the library's code.
 * The real library is a map service built on AndroidX, which cannot be cast to the
 * support-library Fragment these activities use, so this is a plain stand-in.
 */
package com.google.android.gms.maps.model;

/** What a marker should look like; setters return this for chaining. */
public final class MarkerOptions {

    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
