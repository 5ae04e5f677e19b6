// Stand-in for Google Maps (play-services-maps), which needs the Google Play services app to show a map.
// Same package and names as the real library, with only the members the app calls: it keeps camera and
// markers but draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    // size in dp assumed while the map view has not been laid out
    private static final float DEFAULT_SIZE_DP = 256f;

    private final CameraPosition camera;
    private final View view;

    Projection(CameraPosition camera, View view) {
        this.camera = camera;
        this.view = view;
    }

    /** web mercator as Google Maps uses it: at zoom z the whole world is 256 * 2^z dp wide */
    public VisibleRegion getVisibleRegion() {
        float density = view != null ? view.getResources().getDisplayMetrics().density : 1f;
        float widthDp = view != null && view.getWidth() > 0 ? view.getWidth() / density : DEFAULT_SIZE_DP;
        float heightDp = view != null && view.getHeight() > 0 ? view.getHeight() / density : DEFAULT_SIZE_DP;
        double worldDp = 256 * Math.pow(2, camera.zoom);

        double halfLon = 180 * widthDp / worldDp;
        double west = camera.target.longitude - halfLon;
        double east = camera.target.longitude + halfLon;
        if (halfLon >= 180) {
            west = -180;
            east = Math.nextDown(180.0); // LatLng turns 180 into -180
        }

        double y = mercatorY(camera.target.latitude);
        double halfY = heightDp / 2 / worldDp;
        double south = latitude(y + halfY);
        double north = latitude(y - halfY);

        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    // 0 at the top (north) of the world, 1 at the bottom
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double y) {
        y = Math.max(0, Math.min(1, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
