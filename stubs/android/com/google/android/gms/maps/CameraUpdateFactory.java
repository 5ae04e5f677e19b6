// Stand-in for Google Maps (play-services-maps), which needs the Google Play services app to show a map.
// Same package and names as the real library, with only the members the app calls: it keeps camera and
// markers but draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
