// Stand-in for the TAK host's CoT map component. The host's part creates it. The internal
// dispatcher puts each event on the current MapView keyed by UID (a copy, replacing an earlier
// one; type t-x-d-d removes its UID); the external one is the host's send path. The obfuscated
// names the plug-in also calls: c() is getInstance(), h() the internal and i() the external dispatcher.
package com.atakmap.android.cot;

import com.atakmap.android.maps.MapView;
import com.atakmap.comms.CommsMapComponent;
import com.atakmap.comms.CotDispatcher;
import com.atakmap.comms.e;
import com.atakmap.coremap.cot.event.CotEvent;

public class CotMapComponent {
    private static volatile CotMapComponent instance;
    private static final CotDispatcher internal = new CotDispatcher(CotMapComponent::putOnMap);
    private static final CotDispatcher external =
            new CotDispatcher(event -> CommsMapComponent.getInstance().sendCot(event));

    public CotMapComponent() {
        instance = this;
    }

    public static CotMapComponent getInstance() {
        return instance;
    }

    public static CotMapComponent c() {
        return instance;
    }

    public static CotDispatcher getInternalDispatcher() {
        return internal;
    }

    public static CotDispatcher getExternalDispatcher() {
        return external;
    }

    public static e h() {
        return internal;
    }

    public static e i() {
        return external;
    }

    private static void putOnMap(CotEvent event) {
        MapView view = MapView.getMapView();
        if (view == null) {
            return;
        }
        if ("t-x-d-d".equals(event.getType())) {
            view.getItems().remove(event.getUID());
        } else {
            view.getItems().put(event.getUID(), CotEvent.parse(event.toString()));
        }
    }
}
