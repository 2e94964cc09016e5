/*
 * Stand-in for the Google Maps Android API (play-services-maps) class of this name, written
 * for this app from its callers (FindusA, FindUsActivity), not from the library's code.
 * The real library is a map service built on AndroidX, which cannot be cast to the
 * support-library Fragment these activities use, so this is a plain stand-in.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera change: a new target and/or a new zoom (null means unchanged). */
public final class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
