package com.garvoto.dmrcot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.atakmap.android.cot.CotMapComponent;
import com.atakmap.android.maps.AbstractMapComponent;
import com.atakmap.android.maps.MapView;
import com.atakmap.comms.CommsMapComponent;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.atakmap.coremap.maps.time.CoordinatedTime;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import talvator.DMRTAK.ChunkAssembler;
import talvator.DMRTAK.CoTHandler;
import talvator.DMRTAK.DmrCotDecoder;

/**
 * The plug-in's map component. The host creates it with onCreate and lets it go with onDestroy;
 * in between it keeps the link to the DMR controller, the outgoing CoT handler, the decoder of
 * incoming frames, the periodic PLI and the BTECH poller going.
 */
public class DMRCOT extends AbstractMapComponent {
    private static final String LOGTAG = "DMRCOT";
    private static final int DEBUG_LOG_LINES = 100;

    private static DMRCOT instance;

    private Context pluginContext;
    private MapView mapView;
    private SharedPreferences prefs;
    private DmrSender dmrSender;
    private CoTHandler cotHandler;
    private LocationDbPoller locationDbPoller;
    private ScheduledExecutorService pliSender;
    private final Deque<String> debugLog = new ArrayDeque<>();
    private int txCount;

    public static DMRCOT getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Context context, Intent intent, MapView view) {
        instance = this;
        pluginContext = context;
        mapView = view;
        prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        DmrCotDecoder.setDmrcotInstance(this);
        startDmrController();
        locationDbPoller = new LocationDbPoller(context, prefs);
        startPliSender();
    }

    @Override
    protected void onDestroyImpl(Context context, MapView view) {
        stopPliSender();
        stopDmrController();
        locationDbPoller.dispose();
        instance = null;
    }

    /**
     * Opens the link: frames from the controller are decoded and each event goes on the map, and
     * every CoT the host sends passes through a new CoTHandler on this link.
     */
    private void startDmrController() {
        dmrSender = new DmrSender(this::onFrame);
        cotHandler = new CoTHandler(dmrSender);
        cotHandler.setDmrcotInstance(this);
        DmrCotDecoder.setCotHandler(cotHandler);
        ChunkAssembler.getInstance().setCoTHandler(cotHandler);
        CommsMapComponent.getInstance().registerCommsLogger(cotHandler);
        new Thread(dmrSender::run, "DmrSender").start();
    }

    private void stopDmrController() {
        CommsMapComponent.getInstance().unregisterCommsLogger(cotHandler);
        cotHandler.dispose();
        dmrSender.stopClient();
    }

    private void onFrame(byte[] frame) {
        CotEvent event = DmrCotDecoder.decode(frame, MapView.getDeviceUid());
        if (event != null) {
            CotMapComponent.getInternalDispatcher().dispatch(event);
        }
    }

    public void restartDmrController() {
        stopDmrController();
        startDmrController();
    }

    public CoTHandler getCotHandler() {
        return cotHandler;
    }

    public LocationDbPoller getLocationDbPoller() {
        return locationDbPoller;
    }

    /**
     * Sends this device's position every TX interval, until stopPliSender. Starting it while it
     * runs changes nothing.
     */
    public synchronized void startPliSender() {
        int interval = new Preferences().getTxInterval();
        if (pliSender != null || interval <= 0) {
            return;
        }
        pliSender = Executors.newSingleThreadScheduledExecutor();
        pliSender.scheduleAtFixedRate(this::sendPli, interval, interval, TimeUnit.SECONDS);
    }

    public synchronized void stopPliSender() {
        if (pliSender != null) {
            pliSender.shutdownNow();
            pliSender = null;
        }
    }

    private void sendPli() {
        try {
            GeoPoint point = mapView.getSelfMarker().getPoint();
            if (point == null) {
                return;
            }
            CoordinatedTime now = new CoordinatedTime();
            CotEvent event = new CotEvent();
            event.setUID(MapView.getDeviceUid());
            event.setType("a-f-G-U-C");
            event.setHow("m-g");
            event.setTime(now);
            event.setStart(now);
            event.setStale(now.addMinutes(2));
            event.setPoint(new CotPoint(point.getLatitude(), point.getLongitude(),
                    point.getAltitude(), 9999999, 9999999));
            CotDetail detail = new CotDetail("detail");
            CotDetail contact = new CotDetail("contact");
            contact.setAttribute("callsign", mapView.getDeviceCallsign());
            detail.addChild(contact);
            CotDetail group = new CotDetail("__group");
            group.setAttribute("name", "Cyan");
            group.setAttribute("role", "Team Member");
            detail.addChild(group);
            CotDetail takv = new CotDetail("takv");
            takv.setAttribute("platform", "DMRCOT");
            detail.addChild(takv);
            event.setDetail(detail);
            cotHandler.handleOutgoingCot(event);
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to send PLI", e);
        }
    }

    /** Logs the line and keeps the most recent ones. */
    public void addDebugLog(String tag, String message) {
        Log.d(tag, message);
        synchronized (debugLog) {
            debugLog.addLast(tag + ": " + message);
            if (debugLog.size() > DEBUG_LOG_LINES) {
                debugLog.removeFirst();
            }
        }
    }

    public synchronized void incrementTxCount() {
        txCount++;
    }

    public void markIncomingDataForRadio(String callsign, int durationMs) {
    }

    public void writeConfigYamlFile() {
    }
}
