// Stand-in for the TAK host's obfuscated map helper: a(view, points, width, height) centres the
// map on the points (the middle of the box around them).
package com.atakmap.android.util;

import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.maps.coords.GeoPoint;

public final class b {
    private b() {
    }

    public static void a(MapView view, GeoPoint[] points, int width, int height) {
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (GeoPoint p : points) {
            minLat = Math.min(minLat, p.getLatitude());
            maxLat = Math.max(maxLat, p.getLatitude());
            minLon = Math.min(minLon, p.getLongitude());
            maxLon = Math.max(maxLon, p.getLongitude());
        }
        view.setFocusPoint(new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2));
    }
}
