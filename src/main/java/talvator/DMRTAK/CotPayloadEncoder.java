/*
 * Turns CoT map events and plain text into byte payloads for DMR SMS. Each payload is a protobuf
 * TakPacket (or raw text) behind a version byte and a four-byte frame header. An instance wraps
 * one event or text string and encodes it as a single packet. It picks a position report, a chat
 * message or a minimal CoT record from the event's detail elements. Static methods split routes,
 * shapes and video links into numbered chunks measured against a size budget, or build a hail
 * message. Every path that can encrypt reads the same two shared preferences, and team/role seen
 * in the device's own events is kept in static fields for later position reports.
 */
package talvator.DMRTAK;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;

import talvator.DMRTAK.RouteOuterClass.Contact;
import talvator.DMRTAK.RouteOuterClass.GenericCot;
import talvator.DMRTAK.RouteOuterClass.Point;
import talvator.DMRTAK.RouteOuterClass.HailData;
import talvator.DMRTAK.RouteOuterClass.MinimalCot;
import talvator.DMRTAK.RouteOuterClass.Route;
import talvator.DMRTAK.RouteOuterClass.Shape;
import talvator.DMRTAK.RouteOuterClass.TakPacket;
import talvator.DMRTAK.RouteOuterClass.Video;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds payloads for DMR transmission from CoT events. Every payload, hail messages too, starts
 * with a 5-byte prefix: a version byte, then four frame-header bytes. When encryption is on and a
 * passphrase is set, only the bytes after that prefix are encrypted.
 */
public class CotPayloadEncoder {
    /**
     * Event encoded by toTakPacketBytes. It stays null after the no-argument constructor, and
     * toTakPacketBytes then returns an empty array at once.
     */
    CotEvent event;
    /**
     * Written after the version byte of every packet an instance builds. Both constructors fill it
     * with FF FF FF 00, the same four bytes the static encoders write as literals, so instance and
     * static payloads share one prefix unless setFrameHeader replaces it.
     */
    byte[] frameHeader = new byte[4];
    /**
     * Body that textToBytes sends. It starts empty, so with encryption off an unset text still
     * yields a five-byte packet holding only the prefix.
     */
    String text = "";
    /**
     * First byte of instance-built packets; its starting value 2 matches the literal (byte)2 the
     * static chunk and hail encoders write.
     */
    byte protocolVersion = 2;
    /**
     * toTakPacketBytes and textToBytes write the same tag as a string literal instead of this
     * constant, so all output from the class lands under one tag.
     */
    private static final String LOG_TAG = "SMSPayload";
    
    // Cache for self team/role since we don't have Group detail for our own device
    private static int selfTeamIndex = RouteOuterClass.Team.Cyan_VALUE; // Default to Cyan (from Team enum)
    /**
     * This field and the one above are static, so every instance shares them. toTakPacketBytes
     * overwrites them only when it encodes the device's own event that carries a __group element.
     * The PLI branch reads them only for the device's own events that lack that element. Until
     * such a self event has been encoded, reports fall back to the starting values.
     */
    private static int selfRoleIndex = RouteOuterClass.Role.TeamMember_VALUE;  // Default to TeamMember (from Role enum)
    
    /**
     * Parse polyline coordinate string like "37.7749,-122.4194 37.7750,-122.4195"
     * Only stores lat, lon, alt
     */
    private static List<Point> parsePolylinePoints(String coordinates) {
        // Reads space-separated "lat,lon[,alt]" groups into Points scaled to integer units.
        // "37.7749,-122.4194 37.7750,-122.4195" yields two points with altitude 0. A group with
        // fewer than two numbers is skipped. A blank string splits into one empty token, which has
        // one part and is skipped, so the list comes back empty.
        List<Point> points = new ArrayList<>();
        // The try wraps the whole loop, so one non-numeric value stops parsing. The points built
        // before it are still returned, and the rest are dropped without error.
        try {
            // Trimming first keeps a leading space from producing an empty first token, and "\\s+"
            // treats runs of spaces, tabs or newlines as one separator.
            String[] pairs = coordinates.trim().split("\\s+");
            for (String pair : pairs) {
                String[] coords = pair.split(",");
                if (coords.length >= 2) {
                    double lat = Double.parseDouble(coords[0]);
                    double lon = Double.parseDouble(coords[1]);
                    // Store altitude - default to 0.0 if not present
                    double alt = (coords.length >= 3) ? Double.parseDouble(coords[2]) : 0.0;
                    
                    Point.Builder pointBuilder = Point.newBuilder();
                    // Degrees times 1e7, rounded: 37.7749 becomes 377749000. The largest
                    // longitude, 180, gives 1.8e9, which still fits below the int limit of
                    // 2147483647. Altitude is only rounded to a whole number.
                    pointBuilder.setLatitudeI((int) Math.round(lat * 1e7));
                    pointBuilder.setLongitudeI((int) Math.round(lon * 1e7));
                    pointBuilder.setAltitude((int) Math.round(alt));
                    points.add(pointBuilder.build());
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "❌ Failed to parse polyline coordinates: " + coordinates, e);
        }
        return points;
    }

    /**
     * Compress CoT text using GZIP + Base64 for efficient storage/transmission
     * @param cotText Original CoT XML text
     * @return Compressed Base64(GZIP(text)) as bytes
     */
    private static byte[] compressText(String cotText) {
        // Produces URL-safe Base64 of the GZIP stream, with no padding or line breaks, as UTF-8
        // bytes. decompressText reverses exactly these flags. Base64 costs four characters per
        // three bytes: 100 GZIP bytes become 33 full groups (132 chars) plus 2 chars for the last
        // byte, 134 in all. Short inputs can come out longer than they went in, because GZIP adds
        // its own header and trailer.
        try {
            byte[] originalBytes = cotText.getBytes(StandardCharsets.UTF_8);
            
            // Compress with GZIP
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            // Closing the GZIP stream at the end of this block writes its trailer. toByteArray
            // therefore has to run after the block, or the output would be truncated and fail to
            // decompress.
            try (java.util.zip.GZIPOutputStream gzos = new java.util.zip.GZIPOutputStream(baos)) {
                gzos.write(originalBytes);
            }
            byte[] gzipBytes = baos.toByteArray();
            
            Log.d(LOG_TAG, "🗜️ GZIP compression: " + originalBytes.length + " → " + gzipBytes.length + " bytes");
            
            // URL-safe Base64 without padding or line wraps
            String base64 = android.util.Base64.encodeToString(gzipBytes, 
                android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
            
            byte[] result = base64.getBytes(StandardCharsets.UTF_8);
            Log.d(LOG_TAG, "📋 Base64 encoding: " + gzipBytes.length + " → " + result.length + " bytes");
            Log.d(LOG_TAG, "✅ Total compression: " + originalBytes.length + " → " + result.length + " bytes");
            
            return result;
        } catch (Exception e) {
            // On failure the raw UTF-8 text is returned with no marker, so it cannot be told apart
            // from compressed output. decompressText's own fallback hands such bytes back as text
            // when Base64 or GZIP decoding fails.
            Log.e(LOG_TAG, "❌ CoT compression failed", e);
            // Fallback to uncompressed text bytes
            return cotText.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Create a HAIL protobuf message
     * @param uid The hail UID
     * @param hailData The hail data
     * @return Protobuf bytes ready for DMR transmission
     */
    public static byte[] createHailMessage(String uid, String hailData) {
        // Guard: a null uid, or null or blank hail data, gives an empty array and nothing is
        // built. Otherwise it wraps a HailData (uid, fixed version "1", trimmed data) and this
        // device's contact in a TakPacket. It serializes the packet, encrypts it when enabled with
        // a non-blank passphrase, and prepends the same five literal bytes as the chunk encoders.
        if (uid == null || hailData == null || hailData.trim().isEmpty()) {
            return new byte[0];
        }
        
        try {
            // Create Contact info
            Contact.Builder contactBuilder = Contact.newBuilder();
            // The contact always names this device, its callsign plus its device UID in the
            // device_callsign field. The uid argument goes only into the HailData.
            contactBuilder.setCallsign(MapView.getMapView().getDeviceCallsign());
            contactBuilder.setDeviceCallsign(MapView.getDeviceUid());
            
            // Create HailData protobuf
            HailData.Builder hailBuilder = HailData.newBuilder();
            hailBuilder.setUid(uid);
            hailBuilder.setVersion("1");
            hailBuilder.setData(hailData.trim());
            
            // Create TAKPacket wrapper
            TakPacket.Builder takBuilder = TakPacket.newBuilder();
            // Marks the packet as not compressed at the TakPacket level; the hail text goes in as
            // given, apart from trimming.
            takBuilder.setIsCompressed(false);
            takBuilder.setContact(contactBuilder);
            takBuilder.setHail(hailBuilder);
            
            // Serialize to bytes
            byte[] protoBytes = takBuilder.build().toByteArray();
            
            // Apply encryption if enabled
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapView.getMapView().getContext());
            boolean encryptionEnabled = prefs.getBoolean("plugin_dmrcot_aes_encryption_enabled", false);
            String passphrase = prefs.getString("plugin_dmrcot_aes_encryption_passphrase", "");
            
            // Encryption needs both the flag and a passphrase with non-space characters. If the
            // flag is on but the passphrase is blank, the hail goes out as plain protobuf.
            if (encryptionEnabled && !passphrase.trim().isEmpty()) {
                protoBytes = AesDecryptor.encrypt(protoBytes, passphrase);
                Log.d(LOG_TAG, "🔐 Applied AES-256 encryption to HAIL message");
            }
            
            // The logged length is the body only, after any encryption; the returned array is five
            // bytes longer.
            Log.d(LOG_TAG, "🏥 Created HAIL message: " + protoBytes.length + " bytes for UID: " + uid);
            // The 5-byte prefix (protocol version + frame header) goes on after encryption
            return ByteBuffer.allocate(protoBytes.length + 5).put((byte)2).put(new byte[]{(byte)-1, (byte)-1, (byte)-1, (byte)0}).put(protoBytes).array();
            
        } catch (Exception e) {
            // Any exception, whether from the map view, serialization or encryption, gives the
            // same empty array as bad arguments. Callers must therefore check the length before
            // sending.
            Log.e(LOG_TAG, "❌ Failed to create HAIL message", e);
            return new byte[0];
        }
    }

    /**
     * Create chunked Route protobuf messages from a route CoT event
     * @param cotEvent The route CoT event to convert
     * @return List of chunked protobuf bytes ready for DMR transmission
     */
    public static List<byte[]> createRouteChunks(CotEvent cotEvent) {
        // Sends a route as several TakPackets. Chunk 0 carries only the RouteInfo: UID, callsign,
        // times, packed link_attr flags, colour, stroke and waypoint count. Later chunks carry
        // waypoints, packed greedily until the serialized packet would pass a byte budget. Each
        // chunk is encrypted on its own when enabled and prefixed with the five-byte header. The
        // chunks come back in transmission order, with chunk index and total in every packet.
        List<byte[]> chunks = new ArrayList<>();
        
        try {
            String routeUid = cotEvent.getUID();
            
            // Extract contact info
            String callsign = "";
            // Index 0 starts the search at the first child. This callsign is the route's own,
            // copied from its contact detail. The packet-level contact built later always names
            // this device instead.
            CotDetail contactDetail = cotEvent.getDetail().getFirstChildByName(0, "contact");
            if (contactDetail != null && contactDetail.getAttribute("callsign") != null) {
                callsign = contactDetail.getAttribute("callsign");
            }
            
            // Extract route info from link_attr with individual fields
            String planningmethod = "";
            String method = "";
            String routetype = "";
            String direction = "";
            String prefix = "";
            String order = "";
            int color = -1;
            int strokeWeight = 3;
            
            // Each link_attr attribute falls back to an empty string when absent. Colour stays -1
            // and stroke width 3 unless the attribute is present and parses.
            CotDetail linkAttr = cotEvent.getDetail().getFirstChildByName(0, "link_attr");
            if (linkAttr != null) {
                planningmethod = linkAttr.getAttribute("planningmethod") != null ? linkAttr.getAttribute("planningmethod") : "";
                method = linkAttr.getAttribute("method") != null ? linkAttr.getAttribute("method") : "";
                routetype = linkAttr.getAttribute("routetype") != null ? linkAttr.getAttribute("routetype") : "";
                direction = linkAttr.getAttribute("direction") != null ? linkAttr.getAttribute("direction") : "";
                prefix = linkAttr.getAttribute("prefix") != null ? linkAttr.getAttribute("prefix") : "";
                order = linkAttr.getAttribute("order") != null ? linkAttr.getAttribute("order") : "";
                
                if (linkAttr.getAttribute("color") != null) {
                    try {
                        // Colour is read as a signed decimal int, so "-65536" parses. A hex string
                        // such as "0xFFFF0000" throws, is ignored, and leaves -1.
                        color = Integer.parseInt(linkAttr.getAttribute("color"));
                    } catch (NumberFormatException ignored) {}
                }
                
                if (linkAttr.getAttribute("stroke") != null) {
                    try {
                        // Stroke is parsed as a float and truncated toward zero, so "2.7" gives
                        // width 2 and "3" gives 3.
                        strokeWeight = (int) Float.parseFloat(linkAttr.getAttribute("stroke"));
                    } catch (NumberFormatException ignored) {}
                }
            }
            
            // Extract stroke style from CoT detail
            String strokeStyle = "solid"; // default
            CotDetail strokeStyleDetail = cotEvent.getDetail().getFirstChildByName(0, "strokeStyle");
            if (strokeStyleDetail != null && strokeStyleDetail.getAttribute("value") != null) {
                strokeStyle = strokeStyleDetail.getAttribute("value");
            }
            
            // Extract waypoints from link elements
            List<Route.Waypoint> waypoints = new ArrayList<>();
            List<CotDetail> linkDetails = cotEvent.getDetail().getChildrenByName("link");
            
            for (CotDetail link : linkDetails) {
                String relation = link.getAttribute("relation");
                // Only links with relation "c" become waypoints. Any other relation, or a link
                // with no relation attribute, is skipped.
                if (!"c".equals(relation)) continue; // Only process links with relation "c"
                
                Route.Waypoint.Builder waypointBuilder = Route.Waypoint.newBuilder();
                
                // Parse point coordinates
                String pointAttr = link.getAttribute("point");
                // A "c" link with no point attribute, or with fewer than three comma parts, still
                // adds a waypoint whose coordinate fields are all unset. Only a part that fails to
                // parse as a number drops the link, through the continue in the catch.
                if (pointAttr != null) {
                    String[] coords = pointAttr.split(",");
                    if (coords.length >= 3) {
                        try {
                            double lat = Double.parseDouble(coords[0]);
                            double lon = Double.parseDouble(coords[1]);
                            double alt = Double.parseDouble(coords[2]);
                            
                            waypointBuilder.setLatitudeI((int) Math.round(lat * 1e7));
                            waypointBuilder.setLongitudeI((int) Math.round(lon * 1e7));
                            waypointBuilder.setAltitude((int) Math.round(alt));
                        } catch (NumberFormatException e) {
                            Log.e(LOG_TAG, "Failed to parse waypoint coordinates: " + pointAttr);
                            continue;
                        }
                    }
                }
                
                waypoints.add(waypointBuilder.build());
            }
            
            Log.d(LOG_TAG, "🛣️ Route has " + waypoints.size() + " waypoints");
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapView.getMapView().getContext());
            boolean encryptionEnabled = prefs.getBoolean("plugin_dmrcot_aes_encryption_enabled", false);
            
            // Debug: compare original and copied waypoint sizes
            List<Route.Waypoint> optimizedWaypoints = new ArrayList<>();
            new HashMap<>();
            
            // Rebuilds each waypoint from its latitude, longitude and altitude alone. These copies
            // are the list that the rest of the method counts, measures and chunks.
            for (int i = 0; i < waypoints.size(); i++) {
                Route.Waypoint original = waypoints.get(i);
                // Copy with only lat, lon and altitude
                Route.Waypoint optimized = Route.Waypoint.newBuilder()
                    .setLatitudeI(original.getLatitudeI())
                    .setLongitudeI(original.getLongitudeI())
                    .setAltitude(original.getAltitude())
                    .build();
                optimizedWaypoints.add(optimized);
            }
            
            // Everything from here to the budget calculation only writes to the log. None of its
            // values reach the returned chunks.
            if (!waypoints.isEmpty()) {
                Log.d(LOG_TAG, "🗜️ Waypoint optimization:");
                for (int i = 0; i < Math.min(3, waypoints.size()); i++) {
                    int origSize = waypoints.get(i).toByteArray().length;
                    int optSize = optimizedWaypoints.get(i).toByteArray().length;
                    Log.d(LOG_TAG, "  - Waypoint " + (i+1) + ": " + origSize + " → " + optSize + " bytes (saved " + (origSize - optSize) + " bytes, " + ((origSize - optSize) * 100 / origSize) + "%)");
                }
                
                // Calculate total savings
                int totalOriginal = 0, totalOptimized = 0;
                for (int i = 0; i < waypoints.size(); i++) {
                    totalOriginal += waypoints.get(i).toByteArray().length;
                    totalOptimized += optimizedWaypoints.get(i).toByteArray().length;
                }
                int avgOriginal = totalOriginal / waypoints.size();
                int avgOptimized = totalOptimized / waypoints.size();
                Log.d(LOG_TAG, "  - Average: " + avgOriginal + " → " + avgOptimized + " bytes per waypoint (" + ((avgOriginal - avgOptimized) * 100 / avgOriginal) + "% reduction)");
            }
            
            // Calculate max payload size based on DMR limits and encryption
            int baseSmsLimit = 245;  // Leave 5 bytes for header
            int encryptionSize = encryptionEnabled ? 28 : 0;  // encryption overhead
            // Budget for one serialized TakPacket before encryption and prefix. Without encryption
            // it is (245 - 0) * 0.95 = 232.75, truncated to 232 bytes. With encryption it is (245
            // - 28) * 0.95 = 206.15, or 206 bytes. The value depends only on the enabled flag, not
            // on whether a passphrase is set.
            int effectiveMaxSize = (int)((baseSmsLimit - encryptionSize) * 0.95);  // 5% safety margin; header is already accounted for in baseSmsLimit
            
            Log.d(LOG_TAG, "📏 Max payload size: " + effectiveMaxSize + " bytes (encryption: " + (encryptionEnabled ? "ON" : "OFF") + ")");
            
            // Create base Route message
            TakPacket.Builder takBuilder = TakPacket.newBuilder()
                .setContact(Contact.newBuilder()
                    .setCallsign(MapView.getMapView().getDeviceCallsign())
                    .setDeviceCallsign(MapView.getDeviceUid()));
            
            // Build route info (sent with first chunk)
            int routeFlags = CotCodes.routeFlags(planningmethod, method, routetype, direction, prefix, order);
            // The six link_attr strings are packed into one int by CotCodes.routeFlags, and the
            // stroke style string becomes a numeric code. The name getters at the end of this
            // class forward to CotCodes for the reverse lookups.
            int strokeStyleCode = CotCodes.strokeStyleCode(strokeStyle);
            // RouteInfo rides only in chunk 0. Its total count is the number of waypoints actually
            // parsed, so it matches the waypoints spread over the later chunks.
            Route.RouteInfo routeInfo = Route.RouteInfo.newBuilder()
                .setUid(routeUid)
                .setCallsign(callsign)
                .setTimestamp(cotEvent.getTime().getMilliseconds())
                .setStale(cotEvent.getStale().getMilliseconds())
                .setRouteFlags(routeFlags)
                .setColor(color)
                .setStrokeWeight(strokeWeight)
                .setStrokeStyle(strokeStyleCode)
                .setTotalWaypoints(optimizedWaypoints.size()) // Use actual waypoint count
                .build();
                
            // Smart chunking: measure actual protobuf packet sizes
            List<List<Route.Waypoint>> chunkWaypoints = new ArrayList<>();
            // Reserving chunk 0 for metadata means RouteInfo never competes with waypoints for
            // space. A route with no waypoints still yields exactly one chunk.
            chunkWaypoints.add(new ArrayList<>()); // First chunk has no waypoints
            
            if (!optimizedWaypoints.isEmpty()) {
                // Debug: Measure individual waypoint sizes
                Log.d(LOG_TAG, "📏 Measuring individual waypoint sizes:");
                // Diagnostic only: serializes the first five waypoints alone in a test packet and
                // logs their sizes. The real packing is done by the loop further down.
                for (int i = 0; i < Math.min(5, optimizedWaypoints.size()); i++) {
                    // Create a minimal packet to measure waypoint size
                    TakPacket.Builder testBuilder = takBuilder.clone()
                        .setRoute(Route.newBuilder()
                            .setChunkInfo(Route.ChunkInfo.newBuilder()
                                .setRouteUid(routeUid)
                                .setChunkIndex(1)
                                .setTotalChunks(2))
                            .addWaypoints(optimizedWaypoints.get(i)));
                    
                    byte[] testBytes = testBuilder.build().toByteArray();
                    int waypointSize = optimizedWaypoints.get(i).toByteArray().length;
                    Log.d(LOG_TAG, "  - Waypoint " + (i+1) + ": " + waypointSize + " bytes (in packet: " + testBytes.length + " bytes)");
                }
                
                // Measure overhead
                TakPacket.Builder emptyBuilder = takBuilder.clone()
                    .setRoute(Route.newBuilder()
                        .setChunkInfo(Route.ChunkInfo.newBuilder()
                            .setRouteUid(routeUid)
                            .setChunkIndex(1)
                            .setTotalChunks(2)));
                // Size of a packet holding the contact and chunk info but no waypoints. It is
                // logged as overhead and is not used in the packing decision.
                int headerSize = emptyBuilder.build().toByteArray().length;
                Log.d(LOG_TAG, "📏 Base packet overhead: " + headerSize + " bytes");
                Log.d(LOG_TAG, "📏 Available for waypoints: " + (effectiveMaxSize - headerSize) + " bytes");
                
                // Greedy packing. Starting at waypoint i, add waypoints one by one and
                // re-serialize after each. When the packet passes the budget, the last waypoint is
                // removed and opens the next chunk. For example, if the packet fits with waypoints
                // 0 to 6 but not with 7, the chunk keeps 0 to 6 and the next pass starts at 7. The
                // outer loop ends once i reaches the list size.
                int i = 0;
                while (i < optimizedWaypoints.size()) {
                    List<Route.Waypoint> currentChunk = new ArrayList<>();
                    
                    for (int j = i; j < optimizedWaypoints.size(); j++) {
                        currentChunk.add(optimizedWaypoints.get(j));
                        
                        // Test the actual protobuf packet size
                        TakPacket.Builder testBuilder = takBuilder.clone()
                            .setRoute(Route.newBuilder()
                                .setChunkInfo(Route.ChunkInfo.newBuilder()
                                    .setRouteUid(routeUid)
                                    .setChunkIndex(chunkWaypoints.size())
                                    .setTotalChunks(99)) // Placeholder
                                .addAllWaypoints(currentChunk));
                        
                        // The test packet uses chunkWaypoints.size() as its index, which is
                        // exactly the index this chunk will get, and 99 in place of the unknown
                        // total. The final packet can differ from this measurement only when the
                        // real total serializes to a different length. Prefix and encryption are
                        // not counted here because the budget already leaves room for them.
                        byte[] testBytes = testBuilder.build().toByteArray();
                        
                        // A packet that passes the budget by even one byte rejects the waypoint
                        // just added.
                        if (testBytes.length > effectiveMaxSize) {
                            // Remove last waypoint that made it too big
                            currentChunk.remove(currentChunk.size() - 1);
                            // If chunk is empty, we have a single waypoint that's too large
                            if (currentChunk.isEmpty()) {
                                Log.e(LOG_TAG, "❌ Single waypoint too large for chunk! Size: " + testBytes.length);
                                // A waypoint that alone exceeds the budget still gets its own
                                // chunk, and i moves past it. The loop always advances, and the
                                // oversized chunk is sent as it is.
                                currentChunk.add(optimizedWaypoints.get(j)); // Add it anyway
                                i = j + 1;
                            } else {
                                // The rejected waypoint j becomes the first one tried for the next
                                // chunk.
                                i = j;
                            }
                            break;
                        } else if (j == optimizedWaypoints.size() - 1) {
                            // Last waypoint fits
                            i = optimizedWaypoints.size();
                        }
                    }
                    
                    // currentChunk is non-empty on every exit path above, so each pass of the
                    // outer loop adds one chunk.
                    if (!currentChunk.isEmpty()) {
                        chunkWaypoints.add(currentChunk);
                        Log.d(LOG_TAG, "📦 Chunk " + chunkWaypoints.size() + " will contain " + currentChunk.size() + " waypoints");
                    }
                }
            }
            
            // Create chunked messages
            int totalChunks = chunkWaypoints.size();
            
            Log.d(LOG_TAG, "📊 Total chunks needed: " + totalChunks + " (1 metadata + " + (totalChunks-1) + " waypoint chunks)");
            
            // The real total is known only now. Every chunk is rebuilt from scratch with its final
            // index and total, rather than reusing the test builders.
            for (int chunkIdx = 0; chunkIdx < totalChunks; chunkIdx++) {
                Route.Builder routeBuilder = Route.newBuilder()
                    .setChunkInfo(Route.ChunkInfo.newBuilder()
                        .setRouteUid(routeUid)
                        .setChunkIndex(chunkIdx)
                        .setTotalChunks(totalChunks));
                
                // Add route info to first chunk
                if (chunkIdx == 0) {
                    // RouteInfo is not part of any size measurement. Chunk 0's size therefore
                    // depends on the lengths of the route UID and callsign, not on the budget.
                    routeBuilder.setRouteInfo(routeInfo);
                }
                
                // Add waypoints for this chunk
                routeBuilder.addAllWaypoints(chunkWaypoints.get(chunkIdx));
                
                // Create final TAK packet
                TakPacket chunkPacket = takBuilder.clone()
                    .setRoute(routeBuilder)
                    .build();
                    
                byte[] protoBytes = chunkPacket.toByteArray();
                
                Log.d(LOG_TAG, "🛣️ Chunk " + (chunkIdx + 1) + "/" + totalChunks + 
                          " with " + chunkWaypoints.get(chunkIdx).size() + " waypoints" +
                          ", protobuf size: " + protoBytes.length + " bytes");
                
                // Apply encryption to protobuf bytes if enabled (BEFORE adding chunk header)
                if (encryptionEnabled) {
                    // The passphrase is re-read for each chunk. With the flag on but a blank
                    // passphrase, chunks go out unencrypted.
                    String passphrase = prefs.getString("plugin_dmrcot_aes_encryption_passphrase", "");
                    if (!passphrase.trim().isEmpty()) {
                        try {
                            protoBytes = AesDecryptor.encrypt(protoBytes, passphrase);
                            Log.d(LOG_TAG, "🔐 Encrypted chunk " + (chunkIdx + 1) + "/" + totalChunks + 
                                  ", size: " + protoBytes.length + " bytes");
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "❌ Route chunk encryption failed", e);
                            // All or nothing: a failure on any chunk clears the chunks already
                            // built, so a receiver never gets part of an encrypted route.
                            chunks.clear();
                            return chunks;
                        }
                    }
                }
                
                // Add chunk header (protocol version + frame header) AFTER encryption
                int finalChunkSize = protoBytes.length + 5; // 5 bytes for header
                // Final size is the body plus 5. An unencrypted chunk at the 232-byte budget
                // becomes 237 bytes. An encrypted one at 206 becomes 239, if encryption adds the
                // 28 bytes the budget assumes.
                byte[] chunkData = new byte[finalChunkSize];
                ByteBuffer chunkBuffer = ByteBuffer.wrap(chunkData);
                chunkBuffer.put((byte)2); // Protocol version
                chunkBuffer.put(new byte[]{(byte)-1, (byte)-1, (byte)-1, (byte)0}); // Frame header
                chunkBuffer.put(protoBytes);
                
                chunks.add(chunkData);
                Log.d(LOG_TAG, "✅ Created chunk " + (chunkIdx + 1) + "/" + totalChunks + 
                          ", final size: " + finalChunkSize + " bytes");
            }
            
            // Log chunking efficiency statistics
            int oldMethodChunks = optimizedWaypoints.size() + 1; // old method: 1 chunk per waypoint + 1 for info
            // Compares against one chunk per waypoint plus one for metadata. For 10 waypoints
            // packed into 3 chunks: old count 11, (1 - 3/11) * 100 = 72.7, logged as "73%".
            double efficiencyImprovement = (1.0 - (double)totalChunks / oldMethodChunks) * 100.0;
            int waypointChunks = totalChunks - 1; // subtract the metadata chunk
            // The metadata chunk is excluded from the average. With no waypoints there are no data
            // chunks and the average is logged as 0.
            double avgWaypointsPerChunk = waypointChunks > 0 ? (double)optimizedWaypoints.size() / waypointChunks : 0;
            
            Log.d(LOG_TAG, "🎯 Route chunking summary:");
            Log.d(LOG_TAG, "  - Total waypoints: " + optimizedWaypoints.size());
            Log.d(LOG_TAG, "  - Total chunks: " + totalChunks + " (1 metadata + " + waypointChunks + " data)");
            Log.d(LOG_TAG, "  - Average waypoints per data chunk: " + String.format("%.1f", avgWaypointsPerChunk));
            Log.d(LOG_TAG, "  - Encryption: " + (encryptionEnabled ? "ON" : "OFF"));
            Log.d(LOG_TAG, "  - DMR limit: " + 250 + " bytes");
            Log.d(LOG_TAG, "  - SMS header: -5 bytes");
            if (encryptionEnabled) {
                Log.d(LOG_TAG, "  - Encryption overhead: -28 bytes");
            }
            Log.d(LOG_TAG, "  - Safety margin: 5%");
            Log.d(LOG_TAG, "  - Max payload size: " + effectiveMaxSize + " bytes");
            Log.d(LOG_TAG, "  - Old method would use: " + oldMethodChunks + " chunks");
            Log.d(LOG_TAG, "  - New method uses: " + totalChunks + " chunks");
            Log.d(LOG_TAG, "  - Efficiency improvement: " + String.format("%.0f%%", efficiencyImprovement));
            Log.d(LOG_TAG, "📊 Chunk breakdown:");
            for (int i = 0; i < chunkWaypoints.size(); i++) {
                int waypointCount = chunkWaypoints.get(i).size();
                if (i == 0) {
                    Log.d(LOG_TAG, "  - Chunk 1: Metadata only (0 waypoints)");
                } else {
                    Log.d(LOG_TAG, "  - Chunk " + (i + 1) + ": " + waypointCount + " waypoint" + (waypointCount != 1 ? "s" : ""));
                }
            }
            
        } catch (Exception e) {
            // An exception after some chunks were added returns those chunks as they are. Only an
            // encryption failure clears the list.
            Log.e(LOG_TAG, "❌ Failed to create route chunks", e);
        }
        
        return chunks;
    }

    /**
     * Create chunked Shape protobuf messages from drawing shape CoT events
     * Handles: rectangles, polygons, lines, circles
     * @param cotEvent The shape CoT event to convert
     * @return List of chunked protobuf bytes ready for DMR transmission
     */
    public static List<byte[]> createShapeChunks(CotEvent cotEvent) {
        // Converts a drawing event into Shape chunks. Styling is read from detail children and the
        // points from rectangle links, polygon vertices, or the route/line sources. If the whole
        // shape, prefix and assumed encryption overhead included, fits in 250 bytes, it goes out
        // as one chunk. Otherwise chunk 0 carries only ShapeInfo and the points are packed
        // greedily, as in createRouteChunks. Each chunk is encrypted when enabled and prefixed
        // with the five-byte header.
        List<byte[]> chunks = new ArrayList<>();
        
        try {
            String shapeUid = cotEvent.getUID();
            
            // Extract contact info
            String callsign = "";
            CotDetail contactDetail = cotEvent.getDetail().getFirstChildByName(0, "contact");
            if (contactDetail != null && contactDetail.getAttribute("callsign") != null) {
                callsign = contactDetail.getAttribute("callsign");
            }
            
            // Determine shape type from CoT type
            String cotType = cotEvent.getType();
            // A type that mapCotTypeToShape does not know gives null. The shape type is then left
            // unset, and the points come from extractRoutePoints.
            String shapeType = mapCotTypeToShape(cotType);
            
            // Extract shape properties with validation
            int color = -1;
            // Stays 0 unless the argb attribute starts with "0x" and parses. It also serves as the
            // stroke colour fallback.
            int colorArgb = 0;
            CotDetail colorDetail = cotEvent.getDetail().getFirstChildByName(0, "color");
            if (colorDetail != null) {
                if (colorDetail.getAttribute("value") != null) {
                    try {
                        color = Integer.parseInt(colorDetail.getAttribute("value"));
                    } catch (Exception ignored) {}
                }
                String argb = colorDetail.getAttribute("argb");
                if (argb != null && argb.startsWith("0x")) {
                    try {
                        // Parsed as a long and then narrowed to int, so the top bit becomes the
                        // sign. "0xFF00FF00" is 4278255360, which minus 2^32 gives -16711936.
                        colorArgb = (int) Long.parseLong(argb.replace("0x", ""), 16);
                    } catch (Exception ignored) {}
                }
            }
            
            // Extract strokeColor with validation (falls back to the color argb)
            int strokeColorArgb = colorArgb;
            // strokeColor and fillColor values are read as signed decimal ints, unlike argb above.
            // When strokeColor is missing or unparsable, the stroke colour keeps the argb colour,
            // or 0.
            CotDetail strokeColorDetail = cotEvent.getDetail().getFirstChildByName(0, "strokeColor");
            if (strokeColorDetail != null && strokeColorDetail.getAttribute("value") != null) {
                try {
                    strokeColorArgb = Integer.parseInt(strokeColorDetail.getAttribute("value"));
                } catch (Exception ignored) {}
            }
            
            // Extract fillColor with validation
            int fillColorArgb = 0;
            CotDetail fillColorDetail = cotEvent.getDetail().getFirstChildByName(0, "fillColor");
            if (fillColorDetail != null && fillColorDetail.getAttribute("value") != null) {
                try {
                    fillColorArgb = Integer.parseInt(fillColorDetail.getAttribute("value"));
                } catch (Exception ignored) {}
            }
            
            // Extract strokeWeight with validation
            int strokeWeight = 3;
            CotDetail strokeDetail = cotEvent.getDetail().getFirstChildByName(0, "stroke");
            if (strokeDetail != null && strokeDetail.getAttribute("weight") != null) {
                try {
                    // Stroke weight is parsed as a float and truncated, so "4.9" becomes 4.
                    strokeWeight = (int) Float.parseFloat(strokeDetail.getAttribute("weight"));
                } catch (Exception ignored) {}
            }
            
            // Extract strokeStyle with validation
            String strokeStyle = "solid";
            CotDetail strokeStyleDetail = cotEvent.getDetail().getFirstChildByName(0, "strokeStyle");
            if (strokeStyleDetail != null && strokeStyleDetail.getAttribute("value") != null) {
                strokeStyle = strokeStyleDetail.getAttribute("value");
            }
            
            // Extract labels_on with validation
            boolean labelsOn = false;
            CotDetail labelsDetail = cotEvent.getDetail().getFirstChildByName(0, "labels_on");
            if (labelsDetail != null && labelsDetail.getAttribute("value") != null) {
                // Only "true", in any case, turns labels on; "1" leaves them off. The tog check
                // below accepts both forms.
                labelsOn = "true".equalsIgnoreCase(labelsDetail.getAttribute("value"));
            }
            
            // Extract tog with validation
            boolean togEnabled = false;
            CotDetail togDetail = cotEvent.getDetail().getFirstChildByName(0, "tog");
            if (togDetail != null && togDetail.getAttribute("enabled") != null) {
                togEnabled = "1".equals(togDetail.getAttribute("enabled")) || 
                            "true".equalsIgnoreCase(togDetail.getAttribute("enabled"));
            }
            
            // Extract points based on shape type
            List<Point> points = new ArrayList<>();
            
            // Rectangles read every link point, polygons read only the polygon vertices, and every
            // other type, null included, goes through extractRoutePoints.
            if ("rectangle".equals(shapeType)) {
                points = extractRectanglePoints(cotEvent.getDetail());
            } else if ("polygon".equals(shapeType)) {
                points = extractPolygonPoints(cotEvent.getDetail());
            } else {
                points = extractRoutePoints(cotEvent.getDetail(), cotType);
            }
            
            // Check payload size constraints
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapView.getMapView().getContext());
            boolean encryptionEnabled = prefs.getBoolean("plugin_dmrcot_aes_encryption_enabled", false);
            int baseSmsLimit = 245;
            int encryptionSize = encryptionEnabled ? 28 : 0;
            // The five prefix bytes are added only in the single-packet test below. The split
            // budget already allows for them inside the 245.
            int headerSize = 5;
            // Same budget as routes: 232 bytes unencrypted, 206 bytes when the encryption flag is
            // on.
            int effectiveMaxSize = (int)((baseSmsLimit - encryptionSize) * 0.95);
            
            // Create base Shape message
            Contact contact = Contact.newBuilder()
                .setCallsign(MapView.getMapView().getDeviceCallsign())
                .setDeviceCallsign(MapView.getDeviceUid())
                .build();
            
            // The packet-level contact is always this device. The shape's own callsign goes in
            // ShapeInfo.
            TakPacket.Builder takBuilder = TakPacket.newBuilder().setContact(contact);
            
            // Build shape info (sent with first chunk)
            Shape.ShapeInfo.Builder shapeInfoBuilder = Shape.ShapeInfo.newBuilder()
                .setUid(shapeUid)
                .setTimestamp(cotEvent.getTime().getMilliseconds())
                .setStale(cotEvent.getStale().getMilliseconds())
                .setCotType(cotType);
            
            // Only set optional string fields if they have actual content
            if (callsign != null && !callsign.isEmpty()) {
                // Fields equal to the defaults used here (empty callsign, colour -1, stroke 3,
                // zero colours, solid style, false flags) are left unset, so they add no bytes.
                // The stroke style travels as its string here, whereas routes send a numeric code.
                shapeInfoBuilder.setCallsign(callsign);
            }
            if (shapeType != null && !shapeType.isEmpty()) {
                shapeInfoBuilder.setShapeType(shapeType);
            }
            
            // Only set numeric values if they're not default/zero
            if (color != -1) {
                shapeInfoBuilder.setColor(color);
            }
            if (strokeWeight != 3) {
                shapeInfoBuilder.setStrokeWeight(strokeWeight);
            }
            if (strokeColorArgb != 0) {
                shapeInfoBuilder.setStrokeColorArgb(strokeColorArgb);
            }
            if (fillColorArgb != 0) {
                shapeInfoBuilder.setFillColorArgb(fillColorArgb);
            }
            
            // Only set strings if they have non-default values
            if (!"solid".equals(strokeStyle)) {
                shapeInfoBuilder.setStrokeStyle(strokeStyle);
            }
            
            // Only set booleans if they're true (false is default)
            if (labelsOn) {
                shapeInfoBuilder.setLabelsOn(true);
            }
            if (togEnabled) {
                shapeInfoBuilder.setTogEnabled(true);
            }
            
            Shape.ShapeInfo shapeInfo = shapeInfoBuilder.build();
            
            // Smart chunking: check if we can fit everything in one packet
            Shape.Builder singleShape = Shape.newBuilder()
                .setChunkInfo(Shape.ChunkInfo.newBuilder()
                    .setShapeUid(shapeUid)
                    .setChunkIndex(0)
                    .setTotalChunks(1))
                .setShapeInfo(shapeInfo)
                .addAllPoints(points);
            
            // First tries the whole shape, info and all points, as chunk 0 of 1.
            TakPacket singlePacket = takBuilder.clone().setShape(singleShape).build();
            // The one-packet test counts the prefix and, when the flag is on, 28 bytes of
            // encryption. It then checks against the full 250 bytes with no 5% margin. For
            // example, an unencrypted 240-byte protobuf gives 245 and is sent whole, even though
            // split chunks are held to 232.
            int singlePacketSize = singlePacket.toByteArray().length + headerSize;
            if (encryptionEnabled) singlePacketSize += 28;
            
            List<List<Point>> chunkPoints = new ArrayList<>();
            
            // The single chunk is rebuilt in the loop below with index 0, total 1, the info and
            // all points, so it matches the packet just measured.
            if (singlePacketSize <= 250) {
                // Can fit in one packet
                chunkPoints.add(points);
            } else {
                // Need multiple chunks - apply smart chunking like Route
                chunkPoints.add(new ArrayList<>()); // Metadata chunk
                
                // Split form: chunk 0 is metadata only, then points are packed greedily,
                // re-serializing after each addition. A point that does not fit starts the next
                // chunk.
                if (!points.isEmpty()) {
                    int i = 0;
                    while (i < points.size()) {
                        List<Point> currentChunk = new ArrayList<>();
                        
                        for (int j = i; j < points.size(); j++) {
                            currentChunk.add(points.get(j));
                            
                            // Test the actual protobuf packet size
                            TakPacket.Builder testBuilder = takBuilder.clone()
                                .setShape(Shape.newBuilder()
                                    .setChunkInfo(Shape.ChunkInfo.newBuilder()
                                        .setShapeUid(shapeUid)
                                        .setChunkIndex(chunkPoints.size())
                                        .setTotalChunks(99)) // Placeholder
                                    .addAllPoints(currentChunk));
                            
                            // As for routes, chunkPoints.size() is the index this chunk will
                            // receive, and 99 stands in for the total that is not yet known.
                            byte[] testBytes = testBuilder.build().toByteArray();
                            
                            if (testBytes.length > effectiveMaxSize) {
                                // Remove last point that made it too big
                                currentChunk.remove(currentChunk.size() - 1);
                                // A lone point over the budget still forms its own chunk, so the
                                // loop always advances.
                                if (currentChunk.isEmpty()) {
                                    // Single point too large, add it anyway
                                    currentChunk.add(points.get(j));
                                    i = j + 1;
                                } else {
                                    i = j;
                                }
                                break;
                            } else if (j == points.size() - 1) {
                                // Last point fits
                                i = points.size();
                            }
                        }
                        
                        if (!currentChunk.isEmpty()) {
                            chunkPoints.add(currentChunk);
                        }
                    }
                }
            }
            
            // Create chunked messages
            int totalChunks = chunkPoints.size();
            
            // Chunks are rebuilt with the real total. Only chunk 0 gets ShapeInfo, which is not
            // counted in the split-size measurements.
            for (int chunkIdx = 0; chunkIdx < totalChunks; chunkIdx++) {
                Shape.Builder shapeBuilder = Shape.newBuilder()
                    .setChunkInfo(Shape.ChunkInfo.newBuilder()
                        .setShapeUid(shapeUid)
                        .setChunkIndex(chunkIdx)
                        .setTotalChunks(totalChunks));
                
                // Add shape info to first chunk
                if (chunkIdx == 0) {
                    shapeBuilder.setShapeInfo(shapeInfo);
                }
                
                // Add points for this chunk
                shapeBuilder.addAllPoints(chunkPoints.get(chunkIdx));
                
                // Create final TAK packet
                TakPacket chunkPacket = takBuilder.clone().setShape(shapeBuilder).build();
                
                byte[] protoBytes = chunkPacket.toByteArray();
                
                // Apply encryption if enabled
                if (encryptionEnabled) {
                    String passphrase = prefs.getString("plugin_dmrcot_aes_encryption_passphrase", "");
                    if (!passphrase.trim().isEmpty()) {
                        try {
                            // As with routes, the flag alone does not encrypt. A blank passphrase
                            // sends the chunk in plain form.
                            protoBytes = AesDecryptor.encrypt(protoBytes, passphrase);
                        } catch (Exception e) {
                            // Encryption failed, send nothing
                            Log.e(LOG_TAG, "❌ Shape chunk encryption failed", e);
                            // Any single failure discards every chunk built so far.
                            chunks.clear();
                            return chunks;
                        }
                    }
                }
                
                // Add chunk header and add to list
                byte[] chunkData = new byte[protoBytes.length + 5];
                ByteBuffer chunkBuffer = ByteBuffer.wrap(chunkData);
                chunkBuffer.put((byte)2); // Protocol version
                chunkBuffer.put(new byte[]{(byte)-1, (byte)-1, (byte)-1, (byte)0}); // Frame header
                chunkBuffer.put(protoBytes);
                
                chunks.add(chunkData);
            }
            
        } catch (Exception e) {
            // An exception other than an encryption failure returns whatever chunks were already
            // added.
            Log.e(LOG_TAG, "❌ Failed to create shape chunks", e);
        }
        
        return chunks;
    }

    /**
     * Create chunked Video protobuf messages from CoT events
     * @param cotEvent The video CoT event to convert
     * @return List of chunked protobuf bytes ready for DMR transmission
     */
    public static List<byte[]> createVideoChunks(CotEvent cotEvent) {
        // Builds Video messages from the __video/ConnectionEntry element. The address is split
        // into parts of up to 140 characters, with one chunk per part, or one chunk when the
        // address is empty. Each chunk carries the complete VideoInfo and the complete part list
        // and differs only in its chunk index. That is why toTakPacketBytes can send just the
        // first one. Each chunk is encrypted when enabled and prefixed like the other encoders.
        List<byte[]> chunks = new ArrayList<>();
        
        try {
            String videoUid = cotEvent.getUID();
            
            // Extract contact info
            String callsign = "";
            // getChild is used here rather than getFirstChildByName, so the contact lookup goes
            // through a different CotDetail method than in the route and shape encoders.
            CotDetail contactDetail = cotEvent.getDetail().getChild("contact");
            if (contactDetail != null) {
                // The callsign may be null when the attribute is missing. Protobuf string setters
                // reject null, and the outer catch then returns an empty list.
                callsign = contactDetail.getAttribute("callsign");
            }
            
            // Extract video connection details
            CotDetail videoDetail = cotEvent.getDetail().getChild("__video");
            CotDetail connectionEntry = videoDetail != null ? videoDetail.getChild("ConnectionEntry") : null;
            // Without both __video and its ConnectionEntry child, the result is an empty list and
            // no packet is built.
            if (connectionEntry == null) return chunks;
            
            String address = nullToEmpty(connectionEntry.getAttribute("address"));
            String protocol = nullToEmpty(connectionEntry.getAttribute("protocol"));
            String path = nullToEmpty(connectionEntry.getAttribute("path"));
            // Missing or non-numeric values fall back through parseIntOrDefault: port 0, roverPort
            // -1, bufferTime -1, networkTimeout 12000.
            int port = parseIntOrDefault(connectionEntry.getAttribute("port"), 0);
            int roverPort = parseIntOrDefault(connectionEntry.getAttribute("roverPort"), -1);
            int bufferTime = parseIntOrDefault(connectionEntry.getAttribute("bufferTime"), -1);
            int networkTimeout = parseIntOrDefault(connectionEntry.getAttribute("networkTimeout"), 12000);
            // rtspReliable accepts "1" or any-case "true" through parseBoolean, while
            // ignoreEmbeddedKLV accepts only any-case "true".
            boolean rtspReliable = parseBoolean(connectionEntry.getAttribute("rtspReliable"));
            boolean ignoreEmbeddedKlv = "true".equalsIgnoreCase(connectionEntry.getAttribute("ignoreEmbeddedKLV"));
            String alias = nullToEmpty(connectionEntry.getAttribute("alias"));
            
            // Encryption settings
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapView.getMapView().getContext());
            boolean encryptionEnabled = prefs.getBoolean("plugin_dmrcot_aes_encryption_enabled", false);
            
            // Create base TAK packet
            TakPacket.Builder takBuilder = TakPacket.newBuilder()
                .setContact(Contact.newBuilder()
                    .setCallsign(MapView.getMapView().getDeviceCallsign())
                    .setDeviceCallsign(MapView.getDeviceUid()));
            
            // Split the address into parts of at most 140 chars
            List<String> addressParts = new ArrayList<>();
            if (address != null) {
                // Each part holds at most 140 characters, so a 300-character address yields parts
                // of 140, 140 and 20, hence three chunks. Every chunk repeats the full VideoInfo
                // and carries all the parts, in order.
                int safeChunkSize = 140;
                // An empty address makes no parts. A 140-character address makes exactly one part,
                // since the loop stops once i reaches the length.
                for (int i = 0; i < address.length(); i += safeChunkSize) {
                    int end = Math.min(address.length(), i + safeChunkSize);
                    addressParts.add(address.substring(i, end));
                }
            }
            
            // One chunk for an empty address, otherwise one per address part.
            int totalChunks = Math.max(1, addressParts.isEmpty() ? 1 : addressParts.size());
            // VideoInfo is rebuilt for each chunk with identical content, so any one chunk alone
            // holds all the connection details.
            for (int chunkIdx = 0; chunkIdx < totalChunks; chunkIdx++) {
                // Build video info for this chunk
                Video.VideoInfo.Builder videoInfoBuilder = Video.VideoInfo.newBuilder()
                    .setUid(videoUid)
                    .setCallsign(callsign)
                    .setTimestamp(cotEvent.getTime().getMilliseconds())
                    .setStale(cotEvent.getStale().getMilliseconds())
                    .setProtocol(protocol)
                    .setPath(path)
                    .setPort(port)
                    .setRoverPort(roverPort)
                    .setBufferTime(bufferTime)
                    .setNetworkTimeout(networkTimeout)
                    .setRtspReliable(rtspReliable)
                    .setIgnoreEmbeddedKlv(ignoreEmbeddedKlv)
                    .setAlias(alias);
                
                // Add address or address parts
                if (addressParts.isEmpty()) {
                    // Empty address, send as-is
                    videoInfoBuilder.setAddress(address != null ? address : "");
                } else {
                    // Every part: the receiver reads each chunk alone
                    videoInfoBuilder.addAllAddressParts(addressParts);
                }
                
                Video.Builder videoMessage = Video.newBuilder()
                    .setChunkInfo(Video.ChunkInfo.newBuilder()
                        .setVideoUid(videoUid)
                        .setChunkIndex(chunkIdx)
                        .setTotalChunks(totalChunks))
                    .setVideoInfo(videoInfoBuilder);
                
                // The contact is this device, and the VideoInfo carries the event's callsign.
                TakPacket packet = takBuilder.clone().setVideo(videoMessage).build();
                byte[] payload = packet.toByteArray();
                
                // Apply encryption if needed
                if (encryptionEnabled) {
                    // The passphrase is re-read for each chunk. A blank value leaves the chunk
                    // unencrypted even with the flag on.
                    String passphrase = prefs.getString("plugin_dmrcot_aes_encryption_passphrase", "");
                    if (!passphrase.trim().isEmpty()) {
                        try {
                            payload = AesDecryptor.encrypt(payload, passphrase);
                        } catch (Exception e) {
                            // Encryption failed, send nothing
                            Log.e(LOG_TAG, "❌ Video chunk encryption failed", e);
                            // Encryption failure on any chunk empties the list, so callers see
                            // nothing rather than a mix of encrypted and plain chunks.
                            chunks.clear();
                            return chunks;
                        }
                    }
                }
                
                // Final payload with header
                byte[] finalPayload = new byte[payload.length + 5];
                // Same five prefix bytes as the route and shape chunks, written after encryption.
                ByteBuffer buffer = ByteBuffer.wrap(finalPayload);
                buffer.put((byte)2); // Protocol version
                buffer.put(new byte[]{(byte)-1, (byte)-1, (byte)-1, (byte)0}); // Frame header
                buffer.put(payload);
                
                chunks.add(finalPayload);
            }
            
        } catch (Exception e) {
            // Failures outside encryption return the chunks built before the exception.
            Log.e(LOG_TAG, "❌ Failed to create video chunks", e);
        }
        
        return chunks;
    }

    /**
     * Decompress CoT text from base64(gzip(text)) format
     * @param compressedData Base64-encoded GZIP compressed data
     * @return Original CoT XML text
     */
    public static String decompressText(byte[] compressedData) {
        // Reverses compressText: decodes URL-safe, unpadded Base64 to GZIP bytes and inflates them
        // to UTF-8 text. Any decoding or inflation error returns the input bytes read as UTF-8.
        // Plain CoT XML passed in by mistake therefore comes back unchanged, as its angle brackets
        // make Base64 decoding fail.
        try {
            // Base64 decode to get GZIP bytes
            String base64String = new String(compressedData, StandardCharsets.UTF_8);
            // These flags must match the ones compressText encodes with; URL_SAFE expects '-' and
            // '_' in place of '+' and '/'.
            byte[] gzipBytes = android.util.Base64.decode(base64String, 
                android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
            Log.d(LOG_TAG, "📋 Base64 decoding: " + compressedData.length + " → " + gzipBytes.length + " bytes");
            
            java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(gzipBytes);
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            
            // Use auto-closeable try-with-resources to ensure GZIPInputStream is closed
            try (java.util.zip.GZIPInputStream gzis = new java.util.zip.GZIPInputStream(bais)) {
                // Inflates through a 1 KB buffer until read returns -1. A 2500-byte text is read
                // as 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = gzis.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
            }
            
            byte[] decompressedBytes = baos.toByteArray();
            Log.d(LOG_TAG, "🗜️ GZIP decompression: " + gzipBytes.length + " → " + decompressedBytes.length + " bytes");
            
            String result = new String(decompressedBytes, StandardCharsets.UTF_8);
            Log.d(LOG_TAG, "✅ CoT decompression successful: " + decompressedBytes.length + " → " + result.length() + " chars");
            return result;
        } catch (Exception e) {
            // The fallback cannot be told apart from a successful result, so a corrupted payload
            // comes back as its raw Base64 text.
            Log.e(LOG_TAG, "❌ CoT decompression failed", e);
            // Fallback to treating as uncompressed UTF-8
            return new String(compressedData, StandardCharsets.UTF_8);
        }
    }

    /**
     * Map CoT type to shape type
     */
    private static String mapCotTypeToShape(String cotType) {
        // Checks run in order, and the exact "u-d-..." types must come before the "u-d" prefix
        // catch-all. "u-d-f" gives polygon, while any other "u-d" type not listed gives line.
        // "u-rb-a" does not start with "u-d", so it reaches the range_bearing check. Null or any
        // other type gives null.
        if (cotType == null) return null;
        
        if (cotType.equals("b-m-r")) return "route";
        if (cotType.equals("u-d-f")) return "polygon";           // Free Form polygon
        if (cotType.equals("u-d-r")) return "rectangle";
        if (cotType.equals("u-d-c-c")) return "circle";
        if (cotType.startsWith("u-d")) return "line";            // Any other drawing type
        if (cotType.equals("u-rb-a")) return "range_bearing";
        
        return null;
    }
    
    /**
     * Parse boolean value from string ("1", "true", "True")
     */
    private static boolean parseBoolean(String value) {
        // Null gives false, "TRUE" gives true, and any other text, such as "yes", gives false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
    
    /**
     * Extract HAIL data from CotDetail __hail element
     */
    public static String extractHailData(CotDetail cotDetail) {
        // Returns the trimmed inner text of a __hail child, but only when it has a version
        // attribute and non-blank text. A null detail, a missing child, a missing version or blank
        // text all give null. The version is only logged.
        if (cotDetail == null) {
            return null;
        }
        
        // Check for HAIL data in __hail element
        CotDetail hailDetail = cotDetail.getChild("__hail");
        if (hailDetail != null) {
            String version = hailDetail.getAttribute("version");
            String encryptedData = hailDetail.getInnerText();
            
            if (version != null && encryptedData != null && !encryptedData.trim().isEmpty()) {
                Log.d(LOG_TAG, "🏥 HAIL data detected - Version: " + version + ", Data length: " + encryptedData.length());
                return encryptedData.trim();
            }
        }
        
        return null;
    }
    
    /**
     * Extract polygon points from the vertices attribute of the <polygon> element
     */
    private static List<Point> extractPolygonPoints(CotDetail cotDetail) {
        // Reads the vertices attribute of a polygon child through parsePolylinePoints. A missing
        // element or empty attribute gives an empty list. The caught exception covers, for
        // example, a null detail.
        List<Point> points = new ArrayList<>();
        
        try {
            CotDetail polygonDetail = cotDetail.getChild("polygon");
            if (polygonDetail != null) {
                String vertices = polygonDetail.getAttribute("vertices");
                if (vertices != null && !vertices.isEmpty()) {
                    points.addAll(parsePolylinePoints(vertices));
                    Log.d(LOG_TAG, "🔺 Extracted polygon from <polygon> vertices: " + points.size() + " points");
                    return points;
                }
                
            }
            
                    
        } catch (Exception e) {
            Log.e(LOG_TAG, "❌ Failed to extract polygon points", e);
        }
        
        return points;
    }
    
    /**
     * Extract rectangle points from <link> child elements
     */
    private static List<Point> extractRectanglePoints(CotDetail cotDetail) {
        // Takes a point from every link child, whatever its relation, unlike the route parsing,
        // which keeps only relation "c". Altitude is optional here and defaults to 0.
        List<Point> points = new ArrayList<>();
        
        try {
            Log.d(LOG_TAG, "🔍 extractRectanglePoints called with cotDetail: " + (cotDetail != null ? "NOT NULL" : "NULL"));
            
            // A null detail passes the log line above but throws here. The outer catch then
            // returns an empty list.
            List<CotDetail> linkDetails = cotDetail.getChildrenByName("link");
            Log.d(LOG_TAG, "🔍 Found " + linkDetails.size() + " <link> elements for rectangle");
            
            for (CotDetail linkDetail : linkDetails) {
                String pointAttr = linkDetail.getAttribute("point");
                Log.d(LOG_TAG, "🔍 link point attribute: " + (pointAttr != null ? "\"" + pointAttr + "\"" : "NULL"));
                if (pointAttr != null && !pointAttr.isEmpty()) {
                    String[] coords = pointAttr.split(",");
                    if (coords.length >= 2) {
                        // The try is per link, so one unparsable point skips only that link and
                        // the remaining corners are still read.
                        try {
                            double lat = Double.parseDouble(coords[0]);
                            double lon = Double.parseDouble(coords[1]);
                            double alt = 0.0;
                            if (coords.length > 2) {
                                alt = Double.parseDouble(coords[2]);
                            }
                            
                            Point.Builder pointBuilder = Point.newBuilder();
                            pointBuilder.setLatitudeI((int) Math.round(lat * 1e7));
                            pointBuilder.setLongitudeI((int) Math.round(lon * 1e7));
                            pointBuilder.setAltitude((int) Math.round(alt));
                            points.add(pointBuilder.build());
                            
                            Log.d(LOG_TAG, "✅ Extracted rectangle point: " + lat + "," + lon + "," + alt);
                        } catch (NumberFormatException e) {
                            Log.e(LOG_TAG, "❌ Failed to parse rectangle point: " + pointAttr, e);
                        }
                    }
                }
            }
            
            Log.d(LOG_TAG, "🔷 Extracted rectangle from " + linkDetails.size() + " <link> elements: " + points.size() + " points");
                    
        } catch (Exception e) {
            Log.e(LOG_TAG, "❌ Failed to extract rectangle points", e);
        }
        
        return points;
    }
    
    /**
     * Extract route/line points from link elements, shape polyline and polygon vertices
     */
    private static List<Point> extractRoutePoints(CotDetail cotDetail, String cotType) {
        // Appends points from three sources in this order. First come references for each link
        // with relation "c" and a uid. Then the shape polyline, then the polygon vertices. A
        // detail that holds several of these returns all of them together, and the logged counts
        // are running totals.
        List<Point> points = new ArrayList<>();
        
        try {
                        
            // Look for <link> elements (for routes)
            List<CotDetail> linkDetails = cotDetail.getChildrenByName("link");
            if (linkDetails != null && !linkDetails.isEmpty()) {
                Log.d(LOG_TAG, "🔗 Found " + linkDetails.size() + " link elements for route");
                
                // Use waypoint names/references instead of coordinates
                for (CotDetail linkDetail : linkDetails) {
                    String relation = linkDetail.getAttribute("relation");
                    String uid = linkDetail.getAttribute("uid");
                    linkDetail.getAttribute("type");
                    
                    // Create points from waypoint references for route reconstruction
                    if ("c".equals(relation) && uid != null) {
                        // Reference points carry the link's uid as name and the type "waypoint"
                        // but no latitude or longitude fields.
                        Point.Builder pointBuilder = Point.newBuilder();
                        
                        // Use UID as waypoint identifier instead of coordinates
                        pointBuilder.setName(uid);
                        pointBuilder.setType("waypoint");
                        
                        points.add(pointBuilder.build());
                        Log.d(LOG_TAG, "📍 Added route waypoint reference: " + uid);
                    }
                }
            }
            
            // Check for polyline element
            CotDetail shapeDetail = cotDetail.getChild("shape");
            // Polyline points are added after any link references already collected.
            if (shapeDetail != null) {
                String polyline = shapeDetail.getAttribute("polyline");
                if (polyline != null && !polyline.isEmpty()) {
                    points.addAll(parsePolylinePoints(polyline));
                    Log.d(LOG_TAG, "📐 Parsed polyline with " + points.size() + " points");
                }
            }
            
            // Check for polygon element
            CotDetail polygonDetail = cotDetail.getChild("polygon");
            // Polygon vertices are appended too, so a detail with both a polyline and a polygon
            // returns both sets.
            if (polygonDetail != null) {
                String vertices = polygonDetail.getAttribute("vertices");
                if (vertices != null && !vertices.isEmpty()) {
                    points.addAll(parsePolylinePoints(vertices));
                    Log.d(LOG_TAG, "🔷 Parsed polygon with " + points.size() + " vertices");
                }
            }
            
        } catch (Exception e) {
            Log.e(LOG_TAG, "❌ Failed to extract route points", e);
        }
        
        return points;
    }
    
    /**
     * Handle routes and shapes (drawing mode): sets the shape type and points
     */
    private static void addRouteAndShapeData(MinimalCot.Builder builder, CotDetail cotDetail, String cotType) {
        // Sets the MinimalCot shape type and route points for an event. It is called for every
        // event that reaches the MinimalCot branch, not only drawings. The route branch and the
        // fallback both use extractRoutePoints, so only rectangles and polygons read their points
        // differently. Errors are logged, and the builder keeps whatever was set before the
        // failure.
        try {
            Log.d(LOG_TAG, "🔍 handleRouteAndShapeData called for type: " + cotType);
            Log.d(LOG_TAG, "🔍 CotDetail structure: " + (cotDetail != null ? cotDetail.toString() : "NULL"));
            
            // Determine shape type from CoT type
            String shapeType = mapCotTypeToShape(cotType);
            // An unknown type leaves the shape type unset, but points are still gathered through
            // the fallback.
            if (shapeType != null) {
                builder.setShapeType(shapeType);
                Log.d(LOG_TAG, "🔷 Shape type detected: " + shapeType + " for CoT type: " + cotType);
            } else {
                Log.d(LOG_TAG, "⚠️ No shape type determined for CoT type: " + cotType);
            }
            
            // Extract points based on shape type
            List<Point> points = new ArrayList<>();
            
            if ("rectangle".equals(shapeType)) {
                points = extractRectanglePoints(cotDetail);
            } else if ("polygon".equals(shapeType)) {
                points = extractPolygonPoints(cotDetail);
            } else if ("route".equals(shapeType)) {
                points = extractRoutePoints(cotDetail, cotType);
            } else {
                points = extractRoutePoints(cotDetail, cotType); // fallback
            }
            
            // Only add points if they exist
            if (!points.isEmpty()) {
                // Points go into the message only when some were found, so events without geometry
                // add no route points.
                builder.addAllRoutePoints(points);
                Log.d(LOG_TAG, "🗺️ Added " + points.size() + " route points for " + shapeType);
            } else {
                Log.d(LOG_TAG, "⚠️ No points found for " + shapeType + " - checking detail structure");
            }
            
        } catch (Exception e) {
            Log.e(LOG_TAG, "❌ Failed to handle route/shape data", e);
        }
    }
    
    /**
     * Add basic visual properties (color, stroke) - lightweight
     */
    private static void addVisualProperties(MinimalCot.Builder builder, CotDetail cotDetail) {
        // Adds colour and stroke width to a MinimalCot when present. Each value that fails to
        // parse is logged and left unset without stopping the other.
        try {
            // Extract and set basic styling properties
            CotDetail colorDetail = cotDetail.getChild("color");
            if (colorDetail != null) {
                String argb = colorDetail.getAttribute("argb");
                if (argb != null && !argb.isEmpty()) {
                    try {
                        // Hex is parsed with or without the "0x" prefix, since replace removes it
                        // when present. "FF00FF00" and "0xFF00FF00" both give -16711936 after
                        // narrowing to int.
                        int colorValue = (int) Long.parseLong(argb.replace("0x", ""), 16);
                        builder.setColorArgb(colorValue);
                        Log.d(LOG_TAG, "🎨 Color extracted: " + argb + " -> " + colorValue);
                    } catch (NumberFormatException e) {
                        Log.w(LOG_TAG, "⚠️ Invalid color format: " + argb);
                    }
                }
            }
            
            CotDetail strokeDetail = cotDetail.getChild("stroke");
            if (strokeDetail != null) {
                String weight = strokeDetail.getAttribute("weight");
                if (weight != null && !weight.isEmpty()) {
                    try {
                        // Width is parsed as an integer here, so "3.0" is rejected and only warned
                        // about. The chunk encoders instead truncate floats.
                        int strokeWeight = Integer.parseInt(weight);
                        builder.setStrokeWidth(strokeWeight);
                        Log.d(LOG_TAG, "✏️ Stroke width extracted: " + strokeWeight);
                    } catch (NumberFormatException e) {
                        Log.w(LOG_TAG, "⚠️ Invalid stroke width: " + weight);
                    }
                }
            }
            
        } catch (Exception e) {
            Log.e(LOG_TAG, "❌ Failed to handle visual properties", e);
        }
    }

    /**
     * Whether the CoT type is one of the special CoT types
     */
    public static boolean isSpecialCotType(String cotType) {
        // Null gives false. Otherwise matches the "b-a-" and "a-h-" prefixes or the two exact
        // types.
        if (cotType == null) return false;
        
        return cotType.startsWith("b-a-") ||
               cotType.equals("b-m-p-s-m") ||
               cotType.startsWith("a-h-") ||
               cotType.equals("b-t-f");
    }

    /* constructor */
    public CotPayloadEncoder(CotEvent cotEvent){
        // Keeps the event for toTakPacketBytes and writes FF FF FF 00 into the four-byte header
        // array.
        event = cotEvent;
        ByteBuffer headerBuffer = ByteBuffer.wrap(this.frameHeader);
        headerBuffer.put((byte)0xFF);
        headerBuffer.put((byte)0xFF);
        headerBuffer.put((byte)0xFF);
        headerBuffer.put((byte)0x00);
    }

    /**
     * Leaves event null, which suits textToBytes; toTakPacketBytes returns an empty array for such
     * an instance.
     */
    public CotPayloadEncoder(){

        ByteBuffer headerBuffer = ByteBuffer.wrap(this.frameHeader);
        headerBuffer.put((byte)0xFF);
        headerBuffer.put((byte)0xFF);
        headerBuffer.put((byte)0xFF);
        headerBuffer.put((byte)0x00);

    }

    /**
     * Encodes the held event as one TakPacket. It first copies __group (team and role) and the
     * contact, then chooses one body. A position report is used when takv and a point exist and
     * the type is not a drawing or route; otherwise GeoChat when __chat and remarks exist;
     * otherwise a MinimalCot, with an oversized b-i-v sent as its first video chunk instead.
     * Battery status is added, the bytes are encrypted when enabled, and the instance's version
     * byte and frame header are prepended.
     */
    public byte[] toTakPacketBytes() {
        if (this.event == null) return new byte[0];

        // We'll map essential CoT fields into a minimal TakPacket for SMS+protobuf
        RouteOuterClass.TakPacket.Builder takPacketBuilder = RouteOuterClass.TakPacket.newBuilder();
        // Marks the body as not compressed at the TakPacket level; the protobuf fields are sent as
        // they are.
        takPacketBuilder.setIsCompressed(false); // Not compressed at TAK protocol level
        
        CotPoint cotPoint = this.event.getCotPoint();
        CotDetail detail = this.event.getDetail();
        CotDetail groupDetail = detail.getChild("__group");
        
        // Check if this is for self device
        boolean isSelfDevice = this.event.getUID().equals(MapView.getMapView().getDeviceUid());
        
        // Set Group from __group if present
        if (groupDetail != null) {
            try {
                RouteOuterClass.Group.Builder groupBuilder = RouteOuterClass.Group.newBuilder();
                
                // Set team color - always set a value even if not in CoT
                String directionName = groupDetail.getAttribute("name");
                // Spaces become underscores before the enum lookup, so a name such as "Dark Blue"
                // is looked up as "Dark_Blue". An unknown name, or no name at all, sets Cyan, so
                // the group always has a team.
                RouteOuterClass.Team team = RouteOuterClass.Team.Cyan; // default
                if (directionName != null) {
                    String teamEnumName = directionName.replace(" ", "_");
                    try {
                        team = RouteOuterClass.Team.valueOf(teamEnumName);
                        groupBuilder.setTeam(team);
                        Log.d("SMSPayload", "✅ Set team color: " + directionName + " → " + teamEnumName);
                    } catch (IllegalArgumentException e) {
                        Log.w("SMSPayload", "⚠️ Unknown team color: " + directionName + ", defaulting to Cyan");
                        groupBuilder.setTeam(team);
                    }
                } else {
                    Log.d("SMSPayload", "⚠️ No team color specified, defaulting to Cyan");
                    groupBuilder.setTeam(team); // Set default Cyan
                }
                
                // Set role - always set a value even if not in CoT
                String routeMethodName = groupDetail.getAttribute("role");
                RouteOuterClass.Role role = RouteOuterClass.Role.TeamMember; // default
                if (routeMethodName != null) {
                    // Spaces are removed rather than replaced for roles, so "Team Lead" is looked
                    // up as "TeamLead". A failed lookup or a missing role sets TeamMember.
                    String roleEnumName = routeMethodName.replace(" ", "");
                    try {
                        role = RouteOuterClass.Role.valueOf(roleEnumName);
                        groupBuilder.setRole(role);
                        Log.d("SMSPayload", "✅ Set role: " + routeMethodName + " → " + roleEnumName);
                    } catch (IllegalArgumentException e) {
                        Log.w("SMSPayload", "⚠️ Unknown role: " + routeMethodName + ", defaulting to TeamMember");
                        groupBuilder.setRole(role);
                    }
                } else {
                    Log.d("SMSPayload", "⚠️ No role specified, defaulting to TeamMember");
                    groupBuilder.setRole(role); // Set default TeamMember
                }
                
                // Once __group exists, a group is always set, either here or by the fallback in
                // the catch. The PLI branch then reads its team and role instead of the cache.
                takPacketBuilder.setGroup(groupBuilder);
                
                // If this is for self device, cache the values for later use
                if (isSelfDevice) {
                    // Caches the numbers only for the device's own event. These are the values
                    // later PLI packets use when the device's own event arrives without __group.
                    selfTeamIndex = team.getNumber();
                    selfRoleIndex = role.getNumber();
                    Log.d("SMSPayload", "💾 Cached self team/role: " + team.name() + "/" + role.name());
                }
            } catch (Exception e) {
                Log.e("SMSPayload", "❌ Failed to set group", e);
                // Even if we fail, try to set a basic group with defaults
                RouteOuterClass.Group.Builder fallbackBuilder = RouteOuterClass.Group.newBuilder();
                fallbackBuilder.setTeam(RouteOuterClass.Team.Cyan);
                fallbackBuilder.setRole(RouteOuterClass.Role.TeamMember);
                takPacketBuilder.setGroup(fallbackBuilder);
            }
        } else {
            Log.d("SMSPayload", "⚠️ No __group detail found in CoT");
        }

        CotDetail contactDetail = detail.getChild("contact");
        if(contactDetail != null) {
            try {
                String callsign = contactDetail.getAttribute("callsign");
                // A contact is set only when the callsign is non-empty. Its device_callsign field
                // carries the event UID, not this device's UID.
                if(callsign != null && !callsign.isEmpty()) {
                    Contact.Builder contactBuilder = Contact.newBuilder();
                    contactBuilder.setCallsign(callsign);
                    
                    // Use the UID from CotEvent for device_callsign field
                    String uid = this.event.getUID();
                    if (uid != null && !uid.isEmpty()) {
                        contactBuilder.setDeviceCallsign(uid);
                    }
                    
                    takPacketBuilder.setContact(contactBuilder);
                    Log.d("SMSPayload", "✅ Set contact - callsign: " + callsign + ", uid: " + uid);
                }
            } catch (Exception e) {
                Log.e("SMSPayload", "❌ Failed to set contact from CoT", e);
            }
        }

        // These lookups decide the body below; remarks feed both the GeoChat and the MinimalCot
        // paths.
        CotDetail takv = detail.getChild("takv");
        CotDetail geochat = detail.getChild("__chat");
        CotDetail chatremarks = detail.getChild("remarks");

        // Check if this is a route or shape that should use MinimalCot instead of PLI
        boolean hasRoutesOrShapes = this.event.getType() != null && 
            (this.event.getType().startsWith("u-d") || 
             this.event.getType().startsWith("u-rb") ||
             this.event.getType().startsWith("b-m-r")); // Routes use b-m-r type
        
        // Check if this is a route that should be chunked
        boolean isRoute = this.event.getType() != null && 
            this.event.getType().equals("b-m-r");
            
        // Routes are only logged here; they continue to the MinimalCot path
        if (isRoute) {
            Log.d("SMSPayload", "🛣️ Route detected - this should use chunked Route protobuf");
        }

        // Branch order matters: drawing and route types (prefixes u-d, u-rb, b-m-r) never take the
        // PLI path even with takv and a point. A chat event that also has takv and a point, and is
        // not a drawing type, is encoded as PLI and its message is dropped.
        if(takv != null && cotPoint != null && !hasRoutesOrShapes) {
            Log.d("SMSPayload", "📍 Taking PLI path (efficient protobuf) - Type: " + this.event.getType() + ", has takv: " + (takv != null) + ", has point: " + (cotPoint != null));
            RouteOuterClass.PliData.Builder pliBuilder = RouteOuterClass.PliData.newBuilder();
            
            // Always set lat/lon from CotPoint if valid
            if(cotPoint.getLat() <= 90) {
                // Coordinates are set only when latitude is at most 90. Multiplying by the float
                // literal still yields a double, and -33.8688 becomes -338688000.
                pliBuilder.setLatitudeI((int) Math.round(cotPoint.getLat() * 1e7f));
                pliBuilder.setLongitudeI((int) Math.round(cotPoint.getLon() * 1e7f));
            }
            // Altitude is set only when HAE is below 9999999; otherwise the field stays unset.
            if(cotPoint.getHae() < 9999999)
                pliBuilder.setAltitude((int) Math.round(cotPoint.getHae()));
                
            // Extract track info if available (course/speed)
            CotDetail track = detail.getChild("track");
            if(track != null) {
                // Course and speed are rounded to whole numbers. Each present but unparsable value
                // is sent as 0 rather than left out.
                String courseStr = track.getAttribute("course");
                String speedStr = track.getAttribute("speed");
                if(courseStr != null){
                    try {
                        double course = Double.parseDouble(courseStr);
                        pliBuilder.setCourse((int) Math.round(course));
                    } catch(Exception e) {
                        Log.e("SMSPayload", "Failed to set course: " + courseStr);
                        // Set a default value if parsing fails
                        pliBuilder.setCourse(0);
                    }
                }
                if(speedStr != null){
                    try {
                        double speed = Double.parseDouble(speedStr);
                        pliBuilder.setSpeed((int) Math.round(speed));
                    } catch(Exception e) {
                        Log.e("SMSPayload", "Failed to set speed: " + speedStr);
                        // Set a default value if parsing fails
                        pliBuilder.setSpeed(0);
                    }
                }
            }
            
            // Set team/role with self-device fallback
            int teamIndex = RouteOuterClass.Team.Cyan_VALUE; // default Cyan
            // Used as they are only when the event has no __group and is not the device's own.
            int roleIndex = RouteOuterClass.Role.TeamMember_VALUE;  // default TeamMember
            
            // Always prefer Group info from takPacket if available
            if (takPacketBuilder.hasGroup() && takPacketBuilder.getGroup() != null) {
                // hasGroup is true exactly when __group existed, since that block always sets a
                // group.
                teamIndex = takPacketBuilder.getGroup().getTeam().getNumber();
                roleIndex = takPacketBuilder.getGroup().getRole().getNumber();
                Log.d("SMSPayload", "📊 PLI encoding - From TAKPacket Group: team=" + takPacketBuilder.getGroup().getTeam().name() + "(" + teamIndex + "), role=" + takPacketBuilder.getGroup().getRole().name() + "(" + roleIndex + ")");
            } else {
                // Check if this is from our self device and use cached values
                boolean isFromSelfDevice = this.event.getUID().equals(MapView.getMapView().getDeviceUid());
                
                if (isFromSelfDevice) {
                    // Values come from the static cache, which holds Cyan and TeamMember until a
                    // self event with __group has been encoded.
                    teamIndex = selfTeamIndex;
                    roleIndex = selfRoleIndex;
                    Log.d("SMSPayload", "📊 PLI encoding - Using cached self values: team index " + teamIndex + ", role index " + roleIndex);
                } else {
                    Log.w("SMSPayload", "⚠️ PLI encoding - No Group info and not self device, using defaults");
                }
            }
            
            // Pack into single byte (4 bits each)
            int teamRoleByte = (roleIndex & 0x0F) << 4 | (teamIndex & 0x0F);
            // Role goes in the high four bits and team in the low four, and only the low four bits
            // of each survive. Role 2 with team 5 gives 0x25, while a team index of 17 would be
            // stored as 1.
            pliBuilder.setTeamRole(teamRoleByte);
            Log.d("SMSPayload", "📦 PLI compress: team=" + teamIndex + ", role=" + roleIndex + " → byte=0x" + String.format("%02X", teamRoleByte));

            // The group is cleared once the PLI is set, so team and role travel only inside the
            // packed teamRole byte.
            takPacketBuilder.setPli(pliBuilder);
            // not set/needed with PLI
            takPacketBuilder.clearGroup();
            
            // Always ensure contact is set in takPacket - use fallback if not already set
            if (!takPacketBuilder.hasContact()) {
                // Runs when the event had no contact or an empty callsign. It pairs this device's
                // callsign with the event's UID.
                Contact.Builder fallbackContact = Contact.newBuilder();
                // Use the device callsign and the event UID
                fallbackContact.setCallsign(MapView.getMapView().getDeviceCallsign());
                fallbackContact.setDeviceCallsign(this.event.getUID());
                takPacketBuilder.setContact(fallbackContact);
                Log.w("SMSPayload", "⚠️ PLI missing Contact, using fallback - callsign: " + MapView.getMapView().getDeviceCallsign() + ", uid: " + this.event.getUID());
            }
            
            // Debug the final PLI packet contact info
            if (takPacketBuilder.hasContact()) {
                String finalUid = takPacketBuilder.getContact().getDeviceCallsign();
                String finalCallsign = takPacketBuilder.getContact().getCallsign();
                Log.d("SMSPayload", "📡 PLI Contact info - callsign: " + finalCallsign + ", UID: " + finalUid + " (UID length: " + (finalUid != null ? finalUid.length() : 0) + ")");
            }

        } else if(geochat != null && chatremarks != null) {
            // Reached only when the PLI conditions fail and both __chat and remarks exist.
            // Message, chatroom and chatgrp uid1 are each copied only when present.
            Log.d("SMSPayload", "💬 Taking GeoChat path (efficient protobuf) - Type: " + this.event.getType() + ", has chat: " + (geochat != null) + ", has remarks: " + (chatremarks != null));
            try {
                RouteOuterClass.Chat.Builder chatBuilder = RouteOuterClass.Chat.newBuilder();
                
                String message = chatremarks.getInnerText();
                Log.d("SMSPayload", "   GeoChat message text: " + message);
                if(message != null) {
                    chatBuilder.setMessage(chatremarks.getInnerText());
                }

                String toCallsign = geochat.getAttribute("chatroom");
                Log.d("SMSPayload", "   GeoChat chatroom: " + toCallsign);
                if(toCallsign != null) {
                    chatBuilder.setToCallsign(toCallsign);
                }

                CotDetail chatgrp = geochat.getChild("chatgrp");
                if(chatgrp != null) {
                    String toUid = chatgrp.getAttribute("uid1");
                    Log.d("SMSPayload", "   GeoChat toUid: " + toUid);
                    if(toUid != null) {
                        chatBuilder.setTo(toUid);
                    }
                } else {
                    Log.d("SMSPayload", "   WARNING: chatgrp not found in __chat!");
                }

                takPacketBuilder.setChat(chatBuilder);
                Log.d("SMSPayload", "✅ GeoChat successfully encoded into takPacket");

            } catch (Exception e) {
                Log.e("SMSPayload", "❌ Failed to parse geochat", e);
                // Unlike the other branches, a GeoChat failure is thrown to the caller instead of
                // producing an empty array.
                throw new RuntimeException("GeoChat encoding failed", e);
            }
        } else {
            Log.d("SMSPayload", "🎯 Taking MinimalCoT path for type: " + this.event.getType() + " (default for non-PLI/non-GeoChat)");
            // Use MinimalCoT for proper routes/shapes with drawing support
            try {
                // oversize b-i-v → video chunks
                if ("b-i-v".equals(this.event.getType())) {
                    // The size test counts the event's full string form in UTF-8. At 220 bytes or
                    // less, a b-i-v event goes through the MinimalCot path like any other.
                    byte[] xml = this.event.toString().getBytes(StandardCharsets.UTF_8);
                    if (xml.length > 220) {
                        Log.d("SMSPayload", "🎥 b-i-v XML size " + xml.length + " > 220, using Video protobuf chunks");
                        List<byte[]> videoChunks = createVideoChunks(this.event);
                        // The chunk is returned as it is, already encrypted and prefixed by
                        // createVideoChunks, so the status, encryption and prefix steps below are
                        // skipped. An empty chunk list falls through to MinimalCot.
                        if (!videoChunks.isEmpty()) return videoChunks.get(0); // each chunk carries the whole address
                    }
                }

                // Type, UID and how are copied as they are; then point, callsign, remarks, shape
                // data and visual properties are added when present.
                MinimalCot.Builder minimalCotBuilder = MinimalCot.newBuilder();
                
                minimalCotBuilder.setType(this.event.getType());
                minimalCotBuilder.setUid(this.event.getUID());
                minimalCotBuilder.setHow(this.event.getHow());
                
                // Set point data if available and valid
                if(cotPoint != null && cotPoint.getLat() <= 90) {
                    // The same latitude guard and scaling as the PLI path. Altitude is added only
                    // inside this guard.
                    minimalCotBuilder.setLatitudeI((int) Math.round(cotPoint.getLat() * 1e7f));
                    minimalCotBuilder.setLongitudeI((int) Math.round(cotPoint.getLon() * 1e7f));
                    if(cotPoint.getHae() < 9999999)
                        minimalCotBuilder.setAltitude((int) Math.round(cotPoint.getHae()));
                }
                
                // Set callsign from contact if available
                if(contactDetail != null) {
                    String callsign = contactDetail.getAttribute("callsign");
                    // Unlike the contact block above, an empty callsign is still copied here; only
                    // null is skipped.
                    if(callsign != null) {
                        minimalCotBuilder.setCallsign(callsign);
                    }
                }
                
                // Add remarks if available
                if(chatremarks != null && chatremarks.getInnerText() != null) {
                    // The remarks text is set even when the __chat detail is absent.
                    minimalCotBuilder.setRemarks(chatremarks.getInnerText());
                }
                
                // Add route/shape data if this is drawing mode
                addRouteAndShapeData(minimalCotBuilder, detail, this.event.getType());
                
                // Add visual properties (color, stroke)
                addVisualProperties(minimalCotBuilder, detail);
                
                takPacketBuilder.setMinimalCot(minimalCotBuilder);

            } catch (Exception e) {
                // Falls back to the event's entire XML text. That often exceeds 250 bytes, which
                // is only warned about below.
                Log.e("SMSPayload", "Failed to create MinimalCoT, falling back to GenericCoT", e);
                // Fallback to GenericCoT if MinimalCoT fails
                GenericCot.Builder genericCotBuilder = GenericCot.newBuilder();
                genericCotBuilder.setCotXml(this.event.toString());
                takPacketBuilder.setGenericCot(genericCotBuilder);
            }
        }

        // A status element without a numeric battery attribute throws in parseInt. The error is
        // logged and the status is left out.
        CotDetail status = detail.getChild("status");
        if(status != null) {
            try {
                int battery = Integer.parseInt(status.getAttribute("battery"));
                RouteOuterClass.Status.Builder statusBuilder = RouteOuterClass.Status.newBuilder();
                statusBuilder.setBattery(battery);
                takPacketBuilder.setStatus(statusBuilder);
            } catch (Exception e) {
                Log.e("SMSPayload", "Failed to get battery level", e);
            }
        }

        // Serialized before encryption. The log names the body type by checking PLI, chat,
        // MinimalCot and GenericCot in turn.
        byte[] result = takPacketBuilder.build().toByteArray();
        Log.d("SMSPayload", "📏 TAKPacket size: " + result.length + " bytes (before encryption) - Type: " + 
            (takPacketBuilder.hasPli() ? "PLI" : 
             takPacketBuilder.hasChat() ? "GeoChat" : 
             takPacketBuilder.hasMinimalCot() ? "MinimalCoT" :
             takPacketBuilder.hasGenericCot() ? "GenericCoT" : "Unknown"));
        
        // Check if AES encryption is enabled and encrypt the protobuf payload
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapView.getMapView().getContext());
            boolean encryptionEnabled = prefs.getBoolean("plugin_dmrcot_aes_encryption_enabled", false);
            String passphrase = prefs.getString("plugin_dmrcot_aes_encryption_passphrase", "");
            
            Log.d("SMSPayload", "🔐 Encryption Check - Enabled: " + encryptionEnabled + ", Passphrase length: " + passphrase.length());
            Log.d("SMSPayload", "🔐 Preference keys used: enabled=plugin_dmrcot_aes_encryption_enabled, passphrase=plugin_dmrcot_aes_encryption_passphrase");
            Log.d("SMSPayload", "🔐 TX Passphrase: <redacted>");
            
            // Encrypts only when the flag is on and the passphrase has non-space characters;
            // otherwise the plain protobuf is sent.
            if (encryptionEnabled && !passphrase.trim().isEmpty()) {
                // The copy exists only so the pre-encryption bytes can be logged and their length
                // reported after result is replaced.
                byte[] originalData = result.clone();
                
                // Log original data hex
                String originalHex = HexUtils.bytesToHex(originalData);
                Log.d("SMSPayload", "🔍 TX Original data: " + originalHex);
                Log.d("SMSPayload", "🔐 TX Using passphrase: <redacted>");
                
                // Encrypt the protobuf bytes - AesDecryptor will handle key derivation
                result = AesDecryptor.encrypt(result, passphrase);
                
                Log.d("SMSPayload", "🔐 Applied AES-256 encryption: " + originalData.length + " → " + result.length + " bytes");
                
                // Log encrypted data hex
                String encryptedHex = HexUtils.bytesToHex(result);
                Log.d("SMSPayload", "🔍 TX Encrypted data: " + encryptedHex);
                
                // Validate encrypted data
                if (result.length == 0) {
                    // An empty result from encryption aborts sending, the same as an exception.
                    Log.e("SMSPayload", "❌ Encryption returned null/empty data! Not sending.");
                    return new byte[0];
                }
            } else {
                Log.d("SMSPayload", "🔓 No encryption applied (enabled: " + encryptionEnabled + ", passphrase: " + !passphrase.trim().isEmpty() + ")");
            }
        } catch (Exception e) {
            // Returns an empty array so nothing is sent in plain form after encryption was
            // requested and failed.
            Log.e("SMSPayload", "❌ Encryption failed: " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            // Do not send the message when encryption is enabled but fails
            return new byte[0];
        }
        
        // Build the final packet: protocol version + frame header + payload
        int totalSize = result.length + 5;
        // Uses the instance's version byte and header array, not literals, so the setters change
        // the prefix. The header must stay four bytes long to fill the five-byte allowance
        // exactly.
        byte[] finalPacket = new byte[totalSize];
        ByteBuffer finalBuffer = ByteBuffer.wrap(finalPacket);
        finalBuffer.put(this.protocolVersion);
        finalBuffer.put(this.frameHeader);
        finalBuffer.put(result);
        
        // Check if too big for DMR SMS (250 byte limit)
        if (totalSize > 250) {
            // An oversized packet is only logged; it is still returned whole.
            Log.w("SMSPayload", "⚠️ Payload large: " + totalSize + " bytes (DMR limit: 250)");
            Log.w("SMSPayload", "⚠️ Breakdown: header(5) + data(" + result.length + ") = " + totalSize + " total");
            Log.w("SMSPayload", "⚠️ This may require multiple DMR packets or get truncated");
        } else {
            Log.d("SMSPayload", "✅ Payload size OK: " + totalSize + " bytes (limit: 250)");
        }
        
        return finalPacket;
    }

    /**
     * Sends the text field as US-ASCII bytes, encrypted under the same preference rules as
     * toTakPacketBytes. It then prepends the instance's version byte and frame header. An
     * encryption failure, or an empty encrypted result, gives an empty array.
     */
    public byte[] textToBytes() {
        // Characters outside ASCII cannot be represented and are written as '?' bytes, so "café"
        // becomes four bytes ending in '?'. A null text throws here.
        byte[] result = this.text.getBytes(StandardCharsets.US_ASCII);
        
        // Check if AES encryption is enabled and encrypt the text data
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapView.getMapView().getContext());
            boolean encryptionEnabled = prefs.getBoolean("plugin_dmrcot_aes_encryption_enabled", false);
            String passphrase = prefs.getString("plugin_dmrcot_aes_encryption_passphrase", "");
            
            Log.d("SMSPayload", "🔐 [toBytes] Encryption Check - Enabled: " + encryptionEnabled + ", Passphrase length: " + passphrase.length());
            Log.d("SMSPayload", "🔐 [toBytes] Original message: \"" + this.text + "\" (" + result.length + " bytes)");
            Log.d("SMSPayload", "🔐 [toBytes] TX Passphrase: <redacted>");
            
            if (encryptionEnabled && !passphrase.trim().isEmpty()) {
                byte[] originalData = result.clone();
                
                // Log original data hex
                String originalHex = HexUtils.bytesToHex(originalData);
                Log.d("SMSPayload", "🔍 [toBytes] TX Original data: " + originalHex);
                Log.d("SMSPayload", "🔐 [toBytes] TX Using passphrase: <redacted>");
                
                // Encrypt the text bytes - AesDecryptor will handle key derivation
                result = AesDecryptor.encrypt(result, passphrase);
                
                Log.d("SMSPayload", "🔐 [toBytes] Applied AES-256 encryption: " + originalData.length + " → " + result.length + " bytes");
                
                // Log encrypted data hex
                String encryptedHex = HexUtils.bytesToHex(result);
                Log.d("SMSPayload", "🔍 [toBytes] TX Encrypted data: " + encryptedHex);
                
                // Validate encrypted data
                if (result.length == 0) {
                    Log.e("SMSPayload", "❌ [toBytes] Encryption returned null/empty data! Not sending.");
                    return new byte[0];
                }
            } else {
                Log.d("SMSPayload", "🔓 [toBytes] No encryption applied (enabled: " + encryptionEnabled + ", passphrase: " + !passphrase.trim().isEmpty() + ")");
            }
        } catch (Exception e) {
            Log.e("SMSPayload", "❌ [toBytes] Encryption failed: " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            // Do not send the message when encryption is enabled but fails
            return new byte[0];
        }
        
        // Five extra bytes hold the version and the four-byte header; a header of another length
        // does not fit this allowance.
        ByteBuffer packetBuffer = ByteBuffer.wrap(new byte[result.length + 5]);
        packetBuffer.put(this.protocolVersion);
        packetBuffer.put(this.frameHeader);
        packetBuffer.put(result);
        return packetBuffer.array();
    }

    /**
     * Null, blank or non-numeric input gives the default, because Integer.parseInt throws
     * NumberFormatException for each.
     */
    private static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * This and the following name getters forward their argument to CotCodes unchanged. That class
     * also packs the route flags and stroke style codes in createRouteChunks.
     */
    public static String getDirectionName(int flags) {
        return CotCodes.directionName(flags);
    }

    public static String getRouteMethodName(int flags) {
        return CotCodes.routeMethodName(flags);
    }

    public static String getOrderName(int flags) {
        return CotCodes.orderName(flags);
    }

    public static String getPlanningMethodName(int flags) {
        return CotCodes.planningMethodName(flags);
    }

    public static String getPrefixName(int flags) {
        return CotCodes.prefixName(flags);
    }

    public static String getRouteTypeName(int flags) {
        return CotCodes.routeTypeName(flags);
    }

    public static String getStrokeStyleName(int strokeStyleCode) {
        return CotCodes.strokeStyleName(strokeStyleCode);
    }

    /**
     * Lets the video encoder pass attribute values straight into protobuf string setters, which
     * reject null.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /* setter/getter methods */
    public void setFrameHeader(byte[] frameHeader) {
        // Stores the caller's array itself, not a copy. It must be four bytes, because
        // toTakPacketBytes and textToBytes reserve exactly five prefix bytes.
        this.frameHeader = frameHeader;
    }

    /**
     * Takes effect on the next textToBytes call; a null text makes that call throw.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Becomes the first byte of every packet this instance builds afterwards.
     */
    public void setProtocolVersion(byte protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Returns the live array, so writing into it changes the prefix of later packets.
     */
    public byte[] getFrameHeader() {
        return this.frameHeader;
    }

    public String getText() {
        return this.text;
    }

    public byte getProtocolVersion() {
        return this.protocolVersion;
    }
}
