/*
 * Rebuilds routes and shapes that arrive as numbered chunks into complete CotEvent objects,
 * keeping one collection of chunks per UID. Each chunk enters through processRouteChunk (via
 * addChunk) or processShapeChunk. These validate the index, store the chunk and take metadata from
 * chunk 0. Once every index and the metadata are held, they build and return the event; until then
 * they return null. Transfers of more than one chunk set CoTHandler's chunking flag and schedule a
 * per-UID checker on the main looper, which asks the sender for missing chunks and drops the
 * collection after a timeout. The flag is cleared only when no route or shape collection remains.
 */
package talvator.DMRTAK;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;
import com.atakmap.coremap.maps.time.CoordinatedTime;
import com.garvoto.dmrcot.DMRCOT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Process-wide singleton reached through getInstance. The public entry points synchronize on the
 * instance, while the checkers posted to checkHandler run on the main thread's looper.
 */
public class ChunkAssembler {
    private static final String LOGTAG = "RouteChunkCollector";
    /**
     * Created lazily by getInstance and never reassigned afterwards, so the same collections
     * persist for the life of the process.
     */
    private static ChunkAssembler instance;
    /**
     * Keyed by the route UID from each chunk's ChunkInfo. An entry lives from its first chunk
     * until one of these ends it: completion, a chunk-count mismatch, a timeout through
     * markComplete, or expiry in removeExpiredCollections.
     */
    private final Map<String, RouteCollection> routeCollections = new HashMap<>();
    /**
     * Same life cycle as routeCollections, but for shapes. Both maps are checked together whenever
     * the chunking flag is to be cleared.
     */
    private final Map<String, ShapeCollection> shapeCollections = new HashMap<>();
    /**
     * Null until setCoTHandler or the first getCotHandler call fills it. Only the missing-chunk
     * checkers use it, to send chunk requests to the sender.
     */
    private CoTHandler cotHandler; // Reference to get sender info
    /**
     * Bound to the main looper, so every checker Runnable posted here, including each 20 s repost,
     * runs on the UI thread.
     */
    private Handler checkHandler = new Handler(Looper.getMainLooper());
    /**
     * Route and shape checkers share this one map, keyed by their UID. cancelChecker removes the
     * entries whose UID is in neither collection map.
     */
    private final Map<String, Runnable> checkRunnables = new HashMap<>(); // one checker per route or shape UID
    /**
     * Collections older than this (300 000 ms) are dropped by removeExpiredCollections, whether or
     * not a checker is still running for them.
     */
    private static final long ROUTE_TIMEOUT_MS = 300000; // 5min
    /**
     * Added to the estimated air time when scheduling the first check. For 5 chunks the first
     * check runs after 5 × 12 000 + 8 000 = 68 000 ms.
     */
    private static final long POST_TX_BUFFER_MS = 8000; // grace after TX ends
    /**
     * Also scales the timeout: a 5-chunk collection times out once it is older than 60 000 + 5 ×
     * 12 000 = 120 000 ms. The int chunk count is multiplied by this long, so the product is
     * computed in long arithmetic.
     */
    private static final long ESTIMATED_PER_CHUNK_MS = 12000; // per-chunk estimate

    /**
     * Private, so the only instance comes from getInstance.
     */
    private ChunkAssembler() {}

    // Cleanup old collections that never completed
    private void removeExpiredCollections() {
        // Expired keys are gathered first and removed afterwards, because removing from a HashMap
        // while a for-each loop walks its entrySet throws ConcurrentModificationException. Only
        // addChunk and processShapeChunk call this, so expiry is noticed only when some chunk
        // arrives.
        List<String> expiredRoutes = new ArrayList<>();
        for (Map.Entry<String, RouteCollection> entry : routeCollections.entrySet()) {
            if (entry.getValue().isExpired()) {
                expiredRoutes.add(entry.getKey());
                Log.w(LOGTAG, "⏰ Removing expired route collection: " + entry.getKey());
            }
        }
        for (String uid : expiredRoutes) {
            routeCollections.remove(uid);
        }

        List<String> expiredShapes = new ArrayList<>();
        for (Map.Entry<String, ShapeCollection> entry : shapeCollections.entrySet()) {
            if (entry.getValue().isExpired()) {
                expiredShapes.add(entry.getKey());
                Log.w(LOGTAG, "⏰ Removing expired shape collection: " + entry.getKey());
            }
        }
        for (String uid : expiredShapes) {
            shapeCollections.remove(uid);
        }

        // If all collections are now empty, clear the chunking flag
        if ((!expiredRoutes.isEmpty() || !expiredShapes.isEmpty()) &&
                routeCollections.isEmpty() && shapeCollections.isEmpty()) {
            // The flag is touched only when this pass removed something and both maps are now
            // empty. If the maps were already empty beforehand, the flag is left as other code set
            // it.
            CoTHandler.setChunkingInProgress(false);
            Log.d(LOGTAG, "🧹 Cleared chunking flag - all collections expired");
            // With both maps empty, every registered checker's UID is absent from them, so
            // cancelChecker removes all of them.
            cancelChecker(); // Stop periodic checks when all collections are gone
        }
    }
    /**
     * Get singleton instance
     */
    public static synchronized ChunkAssembler getInstance() {
        // Synchronized on the class, so concurrent first calls still create a single instance.
        if (instance == null) {
            instance = new ChunkAssembler();
        }
        return instance;
    }

    /**
     * Get CoTHandler reference (uses static getter)
     */
    private CoTHandler getCotHandler() {
        // Falls back to CoTHandler's static getInstance when setCoTHandler was never called. A
        // null result is not cached, so the lookup is tried again on the next call.
        if (cotHandler == null) {
            cotHandler = CoTHandler.getInstance();
            if (cotHandler != null) {
                Log.d(LOGTAG, "✅ Retrieved CoTHandler from static instance");
            }
        }
        return cotHandler;
    }

    /**
     * Show toast message (ATAK-style)
     */
    private static void showToast(String message) {
        // Any exception from the map view or the Toast is caught and logged, so a failed toast
        // never interrupts chunk handling.
        try {
            View mapView = MapView.getMapView();
            // When MapView.getMapView returns null or has no context, the message is dropped
            // without a log line.
            if (mapView != null && mapView.getContext() != null) {
                android.widget.Toast.makeText(mapView.getContext(), message,
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to show toast: " + message, e);
        }
    }

    /**
     * Inner class to hold chunks for a single route
     */
    private static class RouteCollection {
        /**
         * Per-route state: chunks indexed 0..totalChunks-1, the metadata from chunk 0, the first
         * known sender, and the request bookkeeping the checker uses.
         */
        final String routeUid;
        /**
         * Fixed by the first chunk seen for the UID. A later chunk giving a different total makes
         * addChunk discard the whole collection.
         */
        final int totalChunks;
        /**
         * A repeated index replaces the earlier chunk, so duplicates never raise the count that
         * isComplete compares with totalChunks.
         */
        final Map<Integer, RouteOuterClass.Route> chunks = new HashMap<>(); // chunkIndex -> Route chunk
        boolean flagged = false;
        /**
         * Set when the object is built. isStalled, isTimedOut, isExpired and getStatus all measure
         * age from this moment, not from the latest chunk.
         */
        long createdAt = System.currentTimeMillis(); // Timestamp when collection started

        // Route metadata, stored separately from the chunks
        RouteOuterClass.Route.RouteInfo routeInfo = null;

        // Sender info for requesting missing chunks
        String senderUid = null;
        /**
         * Both sender fields come from the chunk that created the collection. Later chunks fill
         * them in only while either is still null, and chunk requests go out only when both are
         * set.
         */
        String senderCallsign = null;

        // Track which chunks we've requested (to avoid duplicate requests)
        Set<Integer> requestedChunks = new HashSet<>();
        /**
         * requestedChunks holds the indices already asked for, so the checker sends only new ones.
         * lastRequestAt starts at 0, so the 8 000 ms and 15 000 ms spacing never holds back the
         * first request.
         */
        long lastRequestAt = 0L; // Tracks when we last sent a chunk request

        RouteCollection(String routeUid, int totalChunks) {
            this.routeUid = routeUid;
            this.totalChunks = totalChunks;
        }

        /**
         * True once at least one chunk is held and more than 6 000 ms have passed since creation.
         * The first check is scheduled at least 8 000 ms after creation, and a collection always
         * holds the chunk that created it, so this is true on every checker run.
         */
        boolean isStalled() {
            long now = System.currentTimeMillis();
            return chunks.size() >= 1 && (now - createdAt) > 6000; // first chunk arrived
        }

        /**
         * Example: 10 chunks give a threshold of 60 000 + 120 000 = 180 000 ms. Returns false once
         * every chunk is held, even without metadata. From 20 chunks upward the threshold reaches
         * or passes the 300 000 ms expiry limit.
         */
        boolean isTimedOut() {
            long now = System.currentTimeMillis();
            // 60 seconds past the chunks' estimated air time, which the first check waits out
            return chunks.size() > 0 && chunks.size() < totalChunks && (now - createdAt) > 60000 + totalChunks * ESTIMATED_PER_CHUNK_MS;
        }

        // Check if route is ready to rebuild
        boolean isComplete() {
            // Complete when we have all chunks and the metadata
            return chunks.size() == totalChunks && routeInfo != null;
        }

        /**
         * Expiry ignores how many chunks have arrived; only the age since createdAt counts.
         */
        boolean isExpired() {
            return (System.currentTimeMillis() - createdAt) > ROUTE_TIMEOUT_MS;
        }

        /**
         * Walks every index from 0 to totalChunks-1 in ascending order, so the result comes out
         * sorted. With 5 chunks holding {0, 1, 3} it returns [2, 4].
         */
        List<Integer> getMissingChunks() {
            List<Integer> missing = new ArrayList<>();
            for (int i = 0; i < totalChunks; i++) {
                if (!chunks.containsKey(i)) {
                    missing.add(i);
                }
            }
            return missing;
        }
    }

    /**
     * Inner class to hold chunks for a single shape
     */
    private static class ShapeCollection {
        /**
         * Mirrors RouteCollection field for field and method for method, with Shape chunks and
         * ShapeInfo metadata, and uses the same 6 s, timeout and expiry thresholds.
         */
        final String shapeUid;
        final int totalChunks;
        final Map<Integer, RouteOuterClass.Shape> chunks = new HashMap<>(); // chunkIndex -> Shape chunk
        boolean flagged = false;
        long createdAt = System.currentTimeMillis();

        // Shape metadata, stored separately from the chunks
        RouteOuterClass.Shape.ShapeInfo shapeInfo = null;

        // Sender info for requesting missing chunks
        String senderUid = null;
        String senderCallsign = null;

        // Track which chunks we've requested (to avoid duplicate requests)
        Set<Integer> requestedChunks = new HashSet<>();
        long lastRequestAt = 0L; // Tracks when we last sent a chunk request

        ShapeCollection(String shapeUid, int totalChunks) {
            this.shapeUid = shapeUid;
            this.totalChunks = totalChunks;
        }

        boolean isStalled() {
            long now = System.currentTimeMillis();
            return chunks.size() >= 1 && (now - createdAt) > 6000;
        }

        boolean isTimedOut() {
            long now = System.currentTimeMillis();
            return chunks.size() > 0 && chunks.size() < totalChunks && (now - createdAt) > 60000 + totalChunks * ESTIMATED_PER_CHUNK_MS;
        }

        boolean isComplete() {
            // Needs every index plus ShapeInfo. Only chunk 0, or the synthesis in
            // processShapeChunk, supplies the ShapeInfo.
            return chunks.size() == totalChunks && shapeInfo != null;
        }

        boolean isExpired() {
            return (System.currentTimeMillis() - createdAt) > ROUTE_TIMEOUT_MS;
        }

        List<Integer> getMissingChunks() {
            List<Integer> missing = new ArrayList<>();
            for (int i = 0; i < totalChunks; i++) {
                if (!chunks.containsKey(i)) {
                    missing.add(i);
                }
            }
            return missing;
        }
    }

    /**
     * Add a route chunk and check if route is complete
     *
     * @param routeUid         The route UID
     * @param chunkIndex       The chunk index (0-based)
     * @param totalChunks      Total number of chunks expected
     * @param routeChunk       The Route chunk message
     * @param senderUid        UID of the sender (for requesting missing chunks)
     * @param senderCallsign   Callsign of the sender
     * @return Complete CotEvent if route is now complete, null otherwise
     */
    public synchronized CotEvent addChunk(String routeUid, int chunkIndex, int totalChunks, RouteOuterClass.Route routeChunk, String senderUid, String senderCallsign) {
        // 1-based number for logs and toasts: chunk index 2 of 5 is shown as 3/5.
        int uiChunkNumber = chunkIndex + 1;
        Log.d(LOGTAG, "🛣️ Adding chunk " + uiChunkNumber + "/" + totalChunks + " for route: " + routeUid + " from " + senderCallsign);

        // Clean up old expired collections
        removeExpiredCollections();

        // Rejects a non-positive total, or an index outside 0..totalChunks-1, before any
        // collection exists. Such chunks never start a transfer or raise the flag; index 5 with a
        // total of 5, for example, is refused.
        if (totalChunks <= 0 || chunkIndex < 0 || chunkIndex >= totalChunks) {
            Log.e(LOGTAG, "❌ Invalid route chunk " + chunkIndex + "/" + totalChunks + " for route: " + routeUid);
            return null;
        }

        RouteCollection collection = routeCollections.get(routeUid);
        if (collection == null) {
            // The new collection is sized from this chunk's total, which becomes the reference
            // every later chunk of the same UID must match.
            collection = new RouteCollection(routeUid, totalChunks);
            routeCollections.put(routeUid, collection);
            Log.d(LOGTAG, "🛣️ Started new route collection: " + routeUid + " expecting " + totalChunks + " chunks from " + senderCallsign);

            // Store sender info
            collection.senderUid = senderUid;
            collection.senderCallsign = senderCallsign;

            // Station reliability (RX side): always mark incoming data for 3s
            showToastOnMainThread("📡 Route receive in progress...");
            // The DMRCOT call is wrapped so a failure there cannot stop the chunk from being
            // stored. The same call with 3000 is repeated after every stored chunk below.
            try {
                DMRCOT dmrcot = DMRCOT.getInstance();
                if (dmrcot != null && senderCallsign != null) {
                    dmrcot.markIncomingDataForRadio(senderCallsign, 3000);
                }
            } catch (Exception e) {
                // Non-critical
            }

            // Set chunking flag for multi-chunk routes
            if (totalChunks > 1) {
                // Only multi-chunk transfers raise the shared flag and get a checker. A
                // single-chunk route is settled within this same call, because its only chunk
                // fills the collection and triggers completion or metadata synthesis.
                CoTHandler.setChunkingInProgress(true);
                Log.d(LOGTAG, "🛣️ Set chunking flag for incoming route with " + totalChunks + " chunks");
                // scheduleRouteChecker reads the collection from the map to size its first delay,
                // so it must run after the put above.
                scheduleRouteChecker(routeUid);
            }
        } else {
            // Update sender info if it wasn't set before
            if (collection.senderUid == null || collection.senderCallsign == null) {
                // Sender details are filled only while either is missing. Once both are set,
                // chunks from another sender do not replace them.
                collection.senderUid = senderUid;
                collection.senderCallsign = senderCallsign;
                Log.d(LOGTAG, "🛣️ Updated sender info for route: " + senderCallsign + " (" + senderUid + ")");
            }
        }

        // Verify chunk count matches
        if (collection.totalChunks != totalChunks) {
            // A changed total means the chunks can no longer be matched by index. Every chunk
            // stored so far for this UID is discarded, and this chunk is not kept either; the next
            // chunk with the UID starts a fresh collection.
            Log.e(LOGTAG, "❌ Chunk count mismatch! Expected " + collection.totalChunks + " but got " + totalChunks);
            routeCollections.remove(routeUid);

            // If all collections are now empty, clear the flag
            if (routeCollections.isEmpty() && shapeCollections.isEmpty()) {
                CoTHandler.setChunkingInProgress(false);
                // Only when both maps are empty are the flag cleared and all checkers cancelled.
                // Otherwise the dropped route's checker stays registered in checkRunnables.
                cancelChecker();
            }
            return null;
        }

        // Store the chunk
        collection.chunks.put(chunkIndex, routeChunk);
        Log.d(LOGTAG, "🛣️ Added chunk " + chunkIndex + " to collection (now have " + collection.chunks.size() + "/" + totalChunks + " chunks)");

        // Count-and-defer: mark data for the sender while chunks are arriving (3s window)
        try {
            // Uses the stored sender callsign rather than this call's argument, so the mark keeps
            // going to the first known sender.
            DMRCOT dmrcot = DMRCOT.getInstance();
            if (dmrcot != null && collection.senderCallsign != null) {
                dmrcot.markIncomingDataForRadio(collection.senderCallsign, 3000);
            }
        } catch (Exception e) {
            // ignore
        }

        // Log metadata chunk specially
        if (chunkIndex == 0) {
            // Chunk 0 is singled out because it is the only chunk read for RouteInfo below.
            Log.d(LOGTAG, "📦 RECEIVED CHUNK 0 (METADATA) - Critical for route reconstruction!");
            Log.d(LOGTAG, "📦 Chunk 0 contains: routeInfo=" +
                    (routeChunk.hasRouteInfo() ? "YES" : "NO") +
                    ", waypoints=" + routeChunk.getWaypointsList().size());
        }

        // Show progress (as a friendly toast)
        String callsign = collection.routeInfo != null && collection.routeInfo.getCallsign() != null ?
                " \"" + collection.routeInfo.getCallsign() + "\"" : "";
        // The name in the progress toast comes from RouteInfo, which is stored further down. The
        // toast for chunk 0 itself therefore shows no name; later chunks show it once the metadata
        // is held.
        String metadataNote = chunkIndex == 0 ? " (metadata)" : "";
        showToastOnMainThread("📦 Route" + callsign + " chunk " + uiChunkNumber + "/" + totalChunks +
                " received" + metadataNote);

        // Extract and store route metadata from chunk 0
        if (chunkIndex == 0 && routeChunk.hasRouteInfo()) {
            // RouteInfo is taken only from index 0, and only when present; a chunk 0 without it
            // leaves routeInfo null until the synthesis below. A repeated chunk 0 carrying
            // RouteInfo overwrites the earlier metadata.
            collection.routeInfo = routeChunk.getRouteInfo();
            Log.d(LOGTAG, "🛣️ Stored route metadata for: " + collection.routeInfo.getCallsign());
            Log.d(LOGTAG, "🛣️ Route UID: " + collection.routeInfo.getUid());
            Log.d(LOGTAG, "🛣️ Total waypoints expected: " + collection.routeInfo.getTotalWaypoints());
        }

        // Check if route is now complete
        if (collection.isComplete()) {
            // The event is built before the collection is removed, because buildRouteEvent reads
            // its chunks. Removal happens even when the build fails and returns null, so those
            // chunks are not kept.
            Log.d(LOGTAG, "✅ Route complete! Reassembling: " + routeUid);
            CotEvent completeEvent = buildRouteEvent(collection);
            routeCollections.remove(routeUid);

            // Resume PLI after RX completes
            try {
                DMRCOT dmrcot = DMRCOT.getInstance();
                if (dmrcot != null) {
                    // Called for every completed route, including single-chunk ones that never set
                    // the chunking flag.
                    dmrcot.startPliSender();
                    dmrcot.addDebugLog("PLI_SENDER", "▶️ PLI resumed after route RX complete");
                }
            } catch (Exception e) {
                // Non-critical
            }

            // Show success toast
            if (completeEvent != null && collection.routeInfo != null) {
                // Skipped when buildRouteEvent returned null, so a failed build shows no success
                // toast.
                showToastOnMainThread("✅ Route \"" + collection.routeInfo.getCallsign() + "\" received successfully!");
            }

            // Stop checker; if no more collections are in progress, clear the flag
            cancelChecker();
            // cancelChecker has already stopped this route's checker, since its UID was just
            // removed. The flag stays set while other routes or shapes are still in progress.
            if (routeCollections.isEmpty() && shapeCollections.isEmpty()) {
                CoTHandler.setChunkingInProgress(false);
                Log.d(LOGTAG, "🛣️ Cleared chunking flag - all routes complete");
            }

            return completeEvent;
        }

        // Still waiting for more chunks (or waiting for chunk 0)
        // Check if we have all chunks but missing metadata
        if (collection.chunks.size() == collection.totalChunks && collection.routeInfo == null) {
            // Synthesize minimal RouteInfo so we can dispatch with waypoints we do have
            Log.w(LOGTAG, "⚠️ All chunks present but missing metadata (chunk 0). Synthesizing minimal RouteInfo to dispatch route.");
            // Every index 0..totalChunks-1 must be held for the size to equal totalChunks, so
            // reaching here means chunk 0 arrived without RouteInfo. The synthesized metadata uses
            // the route UID and the sender callsign (or "Route"). It also sets stale to now + 3
            // 600 000 ms, zero route flags, colour 0xFFFFFFFF, stroke weight 3 and stroke style 0.
            long now = System.currentTimeMillis();
            RouteOuterClass.Route.RouteInfo.Builder infoBuilder = RouteOuterClass.Route.RouteInfo.newBuilder()
                    .setUid(routeUid)
                    .setCallsign((collection.senderCallsign != null) ? collection.senderCallsign : "Route")
                    .setTimestamp(now)
                    .setStale(now + 3600000)
                    .setRouteFlags(0)
                    .setColor(0xFFFFFFFF)
                    .setStrokeWeight(3)
                    .setStrokeStyle(0)
                    .setTotalWaypoints(0);

            // With every chunk held and routeInfo now set, isComplete returns true, so the branch
            // below is taken and the method returns from it.
            collection.routeInfo = infoBuilder.build();

            if (collection.isComplete()) {
                Log.d(LOGTAG, "✅ Route complete with synthesized metadata. Reassembling: " + routeUid);
                CotEvent completeEvent = buildRouteEvent(collection);
                routeCollections.remove(routeUid);

                try {
                    DMRCOT dmrcot = DMRCOT.getInstance();
                    if (dmrcot != null) {
                        dmrcot.startPliSender();
                        dmrcot.addDebugLog("PLI_SENDER", "▶️ PLI resumed after route RX complete (synthesized)");
                    }
                } catch (Exception ignored) {}

                // Same cleanup as the normal completion path, but without the success toast.
                cancelChecker();
                if (routeCollections.isEmpty() && shapeCollections.isEmpty()) {
                    CoTHandler.setChunkingInProgress(false);
                }
                return completeEvent;
            }
        }

        // Logged for every chunk that leaves the transfer unfinished; the caller then receives
        // null.
        Log.d(LOGTAG, "🔍 Route not yet complete - chunks: " + collection.chunks.size() + "/" + collection.totalChunks +
                ", routeInfo: " + (collection.routeInfo != null ? "YES" : "NO (MISSING CHUNK 0!)"));
        if (collection.chunks.size() == collection.totalChunks && collection.routeInfo == null) {
            Log.e(LOGTAG, "❌ CRITICAL: All chunks received but MISSING CHUNK 0 (metadata)!");
            Log.e(LOGTAG, "❌ Route cannot be completed without chunk 0!");
            showToastOnMainThread("❌ Missing chunk 0 (metadata) - route cannot complete!");

            // List which chunks we have
            List<Integer> receivedChunks = new ArrayList<>(collection.chunks.keySet());
            Collections.sort(receivedChunks);
            Log.e(LOGTAG, "❌ Received chunks: " + receivedChunks);
        }

        // Null covers an invalid chunk, a count mismatch and a transfer still in progress alike;
        // the return value alone does not tell them apart.
        return null;
    }

    /**
     * Build a CotEvent from the collected route chunks
     */
    private CotEvent buildRouteEvent(RouteCollection collection) {
        // Any exception during the build is caught and turned into null, which addChunk treats as
        // no event.
        try {
            // Get the route metadata we stored (from chunk 0)
            RouteOuterClass.Route.RouteInfo routeInfo = collection.routeInfo;

            // Create CotEvent
            CotEvent cotEvent = new CotEvent();
            // time and start share the RouteInfo timestamp, and stale comes from RouteInfo. With
            // synthesized metadata these are now and now + 3 600 000 ms.
            CoordinatedTime time = new CoordinatedTime(routeInfo.getTimestamp());
            CoordinatedTime stale = new CoordinatedTime(routeInfo.getStale());

            cotEvent.setUID(routeInfo.getUid());
            // Every route event gets the fixed type "b-m-r", whatever its metadata says.
            cotEvent.setType("b-m-r");
            cotEvent.setTime(time);
            cotEvent.setStart(time);
            cotEvent.setStale(stale);
            cotEvent.setVersion("2.0");
            cotEvent.setAccess("Undefined");
            cotEvent.setHow("h-e");

            // Set a default point
            CotPoint point = new CotPoint(0.0, 0.0, 9999999.0, 9999999.0, 9999999.0);
            // The event's own point is fixed at latitude 0.0, longitude 0.0. Positions are carried
            // only by the link children added below.
            cotEvent.setPoint(point);

            // Build detail element
            CotDetail detail = new CotDetail("detail");

            // Collect all waypoints from all chunks (prefer Points converted to Waypoints; else use Waypoints)
            List<RouteOuterClass.Route.Waypoint> allWaypoints = new ArrayList<>();
            // Chunks are read by index from 0 to totalChunks-1, not in HashMap order, so positions
            // keep their sent sequence. A chunk with points contributes only its points; otherwise
            // its waypoints are used.
            List<RouteOuterClass.Point> allPoints = new ArrayList<>();
            for (int i = 0; i < collection.totalChunks; i++) {
                RouteOuterClass.Route chunk = collection.chunks.get(i);
                if (chunk != null) {
                    if ((chunk.getPointsList() != null) && !chunk.getPointsList().isEmpty()) {
                        allPoints.addAll(chunk.getPointsList());
                    } else {
                        allWaypoints.addAll(chunk.getWaypointsList());
                    }
                }
            }
            // Once any chunk supplied points, the waypoints gathered from other chunks are dropped
            // and the list is rebuilt from points alone. Chunk 0 with 3 waypoints and chunk 1 with
            // 4 points yield 4 waypoints.
            if (!allPoints.isEmpty()) {
                allWaypoints.clear();
                for (int i = 0; i < allPoints.size(); i++) {
                    RouteOuterClass.Point p = allPoints.get(i);
                    // Only latitude, longitude and altitude are copied; other Waypoint fields keep
                    // their builder defaults.
                    RouteOuterClass.Route.Waypoint wp = RouteOuterClass.Route.Waypoint.newBuilder()
                            .setLatitudeI(p.getLatitudeI())
                            .setLongitudeI(p.getLongitudeI())
                            .setAltitude(p.getAltitude())
                            .build();
                    allWaypoints.add(wp);
                }
            }

            Log.d(LOGTAG, "🛣️ Reassembled " + allWaypoints.size() + " waypoints");

            // Add link elements for each waypoint
            for (int i = 0; i < allWaypoints.size(); i++) {
                RouteOuterClass.Route.Waypoint wp = allWaypoints.get(i);
                CotDetail linkDetail = new CotDetail("link");

                // nameUUIDFromBytes yields a name-based UUID, so the same route UID and index
                // always give the same waypoint UID. A route received twice therefore produces
                // identical link UIDs. getBytes uses the platform default charset.
                String wpUid = UUID.nameUUIDFromBytes(
                        (routeInfo.getUid() + "-wp-" + i).getBytes()
                ).toString();
                linkDetail.setAttribute("uid", wpUid);
                linkDetail.setAttribute("type", "b-m-p-c");
                // Coordinates are integers in units of 1e-7 degrees, so a latitudeI of 473977418
                // becomes 47.3977418. Altitude is cast to double, giving text such as
                // "47.3977418,8.5455938,500.0".
                linkDetail.setAttribute("point", (wp.getLatitudeI() / 1e7) + "," +
                        (wp.getLongitudeI() / 1e7) + "," +
                        (double) wp.getAltitude());
                linkDetail.setAttribute("relation", "c");

                detail.addChild(linkDetail);
            }

            // Add link_attr
            CotDetail linkAttr = new CotDetail("link_attr");
            // One flags integer drives six attributes; the CotPayloadEncoder helpers turn it into
            // the names written here.
            int flags = routeInfo.getRouteFlags();

            linkAttr.setAttribute("planningmethod", CotPayloadEncoder.getPlanningMethodName(flags));
            linkAttr.setAttribute("color", String.valueOf(routeInfo.getColor()));
            linkAttr.setAttribute("method", CotPayloadEncoder.getRouteMethodName(flags));
            linkAttr.setAttribute("prefix", CotPayloadEncoder.getPrefixName(flags));
            // style is always "0" and type always "Vehicle". The RouteInfo stroke style is written
            // separately in the strokeStyle element further down.
            linkAttr.setAttribute("style", "0");
            linkAttr.setAttribute("type", "Vehicle");
            linkAttr.setAttribute("stroke", String.valueOf(routeInfo.getStrokeWeight()));
            linkAttr.setAttribute("direction", CotPayloadEncoder.getDirectionName(flags));
            linkAttr.setAttribute("routetype", CotPayloadEncoder.getRouteTypeName(flags));
            linkAttr.setAttribute("order", CotPayloadEncoder.getOrderName(flags));
            detail.addChild(linkAttr);

            // Add labels_on
            CotDetail labelsOn = new CotDetail("labels_on");
            labelsOn.setAttribute("value", "false");
            detail.addChild(labelsOn);

            // Add archive
            detail.addChild(new CotDetail("archive"));

            // Add remarks
            detail.addChild(new CotDetail("remarks"));

            // Add contact
            CotDetail contact = new CotDetail("contact");
            // The route's name from RouteInfo; with synthesized metadata this is the sender
            // callsign, or "Route".
            contact.setAttribute("callsign", routeInfo.getCallsign());
            detail.addChild(contact);

            // Add __routeinfo
            CotDetail routeInfoDetail = new CotDetail("__routeinfo");
            // __routeinfo is emitted with a single empty __navcues child and no attributes.
            routeInfoDetail.addChild(new CotDetail("__navcues"));
            detail.addChild(routeInfoDetail);

            // Add styling elements
            CotDetail color = new CotDetail("color");
            // color and strokeColor both carry the RouteInfo colour in decimal, so a synthesized
            // 0xFFFFFFFF is written as "-1".
            color.setAttribute("value", String.valueOf(routeInfo.getColor()));
            detail.addChild(color);

            CotDetail strokeColor = new CotDetail("strokeColor");
            strokeColor.setAttribute("value", String.valueOf(routeInfo.getColor()));
            detail.addChild(strokeColor);

            CotDetail strokeWeight = new CotDetail("strokeWeight");
            // ".0" is appended to the integer text, so a weight of 3 is written as "3.0".
            strokeWeight.setAttribute("value", String.valueOf(routeInfo.getStrokeWeight()) + ".0");
            detail.addChild(strokeWeight);

            CotDetail strokeStyle = new CotDetail("strokeStyle");
            // The integer stroke style is turned into a name by
            // CotPayloadEncoder.getStrokeStyleName.
            strokeStyle.setAttribute("value", CotPayloadEncoder.getStrokeStyleName(routeInfo.getStrokeStyle()));
            detail.addChild(strokeStyle);

            cotEvent.setDetail(detail);

            Log.d(LOGTAG, "✅ Route reassembled successfully: " + routeInfo.getCallsign());
            return cotEvent;

        } catch (Exception e) {
            Log.e(LOGTAG, "❌ Failed to reassemble route", e);
            return null;
        }
    }

    /**
     * Unlike routes, the type comes from ShapeInfo and the event point is the mean of all shape
     * points. Any exception during the build yields null.
     */
    private CotEvent buildShapeEvent(ShapeCollection collection) {
        try {
            RouteOuterClass.Shape.ShapeInfo shapeInfo = collection.shapeInfo;

            CotEvent cotEvent = new CotEvent();
            CoordinatedTime time = new CoordinatedTime(shapeInfo.getTimestamp());
            CoordinatedTime stale = new CoordinatedTime(shapeInfo.getStale());

            cotEvent.setUID(shapeInfo.getUid());
            // For synthesized metadata this is "u-d-f".
            cotEvent.setType(shapeInfo.getCotType());
            cotEvent.setTime(time);
            cotEvent.setStart(time);
            cotEvent.setStale(stale);
            cotEvent.setVersion("2.0");
            cotEvent.setAccess("Undefined");
            cotEvent.setHow("h-e");

            // Set center point
            List<RouteOuterClass.Point> allPoints = new ArrayList<>();
            // Points are gathered in chunk index order, so the polyline follows the sent order
            // regardless of arrival order.
            for (int i = 0; i < collection.totalChunks; i++) {
                RouteOuterClass.Shape chunk = collection.chunks.get(i);
                if (chunk != null) {
                    allPoints.addAll(chunk.getPointsList());
                }
            }

            // Arithmetic mean of every point: points at (10, 20) and (20, 40) give a centre of
            // (15, 30). Altitude is averaged the same way.
            if (!allPoints.isEmpty()) {
                double sumLat = 0, sumLon = 0, sumAlt = 0;
                for (RouteOuterClass.Point p : allPoints) {
                    sumLat += p.getLatitudeI() / 1e7;
                    sumLon += p.getLongitudeI() / 1e7;
                    sumAlt += p.getAltitude();
                }
                double centerLat = sumLat / allPoints.size();
                double centerLon = sumLon / allPoints.size();
                double centerAlt = sumAlt / allPoints.size();

                CotPoint point = new CotPoint(centerLat, centerLon, centerAlt, 9999999.0, 9999999.0);
                cotEvent.setPoint(point);
            } else {
                // With no points at all, the event point falls back to 0.0, 0.0, as for routes.
                CotPoint point = new CotPoint(0.0, 0.0, 9999999.0, 9999999.0, 9999999.0);
                cotEvent.setPoint(point);
            }

            // Build detail
            CotDetail detail = new CotDetail("detail");

            // Contact
            CotDetail contact = new CotDetail("contact");
            contact.setAttribute("callsign", shapeInfo.getCallsign());
            detail.addChild(contact);

            // Stroke/Fill Color
            CotDetail color = new CotDetail("color");
            color.setAttribute("value", String.valueOf(shapeInfo.getColor()));
            // The argb attribute appears only for a non-zero stroke colour, written as eight
            // upper-case hex digits; 255 becomes "0x000000FF".
            if (shapeInfo.getStrokeColorArgb() != 0) {
                color.setAttribute("argb", String.format("0x%08X", shapeInfo.getStrokeColorArgb()));
            }
            detail.addChild(color);

            CotDetail strokeColor = new CotDetail("strokeColor");
            // A stroke or fill ARGB of 0 is treated as unset and replaced by the general colour
            // field.
            strokeColor.setAttribute("value", String.valueOf(
                    shapeInfo.getStrokeColorArgb() != 0 ? shapeInfo.getStrokeColorArgb() : shapeInfo.getColor()
            ));
            detail.addChild(strokeColor);

            CotDetail strokeWeight = new CotDetail("strokeWeight");
            strokeWeight.setAttribute("value", String.valueOf(shapeInfo.getStrokeWeight()) + ".0");
            detail.addChild(strokeWeight);

            CotDetail strokeStyle = new CotDetail("strokeStyle");
            // An empty stroke style is written as "solid".
            strokeStyle.setAttribute("value",
                    shapeInfo.getStrokeStyle().isEmpty() ? "solid" : shapeInfo.getStrokeStyle());
            detail.addChild(strokeStyle);

            CotDetail fillColor = new CotDetail("fillColor");
            fillColor.setAttribute("value", String.valueOf(
                    shapeInfo.getFillColorArgb() != 0 ? shapeInfo.getFillColorArgb() : shapeInfo.getColor()
            ));
            detail.addChild(fillColor);

            // Labels
            CotDetail labelsOn = new CotDetail("labels_on");
            // Written as the text "true" or "false" from ShapeInfo's boolean.
            labelsOn.setAttribute("value", shapeInfo.getLabelsOn() ? "true" : "false");
            detail.addChild(labelsOn);

            // Archive and remarks
            detail.addChild(new CotDetail("archive"));
            detail.addChild(new CotDetail("remarks"));

            // Add __shapeExtras
            CotDetail shapeExtras = new CotDetail("__shapeExtras");
            // __shapeExtras, precisionlocation and __geofence carry the same literal attribute
            // values for every shape; none is read from ShapeInfo.
            shapeExtras.setAttribute("cpvis", "true");
            shapeExtras.setAttribute("editable", "true");
            detail.addChild(shapeExtras);

            // Add precision location
            CotDetail precisionLoc = new CotDetail("precisionlocation");
            precisionLoc.setAttribute("altsrc", "DTED2");
            detail.addChild(precisionLoc);

            // Add __geofence
            CotDetail geofence = new CotDetail("__geofence");
            geofence.setAttribute("elevationMonitored", "false");
            geofence.setAttribute("minElevation", "NaN");
            geofence.setAttribute("monitor", "All");
            geofence.setAttribute("trigger", "Both");
            geofence.setAttribute("tracking", "true");
            geofence.setAttribute("maxElevation", "NaN");
            geofence.setAttribute("boundingSphere", "76000.0");
            detail.addChild(geofence);

            // Add TOG
            CotDetail tog = new CotDetail("tog");
            // The boolean is written as "1" or "0".
            tog.setAttribute("enabled", shapeInfo.getTogEnabled() ? "1" : "0");
            detail.addChild(tog);

            // Add link elements and the shape polyline
            if (!allPoints.isEmpty()) {
                // Each point goes both into its own link element and into the space-separated
                // "lat,lon,alt" polyline string. The i > 0 test keeps a leading space out of the
                // string.
                StringBuilder linkString = new StringBuilder();

                for (int i = 0; i < allPoints.size(); i++) {
                    RouteOuterClass.Point point = allPoints.get(i);
                    double lat = point.getLatitudeI() / 1e7;
                    double lon = point.getLongitudeI() / 1e7;
                    double alt = point.getAltitude();

                    if (i > 0) {
                        linkString.append(" ");
                    }
                    linkString.append(lat).append(",").append(lon).append(",").append(alt);

                    // Add individual link elements
                    CotDetail link = new CotDetail("link");
                    link.setAttribute("point", lat + "," + lon + "," + alt);
                    detail.addChild(link);
                }

                // For rectangles, close the polyline with the first point
                if ("rectangle".equals(shapeInfo.getShapeType()) && allPoints.size() >= 4) {
                    // Only shapes typed "rectangle" with at least four points get the first point
                    // appended again. A 4-point rectangle therefore has five triples in the
                    // polyline but four link elements; other types, including the synthesized
                    // "line", are left open.
                    RouteOuterClass.Point p0 = allPoints.get(0);
                    double lat0 = p0.getLatitudeI() / 1e7;
                    double lon0 = p0.getLongitudeI() / 1e7;
                    double alt0 = p0.getAltitude();
                    linkString.append(" ").append(lat0).append(",").append(lon0).append(",").append(alt0);
                }

                // Must add shape element with polyline!
                CotDetail shape = new CotDetail("shape");
                // The shape element is added only when there is at least one point.
                shape.setAttribute("polyline", linkString.toString());
                detail.addChild(shape);
            }

            cotEvent.setDetail(detail);

            Log.d(LOGTAG, "✅ Shape reassembled successfully: " + shapeInfo.getCallsign());
            return cotEvent;

        } catch (Exception e) {
            Log.e(LOGTAG, "❌ Failed to reassemble shape", e);
            return null;
        }
    }

    // Helper method to show toasts on the main thread
    private void showToastOnMainThread(String message) {
        // Posts to the main looper with a fresh Handler on each call, so the synchronized chunk
        // methods return without waiting. Toast.makeText also needs a thread with a Looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            showToast(message);
        });
    }

    // Helper method to schedule periodic checks for missing chunks
    private void scheduleRouteChecker(String routeUid) {
        // Cancel this route's existing checker; those of other transfers go on
        Runnable previous = checkRunnables.remove(routeUid);
        // Removing and cancelling the earlier Runnable for the same UID keeps a route from having
        // two checker chains posted at once.
        if (previous != null) {
            checkHandler.removeCallbacks(previous);
        }

        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run looks the collection up again, so it sees chunks that arrived since the
                // previous run.
                Log.d(LOGTAG, "🔍 Missing chunk checker running for route: " + routeUid);

                RouteCollection collection = routeCollections.get(routeUid);
                // Returning without a repost ends the chain. The Runnable's entry in
                // checkRunnables stays until cancelChecker, or a later schedule for the same UID,
                // removes it.
                if (collection == null || collection.isComplete()) {
                    Log.d(LOGTAG, "🔍 Route collection complete or not found, stopping checker");
                    return;
                }

                // If stalled, request missing chunks only after complete-wait window
                if (collection.isStalled()) {
                    List<Integer> missing = collection.getMissingChunks();
                    // Requests go out only when something is missing and at least one chunk has
                    // arrived.
                    if (!missing.isEmpty() && missing.size() < collection.totalChunks) {
                        // If the route completed meanwhile, don't request
                        if (collection.isComplete()) {
                            Log.d(LOGTAG, "✅ Route became complete during check; not requesting");
                            return;
                        }

                        // Filter out chunks we've already requested
                        List<Integer> newRequests = new ArrayList<>();
                        // Example: missing [2, 4] with requestedChunks {2} gives newRequests [4].
                        for (int idx : missing) {
                            if (!collection.requestedChunks.contains(idx)) {
                                newRequests.add(idx);
                            }
                        }

                        // If metadata chunk (0) is missing, add it to request list
                        if (missing.contains(0) && !newRequests.contains(0)) {
                            // When chunk 0 is missing, it is put at the front even if it was
                            // already requested. newRequests is then never empty while metadata is
                            // lacking, so chunk 0 is asked for again on every run once 8 000 ms
                            // have passed.
                            Log.d(LOGTAG, "⚠️ Force-adding chunk 0 to request (critical metadata)");
                            newRequests.add(0, 0); // Add at front for priority
                        }

                        long now = System.currentTimeMillis();
                        // New indices go out at most once per 8 000 ms. While lastRequestAt is
                        // still 0, the first request is always sent.
                        if (!newRequests.isEmpty() && (now - collection.lastRequestAt) > 8000) {
                            // Specific error if metadata chunk is missing
                            if (newRequests.contains(0)) {
                                Log.e(LOGTAG, "⚠️ CRITICAL: Chunk 0 (METADATA) is missing! Route cannot complete without it!");
                            }

                            // Build list of missing chunks as 1-based numbers for display
                            StringBuilder missingStr = new StringBuilder();
                            // The toast lists every missing chunk, not only those requested now,
                            // as 1-based numbers: missing [2, 4] of 5 shows "Missing chunks: 3, 5
                            // (3/5 received)".
                            for (int i = 0; i < missing.size(); i++) {
                                if (i > 0) missingStr.append(", ");
                                missingStr.append((missing.get(i) + 1)); // 1-based for user display
                            }

                            // Show single toast indicating missing chunk(s)
                            if (missing.size() == 1) {
                                int singleIdx = missing.get(0);
                                String metadataNote = singleIdx == 0 ? " (METADATA)" : "";
                                showToastOnMainThread("⚠️ Missing chunk " + (singleIdx + 1) + metadataNote +
                                        " (" + collection.chunks.size() + "/" + collection.totalChunks + " received)");
                            } else {
                                showToastOnMainThread("⚠️ Missing chunks: " + missingStr.toString() +
                                        " (" + collection.chunks.size() + "/" + collection.totalChunks + " received)");
                            }

                            // The indices are recorded and the timestamp reset only after
                            // sendChunkRequest. If the handler or the sender info is missing,
                            // nothing is recorded, so the same indices are offered again on the
                            // next run.
                            CoTHandler handler = getCotHandler();
                            if (handler != null) {
                                if (collection.senderUid != null && collection.senderCallsign != null) {
                                    Log.d(LOGTAG, "📨 Sending chunk request for " + newRequests.size() +
                                            " missing chunks to " + collection.senderCallsign);
                                    Log.d(LOGTAG, "📨 Requesting chunks: " + newRequests + " for route: " + routeUid);
                                    handler.sendChunkRequest(routeUid, newRequests,
                                            collection.senderUid, collection.senderCallsign);
                                    collection.requestedChunks.addAll(newRequests);
                                    collection.lastRequestAt = System.currentTimeMillis();
                                } else {
                                    Log.e(LOGTAG, "❌ Cannot send chunk request - sender info not available!");
                                    Log.e(LOGTAG, "   senderUid: " + collection.senderUid +
                                            ", senderCallsign: " + collection.senderCallsign);
                                }
                            } else {
                                Log.e(LOGTAG, "❌ Cannot send chunk request - CoTHandler is null!");
                            }
                        } else if (!newRequests.isEmpty()) {
                            // Reached when new indices exist but fewer than 8 000 ms have passed;
                            // they wait for the next 20 s run.
                            Log.d(LOGTAG, "⏳ Waiting before sending next chunk request (time since last: " +
                                    ((now - collection.lastRequestAt) / 1000) + "s)");
                        } else if (!missing.isEmpty() && newRequests.isEmpty()) {
                            // Re-request missing chunks if no new chunks arrive
                            // Even though all were previously requested, they're still missing
                            if ((now - collection.lastRequestAt) > 15000) { // 15 seconds since last request
                                // Every missing index was already requested. After more than 15
                                // 000 ms the full list is resent, and requestedChunks becomes
                                // exactly that list. For example, [2, 4] requested at t = 40 s and
                                // still missing at the t = 60 s run is sent again.
                                Log.d(LOGTAG, "🔄 Re-requesting all missing chunks (no new chunks, but still missing)");
                                CoTHandler handler = getCotHandler();
                                // If the handler or sender info is absent, this path sends and
                                // logs nothing and is simply retried on the next run.
                                if (handler != null && collection.senderUid != null && collection.senderCallsign != null) {
                                    Log.d(LOGTAG, "📨 Re-requesting " + missing.size() + " chunks: " + missing);
                                    showToastOnMainThread("🔄 Re-requesting " + missing.size() + " missing chunk(s)");
                                    handler.sendChunkRequest(routeUid, missing,
                                            collection.senderUid, collection.senderCallsign);
                                    // Replace previous requests with the re-requested set
                                    collection.requestedChunks.clear();
                                    collection.requestedChunks.addAll(missing);
                                    collection.lastRequestAt = System.currentTimeMillis();
                                }
                            }
                        }
                    }
                }

                // Check for timeout
                if (collection.isTimedOut()) {
                    // Timeout is checked after any request on the same run, so one last request
                    // can go out just before the collection is dropped.
                    List<Integer> missing = collection.getMissingChunks();
                    if (!missing.isEmpty()) {
                        showToastOnMainThread("❌ Route incomplete - missing " + missing.size() + " chunk(s) after timeout");
                        Log.e(LOGTAG, "❌ Route failed - Missing chunks: " + missing + " for route: " + routeUid);
                    }
                    // Don't reschedule - collection is dead; drop it, clearing the chunking flag
                    // when nothing else is in progress
                    markComplete(routeUid);
                    return;
                } else {
                    // Reschedule next check if not timed out
                    checkHandler.postDelayed(this, 20000); // Check every 20s
                }
            }
        };

        // First check after a small delay to allow chunks to arrive
        // Use estimated transmission time + buffer (allowing enough time for chunks to arrive)
        RouteCollection collection = routeCollections.get(routeUid);
        // Checkers are scheduled only for totals above 1, so an existing collection gets at least
        // 2 × 12 000 + 8 000 = 32 000 ms. The 8 000 ms floor applies only if the collection is not
        // found.
        long delay = Math.max(8000L, (collection != null ? collection.totalChunks * ESTIMATED_PER_CHUNK_MS : 0L) + POST_TX_BUFFER_MS);
        checkHandler.postDelayed(checkRunnable, delay);
        // Registered after posting, so cancelChecker and a later schedule for the same UID can
        // find it and remove it.
        checkRunnables.put(routeUid, checkRunnable);
        Log.d(LOGTAG, "📅 Missing chunk checker scheduled after ~" + delay + "ms for route: " + routeUid);
    }

    // Helper method to schedule periodic checks for missing shape chunks
    private void scheduleShapeChecker(String shapeUid) {
        // Cancel this shape's existing checker; those of other transfers go on
        Runnable previous = checkRunnables.remove(shapeUid);
        if (previous != null) {
            checkHandler.removeCallbacks(previous);
        }

        // Follows the route checker's scheme, with two differences of order: completion is tested
        // after filtering, and chunk 0 is force-added only once other new indices are ready to
        // send.
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(LOGTAG, "🔍 Missing chunk checker running for shape: " + shapeUid);

                ShapeCollection collection = shapeCollections.get(shapeUid);
                if (collection == null || collection.isComplete()) {
                    Log.d(LOGTAG, "🔍 Shape collection complete or not found, stopping checker");
                    return;
                }

                // If stalled, request missing chunks only after complete-wait window
                if (collection.isStalled()) {
                    List<Integer> missing = collection.getMissingChunks();
                    if (!missing.isEmpty() && missing.size() < collection.totalChunks) {
                        // Filter out chunks we've already requested
                        List<Integer> newRequests = new ArrayList<>();
                        for (int idx : missing) {
                            if (!collection.requestedChunks.contains(idx)) {
                                newRequests.add(idx);
                            }
                        }
                        
                        // If the shape completed meanwhile, don't request
                        if (collection.isComplete()) {
                            Log.d(LOGTAG, "✅ Shape became complete during check; not requesting");
                            return;
                        }

                        long now = System.currentTimeMillis();
                        if (!newRequests.isEmpty() && (now - collection.lastRequestAt) > 8000) {
                            // If metadata chunk (0) is missing, add it to request list
                            if (missing.contains(0) && !newRequests.contains(0)) {
                                // This runs only when new indices exist and 8 000 ms have passed.
                                // If chunk 0 alone is missing and was already requested, it is
                                // resent by the 15 000 ms re-request path instead.
                                Log.d(LOGTAG, "⚠️ Force-adding chunk 0 to request (shape metadata)");
                                newRequests.add(0, 0);
                            }
                            
                            CoTHandler handler = getCotHandler();
                            // No toast accompanies a first shape request, and a missing handler or
                            // sender produces one combined error log.
                            if (handler != null && collection.senderUid != null && collection.senderCallsign != null) {
                                Log.d(LOGTAG, "📨 Requesting missing shape chunks: " + newRequests + " for " + shapeUid);
                                handler.sendChunkRequest(shapeUid, newRequests,
                                        collection.senderUid, collection.senderCallsign);
                                collection.requestedChunks.addAll(newRequests);
                                collection.lastRequestAt = System.currentTimeMillis();
                            } else {
                                Log.e(LOGTAG, "❌ Cannot send shape chunk request - handler or sender info missing");
                            }
                        } else if (!newRequests.isEmpty()) {
                            Log.d(LOGTAG, "⏳ Waiting before sending next shape chunk request (" +
                                    ((now - collection.lastRequestAt) / 1000) + "s)");
                        } else if (!missing.isEmpty() && newRequests.isEmpty()) {
                            // Re-request missing chunks if no new chunks arrive
                            if ((now - collection.lastRequestAt) > 15000) { // 15 seconds since last request
                                // Same re-request rule as for routes: after more than 15 000 ms
                                // without new indices, all missing ones are resent and become the
                                // requested set.
                                CoTHandler handler = getCotHandler();
                                if (handler != null && collection.senderUid != null && collection.senderCallsign != null) {
                                    Log.d(LOGTAG, "🔄 Re-requesting all missing shape chunks: " + missing);
                                    showToastOnMainThread("🔄 Re-requesting " + missing.size() + " missing shape chunk(s)");
                                    handler.sendChunkRequest(shapeUid, missing,
                                            collection.senderUid, collection.senderCallsign);
                                    collection.requestedChunks.clear();
                                    collection.requestedChunks.addAll(missing);
                                    collection.lastRequestAt = System.currentTimeMillis();
                                }
                            }
                        }
                    }
                }

                // Check for timeout
                if (collection.isTimedOut()) {
                    // Uses the same threshold as routes: 60 000 ms plus 12 000 ms per chunk since
                    // creation.
                    List<Integer> missing = collection.getMissingChunks();
                    if (!missing.isEmpty()) {
                        showToastOnMainThread("❌ Shape incomplete - missing " + missing.size() + " chunk(s) after timeout");
                        Log.e(LOGTAG, "❌ Shape failed - Missing chunks: " + missing + " for shape: " + shapeUid);
                    }
                    // Don't reschedule - collection is dead; drop it, clearing the chunking flag
                    // when nothing else is in progress
                    markComplete(shapeUid);
                    return;
                } else {
                    // Reschedule next check if not timed out
                    checkHandler.postDelayed(this, 20000); // Check every 20s
                }
            }
        };

        // First check after a small delay to allow chunks to arrive
        // Use estimated transmission time + buffer (allowing enough time for chunks to arrive)
        ShapeCollection collection = shapeCollections.get(shapeUid);
        // Example: a 4-chunk shape is first checked after 4 × 12 000 + 8 000 = 56 000 ms.
        long delay = Math.max(8000L, (collection != null ? collection.totalChunks * ESTIMATED_PER_CHUNK_MS : 0L) + POST_TX_BUFFER_MS);
        checkHandler.postDelayed(checkRunnable, delay);
        checkRunnables.put(shapeUid, checkRunnable);
        Log.d(LOGTAG, "📅 Missing chunk checker scheduled after ~" + delay + "ms for shape: " + shapeUid);
    }

    // Helper method to cancel the checkers of the collections that are gone
    private void cancelChecker() {
        // An explicit Iterator lets entries be removed during the walk without
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, Runnable>> checkers = checkRunnables.entrySet().iterator();
        while (checkers.hasNext()) {
            Map.Entry<String, Runnable> checker = checkers.next();
            // Checkers whose UID still has a route or shape collection keep running, so finishing
            // one transfer never stops another transfer's requests.
            if (!routeCollections.containsKey(checker.getKey()) && !shapeCollections.containsKey(checker.getKey())) {
                checkHandler.removeCallbacks(checker.getValue());
                checkers.remove();
            }
        }
    }

    /**
     * Get status of all collections being tracked (for debugging)
     */
    public synchronized String getStatus() {
        // Reports route collections only; shapes are not included. Age is shown in whole seconds
        // from createdAt, so 65 432 ms shows as "65s".
        StringBuilder sb = new StringBuilder();
        sb.append("Route Collections: ").append(routeCollections.size()).append("\n");
        for (Map.Entry<String, RouteCollection> entry : routeCollections.entrySet()) {
            RouteCollection c = entry.getValue();
            sb.append("  - ").append(entry.getKey())
                    .append(": ").append(c.chunks.size()).append("/").append(c.totalChunks)
                    .append(" chunks, age: ").append((System.currentTimeMillis() - c.createdAt) / 1000).append("s")
                    .append("\n");
        }
        return sb.toString();
    }

    /**
     * Mark a route or shape collection complete, removing it so the checker
     * stops requesting chunks for it.
     */
    public synchronized void markComplete(String uid) {
        // A UID present in both maps is removed from both. An unknown UID changes nothing and
        // leaves the flag untouched.
        boolean removed = false;
        if (routeCollections.containsKey(uid)) {
            routeCollections.remove(uid);
            removed = true;
            Log.d(LOGTAG, "🛑 Marked route complete, stopping missing-chunk checks: " + uid);
        }
        if (shapeCollections.containsKey(uid)) {
            shapeCollections.remove(uid);
            removed = true;
            Log.d(LOGTAG, "🛑 Marked shape complete, stopping missing-chunk checks: " + uid);
        }

        // If any collection was removed, stop checker and clear chunking flag when queues are empty
        if (removed) {
            cancelChecker();
            if (routeCollections.isEmpty() && shapeCollections.isEmpty()) {
                CoTHandler.setChunkingInProgress(false);
            }
        }
    }
    /**
     * Reads the route UID, index and total from the chunk's ChunkInfo and hands them to addChunk.
     * Both methods lock the same instance, and Java monitors are reentrant, so the nested call
     * does not block.
     */
    public synchronized CotEvent processRouteChunk(RouteOuterClass.Route routeChunk, String senderUid, String senderCallsign) {
        RouteOuterClass.Route.ChunkInfo chunkInfo = routeChunk.getChunkInfo();
        return addChunk(
                chunkInfo.getRouteUid(),
                chunkInfo.getChunkIndex(),
                chunkInfo.getTotalChunks(),
                routeChunk,
                senderUid,
                senderCallsign
        );
    }

    /**
     * Process a shape chunk - extracts chunk info and adds to appropriate collection
     */
    public synchronized CotEvent processShapeChunk(RouteOuterClass.Shape shapeChunk, String senderUid, String senderCallsign) {
        // The shape counterpart to addChunk, written out inline. It follows the same steps in the
        // same order: expiry cleanup, validation, lookup or creation, count check, store, metadata
        // from chunk 0, then completion or synthesis.
        RouteOuterClass.Shape.ChunkInfo chunkInfo = shapeChunk.getChunkInfo();
        String shapeUid = chunkInfo.getShapeUid();
        int chunkIndex = chunkInfo.getChunkIndex();
        int totalChunks = chunkInfo.getTotalChunks();

        // Clean up old expired collections
        removeExpiredCollections();

        // Same bounds as for routes: the total must be positive and the index within
        // 0..totalChunks-1.
        if (totalChunks <= 0 || chunkIndex < 0 || chunkIndex >= totalChunks) {
            Log.e(LOGTAG, "❌ Invalid shape chunk " + chunkIndex + "/" + totalChunks + " for shape: " + shapeUid);
            return null;
        }

        ShapeCollection collection = shapeCollections.get(shapeUid);
        if (collection == null) {
            collection = new ShapeCollection(shapeUid, totalChunks);
            shapeCollections.put(shapeUid, collection);
            Log.d(LOGTAG, "🔷 Started new shape collection: " + shapeUid + " expecting " + totalChunks + " chunks from " + senderCallsign);

            // Store sender info
            collection.senderUid = senderUid;
            collection.senderCallsign = senderCallsign;

            // Station reliability (RX side for shapes): always mark incoming data for 3s
            showToastOnMainThread("📡 Shape receive in progress...");
            try {
                DMRCOT dmrcot = DMRCOT.getInstance();
                if (dmrcot != null && senderCallsign != null) {
                    dmrcot.markIncomingDataForRadio(senderCallsign, 3000);
                }
            } catch (Exception e) {
                // Non-critical
            }

            // Set chunking flag for multi-chunk shapes
            if (totalChunks > 1) {
                // As for routes, a single-chunk shape gets no flag and no checker; it is settled
                // within this call.
                CoTHandler.setChunkingInProgress(true);
                Log.d(LOGTAG, "🔷 Set chunking flag for incoming shape with " + totalChunks + " chunks");
                scheduleShapeChecker(shapeUid);
            }
        } else {
            // Update sender info if it wasn't set before
            if (collection.senderUid == null || collection.senderCallsign == null) {
                collection.senderUid = senderUid;
                collection.senderCallsign = senderCallsign;
            }
        }

        if (collection.totalChunks != totalChunks) {
            Log.e(LOGTAG, "❌ Shape chunk count mismatch! Expected " + collection.totalChunks + " but got " + totalChunks);
            // A changed total discards every stored chunk for this shape, and this chunk is not
            // kept.
            shapeCollections.remove(shapeUid);
            // Clear flag if everything is now empty
            if (routeCollections.isEmpty() && shapeCollections.isEmpty()) {
                CoTHandler.setChunkingInProgress(false);
                cancelChecker();
            }
            return null;
        }

        // A repeated index overwrites the earlier chunk without raising the count.
        collection.chunks.put(chunkIndex, shapeChunk);
        Log.d(LOGTAG, "🔷 Added shape chunk " + chunkIndex + " (now have " + collection.chunks.size() + "/" + totalChunks + ")");

        // Count-and-defer: mark data for the sender while shape chunks are arriving
        try {
            DMRCOT dmrcot = DMRCOT.getInstance();
            if (dmrcot != null && collection.senderCallsign != null) {
                dmrcot.markIncomingDataForRadio(collection.senderCallsign, 3000);
            }
        } catch (Exception e) { /* ignore */ }

        // ShapeInfo is read only from index 0; a chunk 0 without it leaves the metadata to the
        // synthesis below.
        if (chunkIndex == 0 && shapeChunk.hasShapeInfo()) {
            collection.shapeInfo = shapeChunk.getShapeInfo();
            Log.d(LOGTAG, "🔷 Stored shape metadata for: " + collection.shapeInfo.getCallsign());
        }

        // Check if we're COMPLETELY done with all chunks
        // Only build when we have ALL chunks AND metadata
        if (collection.isComplete()) {
            Log.d(LOGTAG, "✅ Shape complete! Reassembling: " + shapeUid);
            // Built before removal, because the build reads the chunks. The collection is removed
            // even if the build returns null.
            CotEvent completeEvent = buildShapeEvent(collection);
            shapeCollections.remove(shapeUid);

            // Resume PLI after RX completes — for shapes
            try {
                DMRCOT dmrcot = DMRCOT.getInstance();
                if (dmrcot != null) {
                    dmrcot.startPliSender();
                    dmrcot.addDebugLog("PLI_SENDER", "▶️ PLI resumed after shape RX complete");
                }
            } catch (Exception e) {
                // Non-critical
            }

            // Show success toast
            if (completeEvent != null && collection.shapeInfo != null) {
                showToastOnMainThread("✅ Shape \"" + collection.shapeInfo.getCallsign() + "\" received successfully!");
            }

            // Stop periodic checks and cleanup
            cancelChecker();

            // Clear chunking flag ONLY if no other collections in progress
            if (routeCollections.isEmpty() && shapeCollections.isEmpty()) {
                CoTHandler.setChunkingInProgress(false);
                Log.d(LOGTAG, "🔄 Cleared chunking flag - all collections complete");
            }

            return completeEvent;
        }

        // All chunks present but no metadata: synthesize minimal ShapeInfo so the shape can be dispatched
        if (collection.chunks.size() == collection.totalChunks && collection.shapeInfo == null) {
            // As with routes, reaching here means chunk 0 arrived without ShapeInfo. The
            // synthesized type "line" skips rectangle closing. The zero ARGB values make stroke
            // and fill fall back to colour 0xFFFFFFFF. Labels and tog are off, and stale is one
            // hour ahead.
            Log.w(LOGTAG, "⚠️ All shape chunks present but missing metadata. Synthesizing minimal ShapeInfo to dispatch.");
            long now = System.currentTimeMillis();
            RouteOuterClass.Shape.ShapeInfo.Builder infoBuilder = RouteOuterClass.Shape.ShapeInfo.newBuilder()
                    .setUid(shapeUid)
                    .setCallsign((collection.senderCallsign != null) ? collection.senderCallsign : "Shape")
                    .setTimestamp(now)
                    .setStale(now + 3600000)
                    .setCotType("u-d-f")
                    .setShapeType("line")
                    .setColor(0xFFFFFFFF)
                    .setStrokeWeight(3)
                    .setStrokeColorArgb(0)
                    .setFillColorArgb(0)
                    .setStrokeStyle("solid")
                    .setLabelsOn(false)
                    .setTogEnabled(false);

            // With every chunk held and shapeInfo set, isComplete now returns true, so the branch
            // below always returns.
            collection.shapeInfo = infoBuilder.build();

            if (collection.isComplete()) {
                Log.d(LOGTAG, "✅ Shape complete with synthesized metadata. Reassembling: " + shapeUid);
                CotEvent completeEvent = buildShapeEvent(collection);
                shapeCollections.remove(shapeUid);

                try {
                    DMRCOT dmrcot = DMRCOT.getInstance();
                    if (dmrcot != null) {
                        dmrcot.startPliSender();
                        dmrcot.addDebugLog("PLI_SENDER", "▶️ PLI resumed after shape RX complete (synthesized)");
                    }
                } catch (Exception ignored) {}

                cancelChecker();
                if (routeCollections.isEmpty() && shapeCollections.isEmpty()) {
                    CoTHandler.setChunkingInProgress(false);
                }
                return completeEvent;
            }
        }

        // Unlike addChunk, an unfinished shape shows no missing-metadata toast; it is only logged
        // before null is returned.
        Log.d(LOGTAG, "🔍 Shape not yet complete - chunks: " + collection.chunks.size() + "/" + collection.totalChunks +
                ", shapeInfo: " + (collection.shapeInfo != null ? "YES" : "NO (MISSING CHUNK 0!)"));
        return null;
    }

    /**
     * Set CoTHandler reference for requesting missing chunks
     */
    public void setCoTHandler(CoTHandler handler) {
        // Replaces any handler that getCotHandler found earlier. Passing null makes the next
        // getCotHandler call look up CoTHandler.getInstance again.
        this.cotHandler = handler;
    }
}
