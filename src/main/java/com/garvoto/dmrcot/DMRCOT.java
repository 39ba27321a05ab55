/*
 * Runs the plug-in's life on the host map: onCreate opens the link to the DMR controller, starts
 * the periodic position sender and the location poller, and registers the settings entry and main
 * screen, and onDestroyImpl takes these down again. Frames from the controller arrive in onFrame,
 * are decoded and dispatched onto the local map, while outgoing CoT, including this device's own
 * PLI, goes through the current CoTHandler. Decoded packets from other radios update a shared
 * radios list, which is changed only on the main thread through mainHandler. The settings are also
 * written out as a YAML config file, in the same key form that channel files use.
 */
package com.garvoto.dmrcot;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.atakmap.android.cot.CotMapComponent;
import com.atakmap.android.maps.AbstractMapComponent;
import com.atakmap.android.maps.MapView;
import com.atakmap.android.preference.ToolsPreferenceFragment;
import com.atakmap.comms.CommsMapComponent;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.atakmap.coremap.maps.time.CoordinatedTime;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import talvator.DMRTAK.ChunkAssembler;
import talvator.DMRTAK.CoTHandler;
import talvator.DMRTAK.DigitalGroupSource;
import talvator.DMRTAK.DmrCotDecoder;
import talvator.DMRTAK.RouteOuterClass;

/**
 * The plug-in's map component. The host creates it with onCreate and lets it go with onDestroy;
 * in between it keeps the link to the DMR controller, the outgoing CoT handler, the decoder of
 * incoming frames, the periodic PLI and the BTECH poller going.
 */
public class DMRCOT extends AbstractMapComponent {
    private static final String LOGTAG = "DMRCOT";
    private static final int DEBUG_LOG_LINES = 100;
    private static final String PREFERENCES_KEY = "dmrcot_preferences";
    public static final String CONFIG_FILE = "dmrcot_config.yml";
    /**
     * One shared Jackson YAML mapper, which DmrDropDownReceiver also uses to read and write
     * channel files.
     */
    static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    /**
     * Set at the start of onCreate and cleared at the end of onDestroyImpl, so getInstance returns
     * null outside that span.
     */
    private static DMRCOT instance;

    private Context pluginContext;
    private MapView mapView;
    private SharedPreferences prefs;
    private DmrSender dmrSender;
    private CoTHandler cotHandler;
    private LocationDbPoller locationDbPoller;
    private ScheduledExecutorService pliSender;
    /**
     * Holds at most DEBUG_LOG_LINES entries, oldest first, and is guarded by its own monitor.
     */
    private final Deque<String> debugLog = new ArrayDeque<>();
    /**
     * Guarded by this object's monitor, which incrementTxCount and getStatusLine share.
     */
    private int txCount;
    private final List<DmrRadioInfo> radios = new ArrayList<>();
    /**
     * Posts work to the main thread, so the radios list is only read and changed there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DmrDropDownReceiver dropDown;

    public static DMRCOT getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Context context, Intent intent, MapView view) {
        instance = this;
        pluginContext = context;
        mapView = view;
        prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        // The decoder gets this component before the link thread starts, so it already holds it
        // when the first frame arrives.
        DmrCotDecoder.setDmrcotInstance(this);
        startDmrController();
        locationDbPoller = new LocationDbPoller(context, prefs);
        // Runs after prefs is set, because startPliSender reads the TX interval from the stored
        // settings.
        startPliSender();
        ToolsPreferenceFragment.register(new ToolsPreferenceFragment.ToolPreference(
                context.getString(R.string.preferences_title),
                context.getString(R.string.preferences_summary), PREFERENCES_KEY, null,
                new DmrPreferenceFragment(context)));
        dropDown = new DmrDropDownReceiver(view, context, this);
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from inside the app.
        context.registerReceiver(dropDown, new IntentFilter(DmrDropDownReceiver.SHOW_PLUGIN),
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroyImpl(Context context, MapView view) {
        // Removes the UI hooks first, then stops the sender and the link; the singleton is cleared
        // last.
        ToolsPreferenceFragment.unregister(PREFERENCES_KEY);
        context.unregisterReceiver(dropDown);
        dropDown.dispose();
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
        // onFrame becomes the sender's message callback. Each start builds a fresh sender and
        // handler, and the decoder, ChunkAssembler and host comms logger are all pointed at the
        // new handler.
        dmrSender = new DmrSender(this::onFrame);
        cotHandler = new CoTHandler(dmrSender);
        cotHandler.setDmrcotInstance(this);
        DmrCotDecoder.setCotHandler(cotHandler);
        ChunkAssembler.getInstance().setCoTHandler(cotHandler);
        CommsMapComponent.getInstance().registerCommsLogger(cotHandler);
        // The thread starts only after every registration is done, so frames and outgoing CoT find
        // the new handler in place.
        new Thread(dmrSender::run, "DmrSender").start();
    }

    private void stopDmrController() {
        // Unregisters the logger before disposing the handler, so the host stops passing CoT to a
        // handler that is being torn down.
        CommsMapComponent.getInstance().unregisterCommsLogger(cotHandler);
        cotHandler.dispose();
        dmrSender.stopClient();
    }

    private void onFrame(byte[] frame) {
        // Decodes against this device's UID; a null result means the frame yields no event, and
        // nothing is dispatched.
        CotEvent event = DmrCotDecoder.decode(frame, MapView.getDeviceUid());
        if (event != null) {
            CotMapComponent.getInternalDispatcher().dispatch(event);
        }
    }

    /**
     * Swaps in a new sender and handler; the old link's client is stopped first.
     */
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
        // The interval is in seconds, and a value of zero or less leaves PLI off. The first send
        // waits one full interval: with 30 it happens at 30 s, then at 60 s, 90 s and so on.
        int interval = new Preferences().getTxInterval();
        if (pliSender != null || interval <= 0) {
            return;
        }
        pliSender = Executors.newSingleThreadScheduledExecutor();
        pliSender.scheduleAtFixedRate(this::sendPli, interval, interval, TimeUnit.SECONDS);
    }

    public synchronized void stopPliSender() {
        if (pliSender != null) {
            // shutdownNow interrupts any send that is running. Clearing the field lets the next
            // startPliSender create a new executor.
            pliSender.shutdownNow();
            pliSender = null;
        }
    }

    private void sendPli() {
        // Every exception is caught, because a task that throws would cancel all later runs of
        // scheduleAtFixedRate.
        try {
            GeoPoint point = mapView.getSelfMarker().getPoint();
            // Without a self position this tick sends nothing; the next tick tries again.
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
            // The event goes stale two minutes after it is sent.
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
            // The PLI goes through the same handler as CoT from the host, so it is sent over the
            // DMR link.
            cotHandler.handleOutgoingCot(event);
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to send PLI", e);
        }
    }

    /** Logs the line and keeps the most recent ones. */
    public void addDebugLog(String tag, String message) {
        // The line goes to logcat as well as the ring buffer. When the 101st line is added, the
        // oldest one is dropped.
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

    /** The radios heard, for the main screen; changed on the main thread only. */
    List<DmrRadioInfo> getRadios() {
        return radios;
    }

    /** The main screen's status line: the TX count and the newest debug-log line. */
    synchronized String getStatusLine() {
        // Takes this object's monitor and then debugLog's. addDebugLog takes only debugLog, so the
        // two locks never meet in reverse order. With three sends the result reads, for example,
        // "TX: 3 | DMRCOT: sent".
        synchronized (debugLog) {
            return "TX: " + txCount + (debugLog.isEmpty() ? "" : " | " + debugLog.peekLast());
        }
    }

    /**
     * Linear search that returns the first radio whose callsign matches exactly, or null. It reads
     * the radios list, so it must run on the main thread.
     */
    private DmrRadioInfo findRadio(String callsign) {
        for (DmrRadioInfo radio : radios) {
            if (radio.getCallsign().equals(callsign)) {
                return radio;
            }
        }
        return null;
    }

    /**
     * Called for every frame decoded from another radio: updates that radio by callsign, or adds
     * it; a PLI gives its position.
     */
    public void updateRadio(RouteOuterClass.TakPacket packet) {
        // The callsign and RX frequency are read on the calling thread; only the list change is
        // posted to the main thread.
        String callsign = packet.getContact().getCallsign();
        String rxFreq = String.valueOf(new Preferences().getRxFreq());
        mainHandler.post(() -> {
            DmrRadioInfo radio = findRadio(callsign);
            if (radio == null) {
                // A radio heard for the first time gets the default local ID and colour code, and
                // DMR as its discovery method.
                radio = new DmrRadioInfo(callsign, System.currentTimeMillis(), rxFreq,
                        DmrRadioInfo.DiscoveryMethod.DMR, Preferences.PREF_LOCAL_ID_DEFAULT,
                        Preferences.PREF_COLOR_CODE_DEFAULT);
                radios.add(radio);
            }
            if (packet.hasPli()) {
                // PLI coordinates are integers in units of 1e-7 degrees, so 515000000 becomes
                // 51.5.
                radio.updateLastSeen(System.currentTimeMillis(), packet.getPli().getLatitudeI() / 1e7,
                        packet.getPli().getLongitudeI() / 1e7, rxFreq);
            } else {
                radio.updateLastSeen(System.currentTimeMillis());
                // A radio that already has a position keeps its status when a packet without PLI
                // arrives. Only a radio that has never sent a position is marked NO GPS.
                if (!radio.hasLocation()) {
                    radio.setStatus("NO GPS");
                }
            }
        });
    }

    public void markIncomingDataForRadio(String callsign, int durationMs) {
        // Callsigns that are not yet in the list are ignored.
        mainHandler.post(() -> {
            DmrRadioInfo radio = findRadio(callsign);
            if (radio != null) {
                radio.markIncomingData(durationMs);
            }
        });
    }

    /** Applies the stored settings: config file, digital-group packet, link reopened. */
    void applySettings() {
        // Writes the config file first. It then builds the digital-group packet on this thread and
        // sends it from a separate new DmrSender on its own thread. Finally it reopens the main
        // link with the new settings.
        writeConfigYamlFile();
        byte[] groupData = DigitalGroupSource.digitalGroup();
        new Thread(() -> new DmrSender().connectAndSend(groupData)).start();
        restartDmrController();
    }

    /** A channel's settings in the YAML form of the config file and the channel files. */
    static Map<String, Object> toYaml(Channel channel) {
        // LinkedHashMap keeps the keys in the order written here, so files always list them the
        // same way. The name key is left out when the name is null, as it is for the config file.
        Map<String, Object> yaml = new LinkedHashMap<>();
        if (channel.getName() != null) {
            yaml.put("name", channel.getName());
        }
        yaml.put("txFreq", channel.getTxFreq());
        yaml.put("rxFreq", channel.getRxFreq());
        yaml.put("localId", channel.getLocalId());
        yaml.put("colorCode", channel.getColorCode());
        yaml.put("txPower", channel.isTxPower());
        yaml.put("powerSave", channel.isPowerSave());
        yaml.put("txInterval", channel.getTxInterval());
        yaml.put("aesEncryptionEnabled", channel.isAesEncryptionEnabled());
        yaml.put("aesEncryptionPassphrase", channel.getAesEncryptionPassphrase());
        return yaml;
    }

    /**
     * Missing keys come through as null. A value of another type throws ClassCastException, which
     * loadChannels catches and logs for each file.
     */
    static Channel channelFromYaml(String filename, Map<?, ?> yaml) {
        return new Channel((String) yaml.get("name"), filename, (Integer) yaml.get("txFreq"),
                (Integer) yaml.get("rxFreq"), (Integer) yaml.get("localId"), (Integer) yaml.get("colorCode"),
                (Boolean) yaml.get("txPower"), (Boolean) yaml.get("powerSave"), (Integer) yaml.get("txInterval"),
                (Boolean) yaml.get("aesEncryptionEnabled"), (String) yaml.get("aesEncryptionPassphrase"));
    }

    /**
     * Writes the current settings to the config file in the plug-in's files folder, in the
     * channel files' form plus enableTx and serverRelay.
     */
    public void writeConfigYamlFile() {
        Preferences settings = new Preferences();
        // The AES values are read straight from prefs with their defaults, and the name is null,
        // so the file has no name key.
        Map<String, Object> config = toYaml(new Channel(null, CONFIG_FILE, settings.getTxFreq(),
                settings.getRxFreq(), settings.getLocalId(), settings.getColorCode(), settings.isTxPower(),
                settings.isPowerSave(), settings.getTxInterval(),
                prefs.getBoolean(Preferences.PREF_AES_ENCRYPTION_ENABLED, Preferences.PREF_AES_ENCRYPTION_ENABLED_DEFAULT),
                prefs.getString(Preferences.PREF_AES_ENCRYPTION_PASSPHRASE,
                        Preferences.PREF_AES_ENCRYPTION_PASSPHRASE_DEFAULT)));
        config.put("enableTx", settings.isEnableTx());
        config.put("serverRelay", settings.isServerRelay());
        // A failed write is only logged; callers such as applySettings carry on.
        try {
            YAML.writeValue(new File(pluginContext.getFilesDir(), CONFIG_FILE), config);
        } catch (IOException e) {
            Log.e(LOGTAG, "Failed to write " + CONFIG_FILE, e);
        }
    }
}
