/*
 * Takes outgoing CoT events reported through ATAK's CommsLogger hooks and retransmits them over a
 * DMR radio link through a DmrSender. handleOutgoingCot filters each event (TX preference, one
 * ignored type) and strips any __serverdestination child. It then picks one of three paths: a
 * targeted send through sendTargetedCot, a chunked send on a worker thread for routes, shapes and
 * multi-chunk videos, or a single repeated burst. Static state is shared across threads: a
 * chunking flag guarded by chunkingLock lets only one chunked send run, and a busy deadline
 * guarded by busyLock backs isRadioBusy. Chunks are cached by event UID so handleChunkRequest and
 * resendChunks can retransmit them, and sendChunkRequest asks a sender for missing chunks through
 * a GeoChat message.
 */
package talvator.DMRTAK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.atakmap.android.cot.CotMapComponent;
import com.atakmap.android.maps.MapView;
import com.atakmap.comms.CommsLogger;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;
import com.atakmap.coremap.maps.time.CoordinatedTime;
import com.garvoto.dmrcot.DMRCOT;
import com.garvoto.dmrcot.DmrSender;
import com.garvoto.dmrcot.payloads.DMRPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements CommsLogger so that logSend receives each outgoing event. The constructor stores
 * itself in the static instance field, so getInstance returns the most recently constructed
 * handler.
 */
public class CoTHandler implements CommsLogger {
    private static final String LOGTAG = "CoTHandler";
    private final DmrSender tcpClient;
    /**
     * Null until setDmrcotInstance is called. Every use is null-checked, so until then debug log
     * lines and TX counters are skipped while sending still works. The chunk workers do not use
     * this field for PLI control; they look up DMRCOT.getInstance() themselves.
     */
    private DMRCOT dmrcotInstance;
    private static CoTHandler instance;
    /**
     * Read and written only while chunkingLock is held. It is set by startChunking on the caller's
     * thread and cleared in the finally block of a chunking worker, so it stays true for the whole
     * chunked send.
     */
    private static boolean isChunkingInProgress = false;
    /**
     * Guards the chunking flag; busyLock serializes updates to the busy deadline.
     */
    private static final Object chunkingLock = new Object();
    private static final Object busyLock = new Object();
    /**
     * Deadline on the SystemClock.elapsedRealtime clock. Writes happen under busyLock and only
     * ever move it later. It is volatile so isRadioBusy can read it without taking the lock.
     */
    private static volatile long radioBusyUntilMs = 0L;
    private static volatile long lastRxAtMs = 0L;
    /**
     * Maps an event UID to chunk index and then to the raw chunk bytes before radio encoding.
     * Every access synchronizes on the map itself. A new chunked send with the same UID replaces
     * the earlier chunk map.
     */
    private final Map<String, Map<Integer, byte[]>> sentChunksCache = new HashMap();
    private final Handler cleanupHandler = new Handler(Looper.getMainLooper());
    private static final int CACHE_EXPIRY_MS = 300000;

    /**
     * The sender is final and is shared by every send path here, including the worker threads
     * started by this object.
     */
    public CoTHandler(DmrSender tcpClient) {
        this.tcpClient = tcpClient;
        instance = this;
    }

    /**
     * Gives a fixed delay of 0 to 249 ms per UID, so repeated bursts for the same UID start with
     * the same offset. For example, a hash of 1234 gives 1234 % 250 = 234 ms. A null UID gives 0
     * ms, and any exception gives 0 ms.
     */
    private static int computeJitterMs(String uid) {
        try {
            int h = Math.abs(uid != null ? uid.hashCode() : 0);
            return h % 250;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Takes the lock so a reader on another thread sees the latest value set under the same lock.
     */
    public static boolean isChunkingInProgress() {
        synchronized(chunkingLock) {
            return isChunkingInProgress;
        }
    }

    /**
     * Takes the chunking flag for an outgoing chunked send on the caller's thread, so that a
     * second send that comes before the first one's worker has started is refused too.
     */
    private static boolean startChunking() {
        // Checking and setting happen under one hold of chunkingLock, so two callers cannot both
        // see false and both start. setChunkingInProgress takes the same lock again, which works
        // because Java monitors are reentrant.
        synchronized(chunkingLock) {
            if (isChunkingInProgress) {
                return false;
            }
            setChunkingInProgress(true);
            return true;
        }
    }

    /**
     * True while the busy deadline has not passed or while a chunked send holds the flag. For
     * example, a chunked send still running after its estimate has expired still reports busy.
     */
    public static boolean isRadioBusy() {
        long now = SystemClock.elapsedRealtime();
        return now < radioBusyUntilMs || isChunkingInProgress();
    }

    /**
     * Extends the busy window and never shortens it.
     */
    public static void markRadioBusy(long ms) {
        long now = SystemClock.elapsedRealtime();
        synchronized(busyLock) {
            // Negative durations count as zero. For example, with now = 10,000 and ms = 3,000,
            // until is 13,000. If the deadline is already 20,000, it stays 20,000.
            long until = now + Math.max(0L, ms);
            if (until > radioBusyUntilMs) {
                radioBusyUntilMs = until;
            }

        }
    }

    /**
     * Sets the flag whatever its previous value. The two warning branches cover true-to-true and
     * false-to-false changes, and they only log.
     */
    public static void setChunkingInProgress(boolean inProgress) {
        synchronized(chunkingLock) {
            boolean wasInProgress = isChunkingInProgress;
            isChunkingInProgress = inProgress;
            Log.d("CoTHandler", "🔄 Chunking status changed from " + wasInProgress + " to " + inProgress);
            if (inProgress && wasInProgress) {
                Log.e("CoTHandler", "⚠️ WARNING: Chunking was already in progress! This shouldn't happen!");
            }

            if (!inProgress && !wasInProgress) {
                Log.w("CoTHandler", "⚠️ WARNING: Chunking was already finished! Multiple finish calls?");
            }

        }
    }

    @Override
    public void logSend(CotEvent cotEvent, String destination) {
        Log.d("CoTHandler", "🎯 logSend(CotEvent, String) called - destination: " + destination + ", CoT type: " + cotEvent.getType() + ", UID: " + cotEvent.getUID());
        if (this.dmrcotInstance != null) {
            this.dmrcotInstance.addDebugLog("TX", "📨 CoT Send Event: " + cotEvent.getType() + " → " + destination);
        }

        this.handleOutgoingCot(cotEvent);
    }

    @Override
    public void logSend(CotEvent cotEvent, String[] devices) {
        // A null device array is logged as the text "null" rather than failing the join.
        String deviceList = devices != null ? String.join(", ", devices) : "null";
        Log.d("CoTHandler", "🎯 logSend(CotEvent, String[]) called - destinations: [" + deviceList + "], CoT type: " + cotEvent.getType() + ", UID: " + cotEvent.getUID());
        if (this.dmrcotInstance != null) {
            this.dmrcotInstance.addDebugLog("TX", "📨 CoT Send Event: " + cotEvent.getType() + " → [" + deviceList + "]");
        }

        this.handleOutgoingCot(cotEvent);
    }

    /**
     * Empty, so incoming events are not handled by this class.
     */
    @Override
    public void logReceive(CotEvent cotEvent, String userid, String callsign) {
    }

    /**
     * Steps run in a fixed order: TX preference check, ignored-type check, __serverdestination
     * removal, target lookup, then the targeted, chunked or single-burst path. After a targeted or
     * single-burst send it reaches processHailData. Any exception is caught at the end and only
     * logged, so the caller never sees a failure.
     */
    public void handleOutgoingCot(CotEvent cotEvent) {
        Log.d("CoTHandler", "🔥 handleOutgoingCot() called! CoT type: " + cotEvent.getType() + ", UID: " + cotEvent.getUID());
        if (this.dmrcotInstance != null) {
            this.dmrcotInstance.addDebugLog("TX", "🔥 HANDLE OUTGOING COT: " + cotEvent.getType() + " - " + cotEvent.getUID());
        }

        try {
            Context context = MapView.getMapView().getContext();
            // The preference defaults to true, so TX is on when the key has never been set.
            boolean isTxEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("plugin_dmrcot_enable_tx", true);
            if (!isTxEnabled) {
                Log.d("CoTHandler", "❌ CoT not sent: TX is disabled globally.");
                if (this.dmrcotInstance != null) {
                    this.dmrcotInstance.addDebugLog("TX", "❌ Blocked: TX disabled");
                }

                return;
            }

            // Events of this exact type are dropped before any encoding or logging of their XML.
            if (cotEvent.getType().equals("t-x-c-m")) {
                Log.d("CoTHandler", "🚫 CoT not sent: Ignored type 't-x-c-m'.");
                if (this.dmrcotInstance != null) {
                    this.dmrcotInstance.addDebugLog("TX", "🚫 Blocked: Ignored type 't-x-c-m'");
                }

                return;
            }

            CotDetail detail = cotEvent.getDetail();
            if (detail != null) {
                // The child is removed from the event object passed in, so the caller's event no
                // longer carries it after this call.
                CotDetail serverDestDetail = detail.getChild("__serverdestination");
                if (serverDestDetail != null) {
                    Log.d("CoTHandler", "⚠️ Removing existing __serverdestination to force broadcast for DMR");
                    detail.removeChild(serverDestDetail);
                }
            }

            // A non-null callsign sends the whole event down the targeted path. That path does its
            // own chunking for routes and shapes and sends everything else, videos included, as
            // one packet.
            String targetCallsign = this.extractTargetCallsign(cotEvent);
            if (targetCallsign != null) {
                this.sendTargetedCot(cotEvent, targetCallsign);
            } else {
                Log.d("CoTHandler", "✅ Sending broadcast CoT type: " + cotEvent.getType());

                try {
                    // The XML is built only for logging. Long XML is split into 3000-character
                    // pieces so it appears across several log lines. For example, 7000 characters
                    // give pieces 1, 2 and 3 covering 0–3000, 3000–6000 and 6000–7000.
                    String fullXml = cotEvent.toString();
                    Log.d("CoTHandler", "📄 FULL COT XML for " + cotEvent.getType() + ":\n" + fullXml);
                    if (fullXml.length() > 3000) {
                        int chunkSize = 3000;

                        for(int i = 0; i < fullXml.length(); i += chunkSize) {
                            int end = Math.min(fullXml.length(), i + chunkSize);
                            Log.d("CoTHandler", "📄 COT XML CHUNK " + (i / chunkSize + 1) + ": " + fullXml.substring(i, end));
                        }
                    }
                } catch (Exception e) {
                    Log.e("CoTHandler", "Failed to log CoT XML", e);
                }

                // A video link goes in chunks when it needs more than one
                if (!cotEvent.getType().equals("b-m-r") && !cotEvent.getType().startsWith("u-d-")
                        && !(cotEvent.getType().equals("b-i-v") && CotPayloadEncoder.createVideoChunks(cotEvent).size() > 1)) {
                    if (this.dmrcotInstance != null) {
                        this.dmrcotInstance.addDebugLog("TX", "✅ Sending Broadcast: " + cotEvent.getType());
                        this.dmrcotInstance.incrementTxCount();
                    }

                    // The size warnings below at more than 230 and more than 250 bytes only add
                    // text to the debug log; oversized packets are still sent.
                    byte[] encoded = DigitalGroupSource.sms(cotEvent);
                    if (this.dmrcotInstance != null) {
                        String warning = encoded.length > 250 ? " ⚠️ OVERSIZED!" : (encoded.length > 230 ? " ⚠️ LARGE" : "");
                        this.dmrcotInstance.addDebugLog("TX", "📏 " + cotEvent.getType() + " packet size: " + encoded.length + " bytes" + (cotEvent.getType().equals("a-f-G-U-C") ? " (PLI)" : "") + warning);
                    }

                    // The UID is captured for computeJitterMs. The burst runs on its own thread
                    // because sendBurst sleeps for roughly 3.5 to 3.8 seconds before returning.
                    String uidForJitter = cotEvent.getUID();
                    (new Thread(() -> {
                        this.sendBurst(uidForJitter, encoded);
                    })).start();
                } else {
                    String eventType = cotEvent.getType();
                    // Picks the log label by type: route for b-m-r, shape for u-d-*, and video for
                    // anything else that reached this branch.
                    Log.d("CoTHandler", (eventType.equals("b-m-r") ? "🛣️ Detected route" : (eventType.startsWith("u-d-") ? "🔷 Detected shape" : "🎥 Detected video")) + ", will send in chunks");
                    if (this.dmrcotInstance != null) {
                        String emoji = eventType.equals("b-m-r") ? "🛣️ Sending Route" : (eventType.startsWith("u-d-") ? "🔷 Sending Shape" : "🎥 Sending Video");
                        this.dmrcotInstance.addDebugLog("TX", emoji + " in chunks: " + cotEvent.getUID());
                    }

                    // The flag is taken here, before the worker thread starts.
                    if (!startChunking()) {
                        Log.e("CoTHandler", "❌ Cannot send route - another chunked transmission is already in progress!");
                        if (this.dmrcotInstance != null) {
                            this.dmrcotInstance.addDebugLog("TX", "❌ Route blocked - chunking already in progress");
                        }

                        // The toast is posted to the map view because the calling thread may not
                        // be the UI thread.
                        MapView.getMapView().post(() -> {
                            Toast.makeText(MapView.getMapView().getContext(), "❌ Please wait - another route is being transmitted", Toast.LENGTH_LONG).show();
                        });
                        return;
                    }

                    Thread chunkingThread = new Thread(() -> {
                        // The chunking flag was taken before this thread started, and finally
                        // always clears it, including on exceptions and early returns.
                        // Pause PLI before starting the whole chunked send and resume after it completes.
                        try {
                            DMRCOT inst = DMRCOT.getInstance();
                            // PLI sending is paused before the first chunk and restarted in the
                            // finally block. An exception here is swallowed so the send still
                            // proceeds.
                            if (inst != null) { inst.stopPliSender(); inst.addDebugLog("PLI_SENDER", "⏸️ PLI paused for outgoing chunk TX (broadcast)"); }
                        } catch (Exception ignored) {}
                        int approxChunks = 0;
                        try {
                            // The busy estimate is always based on the route chunk count.
                            approxChunks = CotPayloadEncoder.createRouteChunks(cotEvent).size();
                        } catch (Exception ignored) {}
                        try {
                            // For example, 3 chunks give 8,000 + 3 × 12,000 = 44,000 ms of busy
                            // time. A failed count gives 8,000 + 12,000 = 20,000 ms.
                            long estimatedMs = 8000L + (Math.max(1, approxChunks) * 12000L); // 8s base plus 12s per chunk
                            markRadioBusy(estimatedMs);
                        } catch (Exception ignored) {}
                        try {
                            List<byte[]> chunks;
                            MapView.getMapView().post(() -> {
                                Toast.makeText(MapView.getMapView().getContext(), "⏳ Preparing " + (cotEvent.getType().equals("b-m-r") ? "route" : (cotEvent.getType().startsWith("u-d-") ? "shape" : "video")) + "...", Toast.LENGTH_SHORT).show();
                            });
                            // The chunker is chosen by the same type test as the branch above:
                            // routes, then shapes, then videos.
                            if (cotEvent.getType().equals("b-m-r")) {
                                chunks = CotPayloadEncoder.createRouteChunks(cotEvent);
                            } else if (cotEvent.getType().startsWith("u-d-")) {
                                chunks = CotPayloadEncoder.createShapeChunks(cotEvent);
                            } else {
                                chunks = CotPayloadEncoder.createVideoChunks(cotEvent);
                                // This covers a second createVideoChunks call that gives one chunk
                                // or fewer. The event is then sent once as a normal SMS packet.
                                // Returning from inside the try still runs the finally block,
                                // which restarts PLI, marks the radio busy for 3 seconds and
                                // clears the chunking flag.
                                if (chunks.size() <= 1) {
                                    Log.d("CoTHandler", "🎥 Video fits in one, sending as normal CoT");
                                    if (this.dmrcotInstance != null) {
                                        this.dmrcotInstance.incrementTxCount();
                                    }

                                    byte[] dmrEncoded = DigitalGroupSource.sms(cotEvent);
                                    if (this.dmrcotInstance != null) {
                                        this.dmrcotInstance.addDebugLog("TX", "📏 Video packet size: " + dmrEncoded.length + " bytes");
                                    }

                                    // Uses the non-sync send, and there is no pulse repetition on
                                    // this path.
                                    this.tcpClient.sendMessage(dmrEncoded);
                                    try {
                                        DMRCOT inst = DMRCOT.getInstance();
                                        if (inst != null) { inst.startPliSender(); inst.addDebugLog("PLI_SENDER", "▶️ PLI resumed after video single send"); }
                                    } catch (Exception ignored) {}
                                    return;
                                }
                            }

                            Log.d("CoTHandler", (cotEvent.getType().equals("b-m-r") ? "🛣️ Route" : "🔷 Shape") + " split into " + chunks.size() + " chunks");
                            // Always cache chunks by UID so we can retransmit on request regardless of who asked
                            String routeUid = cotEvent.getUID();
                            Log.d("CoTHandler", "📦 Caching chunks - UID: \"" + routeUid + "\"");
                            // Chunks are stored under keys 0 to n−1 in list order. Caching happens
                            // before any transmission, so a chunk request that arrives mid-send
                            // can already be served.
                            synchronized(this.sentChunksCache) {
                                Map<Integer, byte[]> chunkMap = new HashMap();

                                for(int i = 0; i < chunks.size(); ++i) {
                                    chunkMap.put(i, chunks.get(i));
                                }

                                this.sentChunksCache.put(routeUid, chunkMap);
                                Log.d("CoTHandler", "📦 Cached " + chunks.size() + " chunks for UID: " + routeUid);
                                Log.d("CoTHandler", "📦 Cache now contains " + this.sentChunksCache.size() + " items total");
                            }

                            MapView.getMapView().post(() -> {
                                Toast.makeText(MapView.getMapView().getContext(), "📤 Sending " + (cotEvent.getType().equals("b-m-r") ? "route" : (cotEvent.getType().startsWith("u-d-") ? "shape" : "video")) + " in " + chunks.size() + " chunks...", Toast.LENGTH_LONG).show();
                                try {
                                    DMRCOT inst = DMRCOT.getInstance();
                                    // targetCallsign is always null here, because this branch runs
                                    // only when no target was found. markIncomingDataForRadio
                                    // therefore receives a null callsign.
                                    if (inst != null) inst.markIncomingDataForRadio(targetCallsign, 3000);
                                } catch (Exception ignored) {}
                            });

                            Log.d("CoTHandler", "⏱️ Starting route transmission immediately...");
                            // Each chunk waits 200–299 ms of random delay plus 0–199 ms derived
                            // from the UID and index, then goes out as 4 pulses 700 ms apart. A
                            // 2000 ms gap follows, or 800 ms after the last chunk. That is about
                            // 2.3–2.6 s per chunk before the gap, plus send time.
                            for(int i = 0; i < chunks.size(); ++i) {
                                byte[] chunk = chunks.get(i);
                                // The lambda needs effectively final copies, so the 1-based
                                // position and the total are frozen per iteration.
                                final int shown = i + 1;
                                final int total = chunks.size();
                                final boolean isMeta = (i == 0);
                                MapView.getMapView().post(() -> {
                                    Toast.makeText(MapView.getMapView().getContext(), "📤 Sending route chunk " + shown + "/" + total + (isMeta ? " (metadata)" : ""), Toast.LENGTH_SHORT).show();
                                });
                                Log.d("CoTHandler", (cotEvent.getType().equals("b-m-r") ? "🛣️" : "🔷") + " Sending chunk " + i + "/" + (chunks.size() - 1) + " (size: " + chunk.length + " bytes)" + (i == 0 ? " - METADATA CHUNK" : " - data chunk"));
                                try {
                                    // Math.random() * 100 is in [0, 100), which truncates to 0–99,
                                    // so the delay is 200–299 ms.
                                    int jitter = (int)(Math.random() * 100.0) + 200;
                                    Thread.sleep(jitter);
                                } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                                try {
                                    // Hashing UID:index gives each chunk its own fixed extra delay
                                    // of 0–199 ms. The same chunk of the same UID always gets the
                                    // same value.
                                    long chunkJitter = Math.abs((routeUid + ":" + i).hashCode()) % 200L;
                                    Thread.sleep(chunkJitter);
                                } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }

                                // The chunk is re-encoded with rawData before every pulse, and
                                // sendMessageSync returns before the next pulse is scheduled.
                                for (int pulse = 0; pulse < 4; pulse++) {
                                    byte[] dmrEncoded = DigitalGroupSource.rawData(chunk);
                                    // Log the encoded size on the first pulse only
                                    if (this.dmrcotInstance != null && pulse == 0) {
                                        String sizeWarning = dmrEncoded.length > 250 ? " ⚠️ OVERSIZED!" : dmrEncoded.length > 230 ? " ⚠️ LARGE" : "";
                                        this.dmrcotInstance.addDebugLog("TX", "📏 Chunk " + i + " size: " + dmrEncoded.length + " bytes (raw data: " + chunk.length + " bytes)" + sizeWarning);
                                    }
                                    this.tcpClient.sendMessageSync(dmrEncoded);
                                    if (pulse < 3) {
                                        try { Thread.sleep(700); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                                    }
                                }
                                Log.d("CoTHandler", "✅ Chunk " + i + " burst-sent");

                                if (this.dmrcotInstance != null) {
                                    this.dmrcotInstance.addDebugLog("TX", "📦 Sent chunk " + i + "/" + (chunks.size() - 1) + (i == 0 ? " (metadata)" : ""));
                                }

                                if (i < chunks.size() - 1) {
                                    // This sleep has no catch of its own. An interrupt here jumps
                                    // to the outer catch, which skips the remaining chunks, the
                                    // tail re-burst and the success toast. The finally block still
                                    // runs.
                                    Thread.sleep(2000L);
                                } else {
                                    Thread.sleep(800L);
                                }
                            }

                            // Tail re-burst of metadata chunk 0
                            try {
                                if (!chunks.isEmpty()) {
                                    Log.d("CoTHandler", "🔁 Re-bursting metadata chunk 0 at tail");
                                    byte[] meta = chunks.get(0);
                                    try {
                                        int jitter = (int)(Math.random() * 100.0) + 200; Thread.sleep(jitter);
                                    } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                                    for (int pulse = 0; pulse < 4; pulse++) {
                                        byte[] enc = DigitalGroupSource.rawData(meta);
                                        this.tcpClient.sendMessageSync(enc);
                                        if (pulse < 3) { try { Thread.sleep(700); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); } }
                                    }
                                }
                            } catch (Exception ignore) {}

                            Log.d("CoTHandler", (cotEvent.getType().equals("b-m-r") ? "🛣️" : (cotEvent.getType().startsWith("u-d-") ? "🔷" : "🎥")) + " All chunks sent successfully");
                            if (this.dmrcotInstance != null) {
                                this.dmrcotInstance.addDebugLog("TX", "✅ Sent: " + chunks.size() + " chunks");
                            }

                            MapView.getMapView().post(() -> {
                                Toast.makeText(MapView.getMapView().getContext(), "✅ " + (cotEvent.getType().equals("b-m-r") ? "Route sent successfully!" : (cotEvent.getType().startsWith("u-d-") ? "Shape sent successfully!" : "Video link sent successfully!")), Toast.LENGTH_SHORT).show();
                            });
                        } catch (Exception e) {
                            Log.e("CoTHandler", "Failed to send route chunks", e);
                            if (this.dmrcotInstance != null) {
                                this.dmrcotInstance.addDebugLog("TX", "❌ Failed to send route: " + e.getMessage());
                            }
                        } finally {
                            // The 3-second busy mark is set before the flag is cleared. This way
                            // isRadioBusy never reports idle in the gap between the two steps.
                            try {
                                DMRCOT inst = DMRCOT.getInstance();
                                if (inst != null) { inst.startPliSender(); inst.addDebugLog("PLI_SENDER", "▶️ PLI resumed after outgoing chunk TX (broadcast)"); }
                            } catch (Exception ignored) {}
                            markRadioBusy(3000L);
                            setChunkingInProgress(false);
                        }
                    });
                    chunkingThread.start();
                    return;
                }
            }

            // Runs after a targeted send and after a single broadcast burst is started. Chunked
            // routes, shapes and videos return earlier and never reach the HAIL step.
            this.processHailData(cotEvent);
        } catch (Exception e) {
            if (this.dmrcotInstance != null) {
                this.dmrcotInstance.addDebugLog("TX", "❌ Exception in handleOutgoingCot: " + e.getMessage());
            }

            Log.e("CoTHandler", "Error in handleOutgoingCot", e);
        }

    }

    /**
     * Waits 400 ms plus the UID jitter, then sends 4 pulses. Each pulse is preceded by 100 ms and
     * lined up to one-second slots from t0. With t0 = 0, the sends happen near 100, 1100, 2100 and
     * 3100 ms. If a send runs past the next slot, the alignment sleep becomes 0.
     */
    private void sendBurst(String uid, byte[] data) {
        try {
            int jitterMs = computeJitterMs(uid);
            Thread.sleep(400L + jitterMs);
            long t0 = SystemClock.elapsedRealtime();

            for(int i = 0; i < 4; ++i) {
                Thread.sleep(100L);
                this.tcpClient.sendMessageSync(data);
                if (i < 3) {
                    // Align the next pulse to a one-second slot from the burst start
                    long nextSlotAt = t0 + (i + 1) * 1000L;
                    long now = SystemClock.elapsedRealtime();
                    Thread.sleep(Math.max(0L, nextSlotAt - now));
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the remaining pulses of this burst and restores the thread's
            // interrupt flag.
            Thread.currentThread().interrupt();
        }

    }

    /**
     * Routes and shapes take a chunked path with fewer pulses and shorter gaps than the broadcast
     * one. All other types are encoded as TAK bytes and sent as 4 pulses on the caller's thread.
     * That blocks for about 2.3–2.6 s plus send time. Exceptions are logged and not rethrown.
     */
    private void sendTargetedCot(CotEvent cotEvent, String targetCallsign) {
        try {
            Log.d("CoTHandler", "📡 Sending CoT via DMR to: " + targetCallsign);
            Log.d("CoTHandler", "📡 CoT Type: " + cotEvent.getType());
            Log.d("CoTHandler", "📡 CoT UID: " + cotEvent.getUID());
            if (!cotEvent.getType().equals("b-m-r") && !cotEvent.getType().startsWith("u-d-")) {
                try {
                    String fullXml = cotEvent.toString();
                    Log.d("CoTHandler", "📄 FULL COT XML for targeted " + cotEvent.getType() + ":\n" + fullXml);
                    if (fullXml.length() > 3000) {
                        int chunkSize = 3000;

                        for(int i = 0; i < fullXml.length(); i += chunkSize) {
                            int end = Math.min(fullXml.length(), i + chunkSize);
                            Log.d("CoTHandler", "📄 COT XML CHUNK " + (i / chunkSize + 1) + ": " + fullXml.substring(i, end));
                        }
                    }
                } catch (Exception e) {
                    Log.e("CoTHandler", "Failed to log CoT XML", e);
                }

                // Unlike the broadcast path, this one encodes through CotPayloadEncoder rather
                // than DigitalGroupSource.sms.
                CotPayloadEncoder encoder = new CotPayloadEncoder(cotEvent);
                byte[] takData = encoder.toTakPacketBytes();
                DMRPacket packet = new DMRPacket();
                packet.setCmd((byte)44);
                packet.setRw((byte)1);
                packet.setSr((byte)1);
                // The cast to short keeps only the low 16 bits, so a payload longer than 32,767
                // bytes would be stored as a negative length.
                packet.setLength((short)takData.length);
                packet.setData(takData);
                Log.d("CoTHandler", "⚠️ TEMPORARY: Sending targeted message as broadcast (0x2C) for DMR relay testing");
                try {
                    int jitter = (int)(Math.random() * 100.0) + 200;
                    Thread.sleep(jitter);
                } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                try {
                    // The ":gc" suffix keeps this 0–199 ms delay apart from the per-chunk delays,
                    // which hash UID:index instead.
                    long uidJitter = Math.abs((cotEvent.getUID() + ":gc").hashCode()) % 200L;
                    Thread.sleep(uidJitter);
                } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }

                // The packet is serialized once, and the same byte array is sent for all 4 pulses,
                // 700 ms apart.
                byte[] dmrMessage = packet.toBytes();
                for (int pulse = 0; pulse < 4; pulse++) {
                    this.tcpClient.sendMessageSync(dmrMessage);
                    if (pulse < 3) {
                        try { Thread.sleep(700); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                    }
                }
                if (this.dmrcotInstance != null) {
                    this.dmrcotInstance.addDebugLog("TX", "✅ GeoChat sent via DMR to " + targetCallsign + " (burst)");
                    this.dmrcotInstance.incrementTxCount();
                }

                Log.d("CoTHandler", "✅ Successfully burst-sent GeoChat via DMR to: " + targetCallsign);
                // Special types get one extra non-burst send after 2500–3499 ms, posted to the
                // main looper. It runs after this method has returned.
                if (CotPayloadEncoder.isSpecialCotType(cotEvent.getType())) {
                    // Math.random() * 1000 truncates to 0–999, so the delay is 2500–3499 ms.
                    int resendDelay = (int)(Math.random() * 1000.0) + 2500;
                    Log.d("CoTHandler", "🔄 Scheduling critical message resend in " + resendDelay + "ms");
                    if (this.dmrcotInstance != null) {
                        this.dmrcotInstance.addDebugLog("TX", "🔄 Critical message - scheduling resend in " + resendDelay + "ms");
                    }

                    (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.d("CoTHandler", "🔄 Resending critical message: " + cotEvent.getType() + " to " + targetCallsign);
                                // This rebuilds the same bytes from the captured packet. It runs
                                // on the main thread after the caller has returned.
                                CoTHandler.this.tcpClient.sendMessage(packet.toBytes());
                                if (CoTHandler.this.dmrcotInstance != null) {
                                    CoTHandler.this.dmrcotInstance.addDebugLog("TX", "🔄 Critical message resent to " + targetCallsign + ": " + cotEvent.getType());
                                    CoTHandler.this.dmrcotInstance.incrementTxCount();
                                }
                            } catch (Exception e) {
                                Log.e("CoTHandler", "❌ Failed to resend critical message", e);
                                if (CoTHandler.this.dmrcotInstance != null) {
                                    CoTHandler.this.dmrcotInstance.addDebugLog("TX", "❌ Resend failed: " + e.getMessage());
                                }
                            }

                        }
                    }, resendDelay);
                }

            } else {
                Log.d("CoTHandler", (cotEvent.getType().equals("b-m-r") ? "🛣️ Detected targeted route" : "🔷 Detected targeted shape") + " - redirecting to chunking system");
                if (this.dmrcotInstance != null) {
                    this.dmrcotInstance.addDebugLog("TX", (cotEvent.getType().equals("b-m-r") ? "🛣️ Targeted route" : "🔷 Targeted shape") + " will be sent in chunks");
                }

                // This shares the same flag as the broadcast path, so a targeted route is refused
                // while any chunked send is running, and the reverse also holds.
                if (!startChunking()) {
                    Log.e("CoTHandler", "❌ Cannot send targeted route - another chunked transmission is already in progress!");
                    if (this.dmrcotInstance != null) {
                        this.dmrcotInstance.addDebugLog("TX", "❌ Targeted route blocked - chunking already in progress");
                    }

                    MapView.getMapView().post(() -> {
                        Toast.makeText(MapView.getMapView().getContext(), "❌ Please wait - another route is being transmitted", Toast.LENGTH_LONG).show();
                    });
                } else {
                    Thread chunkingThread = new Thread(() -> {
                        // Pause PLI before targeted chunked send and resume after
                        try {
                            DMRCOT inst = DMRCOT.getInstance();
                            if (inst != null) { inst.stopPliSender(); inst.addDebugLog("PLI_SENDER", "⏸️ PLI paused for outgoing chunk TX (targeted)"); }
                        } catch (Exception ignored) {}
                        int approxChunks = 0;
                        try {
                            // As on the broadcast path, the estimate counts route chunks even for
                            // shapes. A failed count falls back to one chunk.
                            approxChunks = CotPayloadEncoder.createRouteChunks(cotEvent).size();
                        } catch (Exception ignored) {}
                        try {
                            // For example, 3 chunks give 5,000 + 3 × 7,000 = 26,000 ms of busy
                            // time.
                            long estimatedMs = 5000L + (Math.max(1, approxChunks) * 7000L); // 5s base plus 7s per chunk
                            markRadioBusy(estimatedMs);
                        } catch (Exception ignored) {}
                        try {
                            List<byte[]> chunks;
                            if (cotEvent.getType().equals("b-m-r")) {
                                chunks = CotPayloadEncoder.createRouteChunks(cotEvent);
                            } else {
                                chunks = CotPayloadEncoder.createShapeChunks(cotEvent);
                            }

                            Log.d("CoTHandler", (cotEvent.getType().equals("b-m-r") ? "🛣️ Route" : "🔷 Shape") + " split into " + chunks.size() + " chunks");
                            // Always cache chunks by UID for any responder that may request later
                            String routeUid = cotEvent.getUID();
                            Log.d("CoTHandler", "📦 Caching chunks - UID: \"" + routeUid + "\"");
                            synchronized(this.sentChunksCache) {
                                Map<Integer, byte[]> chunkMap = new HashMap();

                                for(int i = 0; i < chunks.size(); ++i) {
                                    chunkMap.put(i, chunks.get(i));
                                }

                                this.sentChunksCache.put(routeUid, chunkMap);
                                Log.d("CoTHandler", "📦 Cached " + chunks.size() + " chunks for UID: " + routeUid);
                            }

                            MapView.getMapView().post(() -> {
                                Toast.makeText(MapView.getMapView().getContext(), "📤 Sending " + (cotEvent.getType().equals("b-m-r") ? "route" : "shape") + " to " + targetCallsign + " in " + chunks.size() + " chunks...", Toast.LENGTH_LONG).show();
                            });

                            Log.d("CoTHandler", "⏱️ Starting chunked transmission to " + targetCallsign + " immediately...");
                            try {
                                // A fixed 1.5-second lead comes before the first chunk. The
                                // broadcast path has no such lead.
                                Thread.sleep(1500L);
                            } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }

                            for(int i = 0; i < chunks.size(); ++i) {
                                byte[] chunk = chunks.get(i);
                                final int shown = i + 1;
                                final int total = chunks.size();
                                final boolean isMeta = (i == 0);
                                MapView.getMapView().post(() -> {
                                    Toast.makeText(MapView.getMapView().getContext(), "📤 Sending chunk " + shown + "/" + total + (isMeta ? " (metadata)" : "") + " to " + targetCallsign, Toast.LENGTH_SHORT).show();
                                });
                                Log.d("CoTHandler", (cotEvent.getType().equals("b-m-r") ? "🛣️" : "🔷") + " Sending chunk " + i + "/" + (chunks.size() - 1) + " (size: " + chunk.length + " bytes)" + (i == 0 ? " - METADATA CHUNK" : " - data chunk"));
                                try {
                                    int jitter = (int)(Math.random() * 100.0) + 200;
                                    Thread.sleep(jitter);
                                } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                                try {
                                    long chunkJitter = Math.abs((routeUid + ":" + i).hashCode()) % 200L;
                                    Thread.sleep(chunkJitter);
                                } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }

                                // Each chunk goes out as 2 pulses 500 ms apart, then a 1000 ms
                                // gap, or 500 ms after the last chunk.
                                for (int pulse = 0; pulse < 2; pulse++) {
                                    byte[] dmrEncoded = DigitalGroupSource.rawData(chunk);
                                    // Log the encoded size on the first pulse only
                                    if (this.dmrcotInstance != null && pulse == 0) {
                                        String sizeWarning = dmrEncoded.length > 250 ? " ⚠️ OVERSIZED!" : dmrEncoded.length > 230 ? " ⚠️ LARGE" : "";
                                        this.dmrcotInstance.addDebugLog("TX", "📏 Targeted chunk " + i + " size: " + dmrEncoded.length + " bytes (raw data: " + chunk.length + " bytes)" + sizeWarning);
                                    }
                                    this.tcpClient.sendMessageSync(dmrEncoded);
                                    if (pulse < 1) {
                                        try { Thread.sleep(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                                    }
                                }

                                if (this.dmrcotInstance != null) {
                                    this.dmrcotInstance.addDebugLog("TX", "📦 Sent chunk " + i + "/" + (chunks.size() - 1) + (i == 0 ? " (metadata)" : ""));
                                }

                                if (i < chunks.size() - 1) {
                                    // As on the broadcast path, an interrupt during this gap ends
                                    // the loop through the outer catch, and the finally block
                                    // still clears the flag.
                                    Thread.sleep(1000L);
                                } else {
                                    Thread.sleep(500L);
                                }
                            }

                            // Tail re-burst: targeted metadata chunk 0
                            try {
                                if (!chunks.isEmpty()) {
                                    Log.d("CoTHandler", "🔁 Re-bursting metadata chunk 0 at tail (targeted)");
                                    byte[] meta = chunks.get(0);
                                    try {
                                        int jitter = (int)(Math.random() * 100.0) + 200; Thread.sleep(jitter);
                                    } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                                    for (int pulse = 0; pulse < 2; pulse++) {
                                        byte[] enc = DigitalGroupSource.rawData(meta);
                                        this.tcpClient.sendMessageSync(enc);
                                        if (pulse < 1) { try { Thread.sleep(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); } }
                                    }
                                }
                            } catch (Exception ignore) {}

                            Log.d("CoTHandler", "✅ Chunked transmission complete");
                            MapView.getMapView().post(() -> {
                                Toast.makeText(MapView.getMapView().getContext(), "✅ " + (cotEvent.getType().equals("b-m-r") ? "Route" : "Shape") + " sent to " + targetCallsign, Toast.LENGTH_SHORT).show();
                            });
                        } catch (Exception e) {
                            // Only logged here, with no debug log entry or toast. The finally
                            // block below still runs.
                            Log.e("CoTHandler", "Failed to send route chunks", e);
                        } finally {
                            try {
                                DMRCOT inst = DMRCOT.getInstance();
                                if (inst != null) { inst.startPliSender(); inst.addDebugLog("PLI_SENDER", "▶️ PLI resumed after outgoing chunk TX (targeted)"); }
                            } catch (Exception ignored) {}
                            markRadioBusy(3000L);
                            setChunkingInProgress(false);
                        }

                    });
                    chunkingThread.start();
                }
            }
        } catch (Exception e) {
            Log.e("CoTHandler", "❌ Failed to send CoT via DMR to " + targetCallsign, e);
            if (this.dmrcotInstance != null) {
                this.dmrcotInstance.addDebugLog("TX", "❌ Failed to send CoT to " + targetCallsign + ": " + e.getMessage());
            }
        }

    }

    /**
     * recipientUid and recipientCallsign name the chat recipient. The value "All Chat Rooms" makes
     * this a group message without a chatgrp.
     */
    private void sendGeoChatMessage(String message, String recipientUid, String recipientCallsign) {
        try {
            Log.d("CoTHandler", "📨 sendGeoChatMessage called: message=" + message + ", toUid=" + recipientUid + ", toCallsign=" + recipientCallsign);
            // Builds a b-t-f event whose UID has the form GeoChat.<deviceUid>.<messageId>. The
            // same random messageId also goes into the __chat detail. The event goes stale 10
            // minutes after creation.
            CotEvent cotEvent = new CotEvent();
            CoordinatedTime now = new CoordinatedTime();
            String messageId = UUID.randomUUID().toString();
            cotEvent.setUID("GeoChat." + MapView.getDeviceUid() + "." + messageId);
            cotEvent.setType("b-t-f");
            cotEvent.setTime(now);
            cotEvent.setStart(now);
            cotEvent.setStale(now.addMinutes(10));
            cotEvent.setHow("h-g-i-g-o");
            MapView mapView = MapView.getMapView();
            // Without a self marker or its point, the event is placed at 0, 0 with altitude 0.
            if (mapView.getSelfMarker() != null && mapView.getSelfMarker().getPoint() != null) {
                double lat = mapView.getSelfMarker().getPoint().getLatitude();
                double lon = mapView.getSelfMarker().getPoint().getLongitude();
                double alt = mapView.getSelfMarker().getPoint().getAltitude();
                cotEvent.setPoint(new CotPoint(lat, lon, alt, 0.0, 0.0));
            } else {
                cotEvent.setPoint(new CotPoint(0.0, 0.0, 0.0, 0.0, 0.0));
            }

            CotDetail detail = new CotDetail("detail");
            CotDetail chatDetail = new CotDetail("__chat");
            chatDetail.setAttribute("parent", "RootContactGroup");
            chatDetail.setAttribute("groupOwner", "false");
            chatDetail.setAttribute("messageId", messageId);
            // A group message uses the group name for both chatroom and id. A direct message uses
            // the recipient's callsign as chatroom and UID as id.
            if ("All Chat Rooms".equals(recipientUid)) {
                chatDetail.setAttribute("chatroom", "All Chat Rooms");
                chatDetail.setAttribute("id", "All Chat Rooms");
            } else {
                chatDetail.setAttribute("chatroom", recipientCallsign);
                chatDetail.setAttribute("id", recipientUid);
            }

            chatDetail.setAttribute("senderCallsign", mapView.getDeviceCallsign());
            chatDetail.setInnerText(message);
            detail.addChild(chatDetail);
            Log.d("CoTHandler", "📨 Chat detail created: chatroom=" + chatDetail.getAttribute("chatroom") + ", id=" + chatDetail.getAttribute("id") + ", message=" + message);
            Log.d("CoTHandler", "📨 GeoChat UID: " + cotEvent.getUID() + " (should show as 'me')");
            // The chatgrp child pairs this device's UID with the recipient's, and it is added only
            // for direct messages.
            if (!"All Chat Rooms".equals(recipientUid)) {
                CotDetail chatgrp = new CotDetail("chatgrp");
                chatgrp.setAttribute("uid0", MapView.getDeviceUid());
                chatgrp.setAttribute("uid1", recipientUid);
                chatgrp.setAttribute("id", recipientUid);
                chatDetail.addChild(chatgrp);
                Log.d("CoTHandler", "📨 Added chatgrp for direct message to " + recipientUid);
            }

            // The remarks child repeats the message text and records the recipient callsign and
            // the creation time.
            CotDetail remarks = new CotDetail("remarks");
            remarks.setAttribute("source", "DMRTAK");
            remarks.setAttribute("time", now.toString());
            remarks.setAttribute("to", recipientCallsign);
            remarks.setInnerText(message);
            detail.addChild(remarks);
            // The link ties the message to this device's UID with the a-f-G-U-C type and the p-p
            // relation.
            CotDetail link = new CotDetail("link");
            link.setAttribute("uid", MapView.getDeviceUid());
            link.setAttribute("type", "a-f-G-U-C");
            link.setAttribute("relation", "p-p");
            detail.addChild(link);
            cotEvent.setDetail(detail);
            // An invalid event is only logged and never dispatched.
            if (cotEvent.isValid()) {
                Log.d("CoTHandler", "✅ GeoChat event is valid, dispatching to ATAK internal system");
                if (CotMapComponent.getInternalDispatcher() != null) {
                    try {
                        CotMapComponent.getInternalDispatcher().dispatch(cotEvent);
                        Log.d("CoTHandler", "✅ GeoChat dispatched to ATAK internal system");
                        // Only chunk requests also go to the external dispatcher. The
                        // __serverdestination child naming DMRTAK is added after the internal
                        // dispatch call and before the external one.
                        if (message.startsWith("CHUNK_REQUEST:")) {
                            Log.d("CoTHandler", "📨 Chunk request - also dispatching externally for DMR transmission");
                            CotDetail serverDest = new CotDetail("__serverdestination");
                            serverDest.setAttribute("destinations", "DMRTAK");
                            detail.addChild(serverDest);
                            if (CotMapComponent.getExternalDispatcher() != null) {
                                CotMapComponent.getExternalDispatcher().dispatch(cotEvent);
                                Log.d("CoTHandler", "✅ Chunk request dispatched externally");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("CoTHandler", "❌ Failed to dispatch to internal system", e);
                    }
                } else {
                    Log.e("CoTHandler", "❌ Internal dispatcher is null - GeoChat won't show in UI!");
                }

                Log.d("CoTHandler", "✅ GeoChat message '" + message + "' dispatched internally");
                Log.d("CoTHandler", cotEvent.toString());
            } else {
                Log.e("CoTHandler", "❌ Invalid GeoChat CoT event");
            }
        } catch (Exception e) {
            Log.e("CoTHandler", "Failed to create GeoChat message", e);
        }

    }

    /**
     * Runs after the targeted and single-burst paths. When CotPayloadEncoder finds HAIL data, it
     * schedules a separate send one second later. A null event or missing detail does nothing.
     */
    private void processHailData(CotEvent cotEvent) {
        if (cotEvent != null && cotEvent.getDetail() != null) {
            try {
                String hailData = CotPayloadEncoder.extractHailData(cotEvent.getDetail());
                if (hailData != null) {
                    Log.d("CoTHandler", "🏥 HAIL data detected, creating separate burst");
                    if (this.dmrcotInstance != null) {
                        this.dmrcotInstance.addDebugLog("TX", "🏥 HAIL data found - preparing separate transmission");
                    }

                    String cotUid = cotEvent.getUID();
                    byte[] hailMessage = CotPayloadEncoder.createHailMessage(cotUid, hailData);
                    if (hailMessage.length > 0) {
                        // new Handler() binds to the calling thread's Looper. On a thread without
                        // one, construction throws, and the catch below logs that as a HAIL
                        // processing error.
                        new Handler().postDelayed(() -> {
                            this.sendHailBurst(hailMessage, cotUid);
                        }, 1000L);
                    } else {
                        Log.w("CoTHandler", "⚠️ HAIL data extraction failed - empty payload");
                    }
                }
            } catch (Exception e) {
                Log.e("CoTHandler", "❌ Error processing HAIL data", e);
                if (this.dmrcotInstance != null) {
                    this.dmrcotInstance.addDebugLog("TX", "❌ HAIL processing error: " + e.getMessage());
                }
            }

        }
    }

    /**
     * Sends the encoded HAIL payload once through the non-sync send, with no pulse repetition.
     * Failures are logged and not rethrown.
     */
    private void sendHailBurst(byte[] hailData, String cotUid) {
        try {
            byte[] dmrEncoded = DigitalGroupSource.rawData(hailData);
            this.tcpClient.sendMessage(dmrEncoded);
            Log.d("CoTHandler", "🏥 HAIL data sent: " + hailData.length + " bytes for UID: " + cotUid);
            if (this.dmrcotInstance != null) {
                this.dmrcotInstance.addDebugLog("TX", "🏥 HAIL burst sent: " + hailData.length + " bytes");
            }
        } catch (Exception e) {
            Log.e("CoTHandler", "❌ Failed to send HAIL data", e);
            if (this.dmrcotInstance != null) {
                this.dmrcotInstance.addDebugLog("TX", "❌ HAIL send failed: " + e.getMessage());
            }
        }

    }

    /**
     * Posts a group chat notice through sendGeoChatMessage, then blocks the calling thread for 2
     * seconds. An interrupt during the wait is caught by the generic catch and logged as a
     * failure.
     */
    private void announceRoute(String senderUid, String senderCallsign) {
        try {
            Log.d("CoTHandler", "📢 Sending route announcement for: " + senderUid);
            String announcementMessage = "📢 ROUTE_INCOMING: " + senderCallsign + " is about to send a route. Stand by...";
            this.sendGeoChatMessage(announcementMessage, "All Chat Rooms", "All Chat Rooms");
            Log.d("CoTHandler", "📢 Route announcement sent, waiting 2 seconds for devices to prepare...");
            if (this.dmrcotInstance != null) {
                this.dmrcotInstance.addDebugLog("TX", "📢 Sent route announcement to all");
            }

            Thread.sleep(2000L);
        } catch (Exception e) {
            Log.e("CoTHandler", "Failed to send route announcement", e);
        }

    }

    /**
     * Checks three places in order: <dest callsign>, <marti><dest callsign>, then the __chat
     * chatroom. The first non-blank value wins. The first two are trimmed; the chatroom is
     * returned as is. For example, chatroom "CS1" with senderCallsign "CS2" returns "CS1". A
     * missing detail, no match or an exception returns null.
     */
    private String extractTargetCallsign(CotEvent cotEvent) {
        if (cotEvent != null && cotEvent.getDetail() != null) {
            try {
                CotDetail destDetail = cotEvent.getDetail().getChild("dest");
                if (destDetail != null) {
                    String callsign = destDetail.getAttribute("callsign");
                    if (callsign != null && !callsign.trim().isEmpty()) {
                        Log.d("CoTHandler", "🔍 Found dest callsign: " + callsign);
                        if (this.dmrcotInstance != null) {
                            this.dmrcotInstance.addDebugLog("TX", "🎯 Target detected via <dest>: " + callsign);
                        }

                        return callsign.trim();
                    }
                }

                CotDetail martiDetail = cotEvent.getDetail().getChild("marti");
                if (martiDetail != null) {
                    CotDetail martiDest = martiDetail.getChild("dest");
                    if (martiDest != null) {
                        String callsign = martiDest.getAttribute("callsign");
                        if (callsign != null && !callsign.trim().isEmpty()) {
                            Log.d("CoTHandler", "🔍 Found marti dest callsign: " + callsign);
                            if (this.dmrcotInstance != null) {
                                this.dmrcotInstance.addDebugLog("TX", "🎯 Target detected via <marti><dest>: " + callsign);
                            }

                            return callsign.trim();
                        }
                    }
                }

                CotDetail chatDetail = cotEvent.getDetail().getChild("__chat");
                if (chatDetail != null) {
                    String senderCallsign = chatDetail.getAttribute("senderCallsign");
                    String chatroom = chatDetail.getAttribute("chatroom");
                    Log.d("CoTHandler", "🔍 Checking chat: chatroom='" + chatroom + "', senderCallsign='" + senderCallsign + "'");
                    // A group chatroom, or a chatroom equal to the sender's own callsign, is not
                    // treated as a target.
                    if (chatroom != null && !chatroom.equals("All Chat Rooms") && !chatroom.equals(senderCallsign)) {
                        Log.d("CoTHandler", "🔍 Found chat target: " + chatroom);
                        if (this.dmrcotInstance != null) {
                            this.dmrcotInstance.addDebugLog("TX", "🎯 Target detected via <__chat>: " + chatroom);
                        }

                        return chatroom;
                    }

                    Log.d("CoTHandler", "🔍 Chat not targeted - chatroom='" + chatroom + "' equals All Chat Rooms or senderCallsign");
                }
            } catch (Exception e) {
                Log.d("CoTHandler", "Could not extract target callsign: " + e.getMessage());
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Looks up the cached chunk map under the cache lock, then retransmits on a new thread so the
     * lock is not held during transmission. An unknown UID only logs a warning. The worker gets
     * the same map object that stays in the cache.
     */
    public void handleChunkRequest(RouteOuterClass.ChunkRequest chunkRequest) {
        String routeUid = chunkRequest.getRouteUid();
        List<Integer> missingChunks = chunkRequest.getMissingChunksList();
        Log.d("CoTHandler", "📨 Received chunk request for route: " + routeUid + ", missing chunks: " + missingChunks);
        synchronized(this.sentChunksCache) {
            Map<Integer, byte[]> chunkMap = this.sentChunksCache.get(routeUid);
            if (chunkMap == null) {
                Log.w("CoTHandler", "❌ No cached chunks for route: " + routeUid);
            } else {
                Thread retransmitThread = new Thread(() -> {
                    this.retransmitChunks(missingChunks, routeUid, chunkMap);
                });
                retransmitThread.start();
            }
        }
    }

    /**
     * For each requested index it pauses 100 ms, sends 6 pulses, shows a toast and waits 4
     * seconds. Indices with no cached chunk are logged 1-based and skipped. It neither takes the
     * chunking flag nor marks the radio busy.
     */
    private void retransmitChunks(List<Integer> chunkIndices, String routeUid, Map<Integer, byte[]> chunkMap) {
        try {
            Log.d("CoTHandler", "📤 Retransmitting " + chunkIndices.size() + " chunks for route: " + routeUid);

            for (Integer index : chunkIndices) {
                int chunkIndex = index;
                byte[] chunkData = chunkMap.get(chunkIndex);
                if (chunkData != null) {
                    Log.d("CoTHandler", "📤 Retransmitting chunk " + (chunkIndex + 1));
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }

                    for (int pulse = 0; pulse < 6; pulse++) {
                        byte[] dmrEncoded = DigitalGroupSource.rawData(chunkData);
                        this.tcpClient.sendMessageSync(dmrEncoded);
                        if (pulse < 5) {
                            // Math.random() * 300 truncates to 0–299, so jitter is −150 to 149 and
                            // the delay is 550–849 ms.
                            int jitter = (int)(Math.random() * 300.0) - 150;
                            int base = 700;
                            long delay = Math.max(400, base + jitter);
                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); break; }
                        }
                    }
                    final int shown = chunkIndex + 1;
                    MapView.getMapView().post(() -> {
                        Toast.makeText(MapView.getMapView().getContext(), "📤 Retransmitting chunk " + shown, Toast.LENGTH_SHORT).show();
                    });
                    // This sleep has no catch of its own. An interrupt ends the whole
                    // retransmission through the outer catch.
                    Thread.sleep(4000L);
                } else {
                    Log.w("CoTHandler", "❌ Chunk " + (chunkIndex + 1) + " not found in cache");
                }
            }
        } catch (Exception e) {
            Log.e("CoTHandler", "Failed to retransmit chunks", e);
        }

    }

    /**
     * When either sender field is null, nothing is sent and only an error is logged. Otherwise the
     * request is built and sent on a new thread, because it starts with a 3-second wait.
     */
    public void sendChunkRequest(String routeUid, List<Integer> missingChunks, String senderUid, String senderCallsign) {
        try {
            Log.d("CoTHandler", "📨 sendChunkRequest called - routeUid: " + routeUid + ", missing: " + missingChunks + ", senderUid: " + senderUid + ", senderCallsign: " + senderCallsign);
            if (senderUid == null || senderCallsign == null) {
                Log.e("CoTHandler", "❌ Cannot send chunk request - sender information is null!");
                return;
            }

            (new Thread(() -> {
                this.sendChunkRequestMessage(routeUid, missingChunks, senderUid, senderCallsign);
            })).start();
        } catch (Exception e) {
            Log.e("CoTHandler", "Failed to send chunk request", e);
        }

    }

    private void sendChunkRequestMessage(String routeUid, List<Integer> missingChunks, String senderUid, String senderCallsign) {
        try {
            Log.d("CoTHandler", "⏱️ Waiting 3 seconds before sending chunk request to avoid radio conflicts...");
            MapView.getMapView().post(() -> {
                Toast.makeText(MapView.getMapView().getContext(), "⏱️ Waiting 3s before chunk request (radio timing)...", Toast.LENGTH_SHORT).show();
            });
            // The 3-second wait comes before the message is built. An interrupt here ends the
            // method with a log line and no request.
            Thread.sleep(3000L);
            StringBuilder message = new StringBuilder();
            // The message has the form CHUNK_REQUEST:<routeUid>:<indices>. For example, UID R with
            // missing [2, 5] gives "CHUNK_REQUEST:R:2,5". An empty list gives "CHUNK_REQUEST:R:".
            message.append("CHUNK_REQUEST:").append(routeUid).append(":");

            for(int i = 0; i < missingChunks.size(); ++i) {
                if (i > 0) {
                    message.append(",");
                }

                message.append(missingChunks.get(i));
            }

            Log.d("CoTHandler", "📨 Chunk request message: " + message.toString());
            // Sent as a direct chat to the original sender. The CHUNK_REQUEST prefix makes
            // sendGeoChatMessage dispatch it externally as well as internally.
            this.sendGeoChatMessage(message.toString(), senderUid, senderCallsign);
            MapView.getMapView().post(() -> {
                Toast.makeText(MapView.getMapView().getContext(), "📨 Requesting " + missingChunks.size() + " missing chunk(s) via GeoChat", Toast.LENGTH_SHORT).show();
            });
        } catch (InterruptedException e) {
            Log.e("CoTHandler", "Chunk request delay interrupted", e);
        }

    }

    /**
     * Runs on the caller's thread. The second synchronized block holds the cache lock for the
     * whole resend, sleeps included. handleChunkRequest lookups and new chunk caching on other
     * threads wait until it finishes.
     */
    public void resendChunks(String routeUid, List<Integer> chunkIndices) {
        try {
            Log.d("CoTHandler", "📤 Resending chunks for route: " + routeUid + ", indices: " + chunkIndices);
            synchronized(this.sentChunksCache) {
                Log.d("CoTHandler", "📦 Current cache contains " + this.sentChunksCache.size() + " routes");
                // Lists every cached UID with its chunk count, only for logging.
                Iterator<String> uidIterator = this.sentChunksCache.keySet().iterator();

                while(uidIterator.hasNext()) {
                    String uid = uidIterator.next();
                    Log.d("CoTHandler", "📦 Cached route UID: " + uid + " (chunks: " + this.sentChunksCache.get(uid).size() + ")");
                }
            }

            synchronized(this.sentChunksCache) {
                // An unknown UID shows a toast and returns without sending anything.
                Map<Integer, byte[]> chunkMap = this.sentChunksCache.get(routeUid);
                if (chunkMap == null) {
                    Log.e("CoTHandler", "❌ No cached chunks found for route: " + routeUid);
                    Log.e("CoTHandler", "❌ Cache has " + this.sentChunksCache.size() + " routes, but not this one");
                    MapView.getMapView().post(() -> {
                        Toast.makeText(MapView.getMapView().getContext(), "❌ Route chunks not in cache - may have expired", Toast.LENGTH_LONG).show();
                    });
                    return;
                }

                Log.d("CoTHandler", "✅ Found chunk map with " + chunkMap.size() + " chunks for route: " + routeUid);
                // The resend order puts chunk 0 first when it was requested, then the other
                // indices in the order given. Nulls, negatives and the extra zeros are dropped;
                // other duplicates are kept. For example, [3, 0, 1, 3] becomes [0, 3, 1, 3]. A
                // null list resends nothing.
                ArrayList<Integer> ordered = new ArrayList<>();
                boolean hasMetaReq = false;
                if (chunkIndices != null) {
                    // Check if metadata (0) was requested
                    for (Integer idx : chunkIndices) if (idx != null && idx == 0) { hasMetaReq = true; break; }
                    if (hasMetaReq) ordered.add(0);
                    // Add remaining requested indices
                    for (Integer idx : chunkIndices) {
                        if (idx == null || idx < 0) continue;
                        if (hasMetaReq && idx == 0) continue;
                        ordered.add(idx);
                    }
                }
                Log.d("CoTHandler", "📤 Actually resending chunks (ordered): " + ordered);
                for (int si = 0; si < ordered.size(); si++) {
                    int chunkIndex = ordered.get(si);
                    byte[] chunkData = chunkMap.get(chunkIndex);
                    if (chunkData != null) {
                        Log.d("CoTHandler", "📤 Resending chunk " + chunkIndex + " (" + chunkData.length + " bytes)");
                        final int shown = chunkIndex + 1;
                        final boolean isMeta = (chunkIndex == 0);
                        final int total = ordered.size();
                        MapView.getMapView().post(() -> {
                            Toast.makeText(MapView.getMapView().getContext(), "📤 Resending chunk " + shown + "/" + total + (isMeta ? " (metadata)" : ""), Toast.LENGTH_SHORT).show();
                        });
                        try {
                            // The delays match the broadcast chunk timing: 200–299 ms random, then
                            // 0–199 ms from the hash of UID:index.
                            int jitter = (int)(Math.random() * 100.0) + 200;
                            Thread.sleep(jitter);
                        } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                        try {
                            int idJitter = Math.abs((routeUid + ":" + chunkIndex).hashCode()) % 200;
                            Thread.sleep(idJitter);
                        } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                        // Each chunk goes out as 3 pulses 700 ms apart. An interrupt breaks off
                        // the remaining pulses.
                        for (int pulse = 0; pulse < 3; pulse++) {
                            byte[] dmrEncoded = DigitalGroupSource.rawData(chunkData);
                            this.tcpClient.sendMessageSync(dmrEncoded);
                            if (pulse < 2) { try { Thread.sleep(700); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; } }
                        }
                        Log.d("CoTHandler", "✅ Resent chunk " + chunkIndex + " (3-pulse burst)");
                        // There is a 2000 ms gap between resent chunks and 800 ms after the last
                        // one. Interrupts here are caught, so the loop goes on.
                        if (si < ordered.size() - 1) {
                            try { Thread.sleep(2000L); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                        } else {
                            try { Thread.sleep(800L); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                        }
                    } else {
                        Log.e("CoTHandler", "❌ Chunk " + chunkIndex + " not found in cache for route: " + routeUid);
                        Log.e("CoTHandler", "❌ Available chunks in cache: " + chunkMap.keySet());
                    }
                }
                // Tail re-burst metadata if not explicitly requested
                if (!hasMetaReq && chunkMap.containsKey(0)) {
                    try {
                        Log.d("CoTHandler", "🔁 Tail re-burst for metadata chunk 0 (not requested)");
                        byte[] meta = chunkMap.get(0);
                        try { int jitter = (int)(Math.random() * 100.0) + 200; Thread.sleep(jitter); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                        for (int pulse = 0; pulse < 4; pulse++) {
                            byte[] enc = DigitalGroupSource.rawData(meta);
                            this.tcpClient.sendMessageSync(enc);
                            if (pulse < 3) { try { Thread.sleep(700); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); } }
                        }
                    } catch (Exception ignore) {}
                }

                // The count logged is the number of indices in the ordered list, including any
                // that were missing from the cache.
                Log.d("CoTHandler", "✅ Finished resending " + ordered.size() + " chunks");
            }
        } catch (Exception e) {
            Log.e("CoTHandler", "Failed to resend chunks", e);
        }

    }

    /**
     * Returns null until the first constructor call.
     */
    public static CoTHandler getInstance() {
        return instance;
    }

    /**
     * Enables the debug log lines and TX counters used throughout the send paths. It can be called
     * at any time, and each use checks the field again.
     */
    public void setDmrcotInstance(DMRCOT dmrcotInstance) {
        this.dmrcotInstance = dmrcotInstance;
    }

    /**
     * Empty, so this class has no cleanup to do when the logger is disposed.
     */
    @Override
    public void dispose() {
    }
}
