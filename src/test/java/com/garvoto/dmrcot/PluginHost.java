package com.garvoto.dmrcot;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.atakmap.android.cot.CotMapComponent;
import com.atakmap.android.maps.MapView;
import com.atakmap.comms.CommsMapComponent;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.atakmap.coremap.maps.time.CoordinatedTime;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import dmrcontroller.DmrController;

import talvator.DMRTAK.DigitalGroupSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in tests: the controller stand-in, the map view with this device's identity,
 * the CoT map component, the plug-in started as the host starts it, and another radio on the air
 * (a TCPClient) that records every frame it hears and can transmit frames of its own.
 */
public class PluginHost {
    public static final String SELF_UID = "self-uid";
    public static final String SELF_CALLSIGN = "SELF";

    public final Application context = RuntimeEnvironment.getApplication();
    public final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    public final DmrController controller = new DmrController();
    public final List<byte[]> heard = new ArrayList<>();
    public MapView mapView;
    public DMRCOT plugin;
    private TCPClient air;

    /** Sets the map and identity up and starts the plug-in; settings written before apply. */
    public PluginHost start() throws Exception {
        controller.start();
        mapView = new MapView(context);
        MapView.setDeviceUid(SELF_UID);
        mapView.setDeviceCallsign(SELF_CALLSIGN);
        mapView.getSelfMarker().setPoint(new GeoPoint(50.0, 8.0, 120.0));
        new CotMapComponent();
        CommsMapComponent.getInstance().getSentEvents().clear();
        plugin = new DMRCOT();
        plugin.onCreate(context, new Intent(), mapView);
        air = new TCPClient(frame -> {
            synchronized (heard) {
                heard.add(frame);
                heard.notifyAll();
            }
        });
        new Thread(air::run).start();
        awaitTrue(() -> controller.clientCount() == 2, 5000);
        return this;
    }

    public void stop() throws Exception {
        plugin.onDestroy(context, mapView);
        air.stopClient();
        controller.stop();
    }

    /** The host's send path, as when the user sends an item. */
    public void send(CotEvent event) {
        CotMapComponent.getExternalDispatcher().dispatch(event);
    }

    /** Another radio transmits the frame. */
    public void transmit(byte[] frame) {
        air.sendMessageSync(frame);
    }

    /** Waits until at least count frames matching the test were heard, and returns those. */
    public List<byte[]> awaitFrames(Predicate<byte[]> test, int count, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (heard) {
            while (true) {
                List<byte[]> matching = new ArrayList<>();
                for (byte[] frame : heard) {
                    if (test.test(frame)) {
                        matching.add(frame);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (matching.size() >= count || left <= 0) {
                    return matching;
                }
                heard.wait(left);
            }
        }
    }

    public static void awaitTrue(java.util.function.BooleanSupplier condition, long timeoutMs)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The event as another radio's plug-in encodes it, under that radio's identity. */
    public byte[] fromRadio(String uid, String callsign, CotEvent event) {
        MapView.setDeviceUid(uid);
        mapView.setDeviceCallsign(callsign);
        byte[] frame = DigitalGroupSource.sms(event);
        MapView.setDeviceUid(SELF_UID);
        mapView.setDeviceCallsign(SELF_CALLSIGN);
        return frame;
    }

    /** A position report (PLI) of the radio with that UID and callsign. */
    public static CotEvent pli(String uid, String callsign, double lat, double lon) {
        CotEvent event = event("a-f-G-U-C", uid, lat, lon, callsign);
        event.getDetail().addChild(new CotDetail("takv"));
        return event;
    }

    /** The text of the QR code in the bitmap. */
    public static String decodeQr(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** A CoT event as the host makes one: type, UID, point and a contact callsign. */
    public static CotEvent event(String type, String uid, double lat, double lon, String callsign) {
        CoordinatedTime now = new CoordinatedTime();
        CotEvent event = new CotEvent();
        event.setUID(uid);
        event.setType(type);
        event.setHow("h-g-i-g-o");
        event.setTime(now);
        event.setStart(now);
        event.setStale(now.addMinutes(5));
        event.setPoint(new CotPoint(lat, lon, 100, 9999999, 9999999));
        CotDetail contact = new CotDetail("contact");
        contact.setAttribute("callsign", callsign);
        event.getDetail().addChild(contact);
        return event;
    }
}
