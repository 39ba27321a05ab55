package com.garvoto.dmrcot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.benshikj.ht.btech.BtechDataProvider;

import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BtechRelayTest {
    private final PluginHost host = new PluginHost();

    @Before
    public void setUp() throws Exception {
        BtechDataProvider.clear();
        Robolectric.setupContentProvider(BtechDataProvider.class, "com.benshikj.ht.btech.provider.Data");
        host.start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void turningTheRelayOnPutsRowsWithValidCoordinatesOnTheMapAtOnce() throws Exception {
        BtechDataProvider.put(Map.of("_from", "BT-1", "latitude", 48.85, "longitude", 2.35, "course", 270.0,
                "speed", 3.5, "freq", 146520000L, "text", "on patrol",
                "date", System.currentTimeMillis() - 125_000));
        BtechDataProvider.put(Map.of("_from", "BT-2", "text", "no fix"));
        BtechDataProvider.put(Map.of("_from", "BT-3", "latitude", 0.0, "longitude", 0.0));
        relay(true);
        CotEvent marker = awaitAt("BT-1", 48.85, 3000);
        assertEquals("a-f-G-U-C", marker.getType());
        assertEquals(2.35, marker.getCotPoint().getLon(), 1e-6);
        assertEquals("BT-1", marker.getDetail().getChild("contact").getAttribute("callsign"));
        assertEquals("Last movement change 2m ago | Freq: 146.520 MHz | Crs: 270°, Spd: 3.5 m/s | Info: on patrol",
                marker.getDetail().getChild("remarks").getInnerText());
        assertFalse(host.mapView.getItems().containsKey("BT-2"));
        assertFalse(host.mapView.getItems().containsKey("BT-3"));
    }

    @Test
    public void aChangedRowMovesItsMarkerUntilTheRelayIsTurnedOffAndClearMarkersRemovesThem() throws Exception {
        BtechDataProvider.put(row("BT-1", 48.85));
        BtechDataProvider.put(row("BT-4", 40.0));
        relay(true);
        awaitAt("BT-1", 48.85, 3000);
        awaitAt("BT-4", 40.0, 3000);
        BtechDataProvider.put(row("BT-1", 49.5));
        awaitAt("BT-1", 49.5, 12_000);

        relay(false);
        BtechDataProvider.put(row("BT-1", 51.0));
        Thread.sleep(11_000);
        assertEquals(49.5, host.mapView.getItems().get("BT-1").getCotPoint().getLat(), 1e-6);

        DMRCOT.getInstance().getLocationDbPoller().clearMarkers();
        assertFalse(host.mapView.getItems().containsKey("BT-1"));
        assertFalse(host.mapView.getItems().containsKey("BT-4"));
    }

    @Test
    public void trackNumbersKeepTheirDecimalPointWhateverTheDeviceLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            BtechDataProvider.put(Map.of("_from", "BT-1", "latitude", 48.85, "longitude", 2.35,
                    "course", 270.0, "speed", 3.5));
            relay(true);
            CotDetail track = awaitAt("BT-1", 48.85, 3000).getDetail().getChild("track");
            assertEquals("3.50", track.getAttribute("speed"));
            assertEquals("270.0", track.getAttribute("course"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private void relay(boolean on) {
        host.prefs.edit().putBoolean("plugin_dmrcot_btech_relay_enabled", on).commit();
    }

    private static Map<String, Object> row(String from, double lat) {
        return Map.of("_from", from, "latitude", lat, "longitude", 8.0, "date", System.currentTimeMillis());
    }

    /** Waits for the marker with this UID to stand at this latitude, and returns it. */
    private CotEvent awaitAt(String uid, double lat, long timeoutMs) throws InterruptedException {
        PluginHost.awaitTrue(() -> {
            CotEvent item = host.mapView.getItems().get(uid);
            return item != null && Math.abs(item.getCotPoint().getLat() - lat) < 1e-6;
        }, timeoutMs);
        return host.mapView.getItems().get(uid);
    }
}
