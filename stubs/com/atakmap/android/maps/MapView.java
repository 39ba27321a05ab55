// Stand-in for the TAK host's map view. The host's part creates it with a Context (the newest one
// is the current map), sets the device uid, callsign and self marker point, and reads the items
// on the map: the CoT events the internal dispatcher put there, keyed by UID.
package com.atakmap.android.maps;

import android.content.Context;
import android.view.View;

import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.maps.coords.GeoPoint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapView extends View {
    private static volatile MapView current;
    private static volatile String deviceUid;

    private final Map<String, CotEvent> items = new ConcurrentHashMap<>();
    private final Marker selfMarker = new Marker();
    private volatile String deviceCallsign;
    private volatile GeoPoint focusPoint;

    public MapView(Context context) {
        super(context);
        current = this;
    }

    public static MapView getMapView() {
        return current;
    }

    public static String getDeviceUid() {
        return deviceUid;
    }

    public static void setDeviceUid(String uid) {
        deviceUid = uid;
    }

    public String getDeviceCallsign() {
        return deviceCallsign;
    }

    public void setDeviceCallsign(String callsign) {
        deviceCallsign = callsign;
    }

    public Marker getSelfMarker() {
        return selfMarker;
    }

    /** The items on the map by UID. */
    public Map<String, CotEvent> getItems() {
        return items;
    }

    /** The point the map is centred on. */
    public GeoPoint getFocusPoint() {
        return focusPoint;
    }

    public void setFocusPoint(GeoPoint point) {
        focusPoint = point;
    }
}
