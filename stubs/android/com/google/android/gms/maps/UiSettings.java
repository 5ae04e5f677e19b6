// Stand-in for Google Maps (play-services-maps), which needs the Google Play services app to show a map.
// Same package and names as the real library, with only the members the app calls: it keeps camera and
// markers but draws nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
