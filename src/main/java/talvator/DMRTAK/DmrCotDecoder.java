/*
 * Turns one received radio packet into an ATAK CoT event, or into nothing. decode checks the
 * packet type byte and cuts the payload out of a fixed header. It decrypts the payload when the
 * stored preferences ask for it, parses it as a TakPacket protobuf and drops packets that carry
 * this device's own ID. It then branches on the payload kind. Routes and shapes are gathered chunk
 * by chunk through the ChunkAssembler singleton, and HAIL data and chunk requests are consumed as
 * side effects. Chat, PLI and unmatched payloads finish in a shared tail that passes the event to
 * CotMapComponent calls; the second call runs only when the server-relay preference is on. The
 * static cotHandler and dmrcotInstance references come from the two setters and are read on every
 * packet.
 */
package talvator.DMRTAK;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.atakmap.android.cot.CotMapComponent;
import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;
import com.atakmap.coremap.maps.time.CoordinatedTime;
import com.garvoto.dmrcot.DMRCOT;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Every member is static, so decode can be called once per packet with no instance; the only state
 * kept between calls is the two references set through the setters.
 */
public class DmrCotDecoder {

    /**
     * Used only by processChunkRequestMessage for resend requests that arrive as chat text. Set it
     * with setCotHandler; CHUNK_REQUEST protobuf payloads take their handler from
     * dmrcotInstance.getCotHandler() instead.
     */
    private static CoTHandler cotHandler;
    private static final String LOGTAG = "DMRDecoder";
    /**
     * Receives debug log lines, per-packet radio updates, relay status lines and the handler for
     * CHUNK_REQUEST payloads. Every use is null-guarded, so while it is unset those steps are
     * skipped without error.
     */
    private static DMRCOT dmrcotInstance;

    /**
     * Returns the event the caller should show, or null when the packet is dropped, is only part
     * of a chunked item, or is consumed here (HAIL, chunk requests). A null myDeviceUid turns off
     * the self-message check.
     */
    public static CotEvent decode(byte[] data, String myDeviceUid) {

        Log.d(LOGTAG, "\ud83d\ude80 DMRDecoder.decode() called with " + (data != null ? data.length : "null") + " bytes");

        if (data == null) {
            Log.e(LOGTAG, "\u274c Received null data");
            logDecryptDebug("\u274c DECODE NULL: Received null data");
            return null;
        }

        // Ten bytes are enough to read the type byte at index 1. The header fields read later sit
        // further in, and a buffer too short for them throws inside the try, which ends in the
        // final null return.
        if (data.length < 10) {
            Log.e(LOGTAG, "\u274c Packet too short: " + data.length + " bytes (need at least 10)");
            logDecryptDebug("\u274c DECODE NULL: Packet too short (" + data.length + " bytes)");
            return null;
        }

        // LOG THE RAW PACKET
        Log.d(LOGTAG, "\ud83d\udd0d Raw packet (" + data.length + " bytes): " + HexUtils.bytesToHex(data));
        Log.d(LOGTAG, "\ud83d\udd0d Checking packet type: data[1] = 0x" + String.format("%02X", data[1] & 0xFF));
        Log.d(LOGTAG, "\ud83d\udd0d First 10 bytes: " + HexUtils.bytesToHex(Arrays.copyOf(data, Math.min(10, data.length))));

        // Accept both 0x2C (broadcast) and 0x2D (targeted) packet types
        if (data[1] == (byte) 0x2D || data[1] == (byte) 0x2C) {
            Log.d(LOGTAG, "\ud83d\udce6 Packet type 0x" + String.format("%02X", data[1] & 0xFF) + " - processing CoT packet (0x2C=broadcast, 0x2D=targeted)");
        } else {
            Log.d(LOGTAG, "\ud83d\udce6 Unknown packet type 0x" + String.format("%02X", data[1] & 0xFF) + " - returning null");
            Log.d(LOGTAG, "\ud83d\udce6 Expected 0x2D for CoT packets. Full packet: " + HexUtils.bytesToHex(data));
            return null;
        }

        try {
            // Only the CHAT, PLI and fallthrough paths fill this event and reach the shared tail
            // after the switch; the other payload kinds build and return their own events.
            CotEvent event = new CotEvent();

            CoordinatedTime time = new CoordinatedTime();
            event.setTime(time);
            event.setStart(time);
            // Time, start and stale all come from the local clock at receipt, so each event goes
            // stale ten minutes after it arrives, whatever the sender's time.
            event.setStale(time.addMinutes(10));
            event.setVersion("2.0");
            event.setAccess("Undefined");

            // Detail element for the event
            CotDetail detail = new CotDetail("detail");

            ByteBuffer bb = ByteBuffer.wrap(data);
            // Header layout: bytes 6 and 7 hold a big-endian length (ByteBuffer's default order),
            // and the payload starts at byte 13 and runs len - 5 bytes. Example: bytes 6 and 7 of
            // 0x00 0x20 give len 32, so 27 bytes are copied from offsets 13 through 39.
            short len = bb.getShort(6);
            bb.position(13);

            // Message decryption (if enabled) happens BEFORE protobuf parsing
            byte[] messageData = new byte[len - 5];
            // If len is below 5 the array allocation throws. If the buffer holds fewer than 13 +
            // len - 5 bytes, this read throws BufferUnderflowException. Both reach the outer catch
            // and the final null return.
            bb.get(messageData, 0, len - 5);

            Log.d(LOGTAG, "\ud83d\udd0d Extracted message payload (" + messageData.length + " bytes): " + HexUtils.bytesToHex(messageData));

            // Decrypt the message if encryption is enabled
            // Drop the packet if decryption fails
            try {
                // Preferences are read again for every packet, so a change to the encryption
                // settings applies to the next packet received. If this lookup throws, the catch
                // at the end of this block keeps messageData exactly as received.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        MapView.getMapView().getContext());
                boolean enableEncryption = prefs.getBoolean("plugin_dmrcot_aes_encryption_enabled", false);
                String aesKey = prefs.getString("plugin_dmrcot_aes_encryption_passphrase", "");

                Log.d(LOGTAG, "\ufffd\ufffd Message decryption check: " + (enableEncryption ? "ON" : "OFF") +
                        ", passphrase: " + (aesKey.trim().isEmpty() ? "EMPTY" : "SET"));
                Log.d(LOGTAG, "\ud83d\udd13 Preference keys used: enabled=plugin_dmrcot_aes_encryption_enabled, passphrase=plugin_dmrcot_aes_encryption_passphrase");
                logDecryptDebug("\ud83d\udd13 RX Decrypt Check: " + (enableEncryption ? "ON" : "OFF") +
                        ", key: " + (aesKey.trim().isEmpty() ? "EMPTY" : "SET"));
                // Only the passphrase length is logged, never its characters.
                logDecryptDebug("\ud83d\udd10 RX Passphrase length: " + aesKey.length());

                // Both conditions must hold. With encryption switched on but a blank passphrase,
                // the payload skips decryption and goes to the parser as it arrived.
                if (enableEncryption && !aesKey.trim().isEmpty()) {
                    // Keep a copy of the received ciphertext
                    byte[] encryptedData = messageData.clone();
                    Log.d(LOGTAG, "\ud83d\udd13 Attempting message decryption on " + encryptedData.length + " bytes...");
                    logDecryptDebug("\ud83d\udd13 Attempting RX decryption: " + encryptedData.length + " bytes");
                    logDecryptDebug("\ud83d\udd0d RX Encrypted data: " + HexUtils.bytesToHex(encryptedData));

                    try {
                        // Three outcomes drop the packet with null: a null or empty result, a
                        // thrown exception, or output that does not parse as a TakPacket. Only
                        // output that passes all three checks replaces messageData.
                        byte[] decrypted = AesDecryptor.decrypt(messageData, aesKey);

                        if (decrypted != null && decrypted.length > 0) {
                            Log.d(LOGTAG, "\u2713 Message decryption successful: " + encryptedData.length + " \u2192 " + decrypted.length + " bytes");
                            Log.d(LOGTAG, "\ud83d\udd0d Decrypted message: " + HexUtils.bytesToHex(decrypted));
                            logDecryptDebug("\u2705 RX decryption SUCCESS: " + encryptedData.length + " \u2192 " + decrypted.length + " bytes");

                            // Validate that decrypted data parses as a TAKPacket
                            boolean isValidProtobuf = false;
                            try {
                                // This parse is only a check and its result is discarded; the
                                // packet is parsed again from messageData after this block.
                                RouteOuterClass.TakPacket.parseFrom(decrypted);
                                isValidProtobuf = true;
                                Log.d(LOGTAG, "\u2713 Decrypted message is valid protobuf!");
                                logDecryptDebug("\u2705 RX protobuf validation SUCCESS");
                            } catch (Exception e) {
                                Log.e(LOGTAG, "\u274c Decrypted message is NOT valid protobuf: " + e.getMessage());
                                Log.e(LOGTAG, "\u274c Dropping packet");
                                logDecryptDebug("\u274c RX protobuf validation FAILED: " + e.getMessage());
                            }

                            if (isValidProtobuf) {
                                messageData = decrypted;
                            } else {
                                logDecryptDebug("\u274c DECODE NULL: Decrypted data is not a valid packet");
                                return null;
                            }
                        } else {
                            Log.e(LOGTAG, "\u274c Decryption returned null/empty! Dropping packet.");
                            logDecryptDebug("\u274c RX decryption returned NULL/empty data");
                            return null;
                        }
                    } catch (Exception e) {
                        Log.e(LOGTAG, "\u274c Message decryption exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                        logDecryptDebug("\u274c RX decryption FAILED: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                        return null;
                    }
                } else {
                    Log.d(LOGTAG, "\ud83d\udd13 No message decryption - encryption disabled or no passphrase");
                    logDecryptDebug("\ud83d\udd13 RX decryption SKIPPED - disabled or no key");
                }
            } catch (Exception e) {
                Log.e(LOGTAG, "\u274c Message decryption setup error: " + e.getMessage());
                // messageData remains unchanged (fail-safe - use original)
            }

            // Parse as TAKPacket protobuf
            RouteOuterClass.TakPacket packet;
            try {
                // Input here is plaintext (encryption off, blank passphrase, or a failed
                // preference lookup) or decrypted bytes that have already parsed once. A parse
                // failure returns null, with the size of the whole packet in the log.
                packet = RouteOuterClass.TakPacket.parseFrom(messageData);
                Log.d(LOGTAG, "\u2705 Successfully parsed TAKPacket from " + messageData.length + " bytes");
            } catch (Exception e) {
                Log.e(LOGTAG, "\u274c Failed to parse TAKPacket: " + e.getMessage());
                logDecryptDebug("\u274c DECODE NULL: Parse failed - " + e.getClass().getSimpleName() + " (packet size: " + data.length + " bytes)");
                return null;
            }

            // Loop detection: check if this message is from myself by comparing device IDs
            String senderHardwareId = packet.getContact().getDeviceCallsign();
            String senderCallsign = packet.getContact().getCallsign();

            Log.d(LOGTAG, "\ud83d\udd0d Loop detection check:");
            Log.d(LOGTAG, "   My device UID: " + myDeviceUid);
            Log.d(LOGTAG, "   Sender device ID from message: " + senderHardwareId);
            Log.d(LOGTAG, "   Sender callsign from message: " + senderCallsign);
            Log.d(LOGTAG, "   Payload type: " + packet.getPayloadVariantCase().name());

            // The contact's device value in the packet is compared with the caller's UID using
            // exact, case-sensitive equals. A null myDeviceUid never matches, so with no UID every
            // packet is processed, including this device's own.
            if (myDeviceUid != null && myDeviceUid.equals(senderHardwareId)) {
                Log.d(LOGTAG, "\u26a0\ufe0f Loop Detected: This is my own message, ignoring");
                logDecryptDebug("\u26a0\ufe0f DECODE NULL: Loop detected - self-sent message from " + senderCallsign);
                return null;
            }

            Log.d(LOGTAG, "\u2705 Not a loop: Message is from " + senderCallsign + " (" + senderHardwareId + ")");
            logDecryptDebug("\u2705 Processing message from " + senderCallsign);
            // Every packet that passes the self check is reported here before the switch, whatever
            // its payload kind and whether or not an event is returned.
            if (dmrcotInstance != null) {
                dmrcotInstance.updateRadio(packet);
            }

            // Debug payload type for all messages
            String payloadType = packet.getPayloadVariantCase().name();
            Log.d(LOGTAG, "\ud83d\udce6 Received payload type: " + payloadType);

            // The switch compares the enum constant's name as a string, so each case label must
            // match the generated constant's spelling exactly. A name that matches no label goes
            // to default and on to the shared tail.
            switch (payloadType) {
                // The detail bytes are decompressed to text and parsed as a whole CoT XML
                // document. On success that event is returned directly and skips the shared tail.
                // A null parse or an exception breaks out to the tail with the empty reused event.
                case "DETAIL":
                    // Fallback: compressed CoT XML carried in the detail field
                    Log.d(LOGTAG, "\ud83d\udce6 Processing compressed CoT from detail field (fallback)");
                    try {
                        // Get compressed data
                        byte[] compressedCot = packet.getDetail().toByteArray();
                        Log.d(LOGTAG, "\ud83d\udce6 Received compressed CoT size: " + compressedCot.length + " bytes");

                        String cotXml = CotPayloadEncoder.decompressText(compressedCot);
                        Log.d(LOGTAG, "\ud83d\udce6 Decompressed CoT XML size: " + cotXml.length() + " chars");
                        Log.d(LOGTAG, "\ud83d\udce6 CoT XML preview: " + (cotXml.length() > 200 ? cotXml.substring(0, 200) + "..." : cotXml));

                        // Parse with CotEvent.parse()
                        CotEvent parsedEvent = CotEvent.parse(cotXml);

                        if (parsedEvent != null) {
                            Log.d(LOGTAG, "\u2705 Successfully parsed compressed CoT: " + parsedEvent.getType() + " - " + parsedEvent.getUID());
                            return parsedEvent;
                        } else {
                            Log.e(LOGTAG, "\u274c Failed to parse decompressed CoT XML");
                        }
                    } catch (Exception e) {
                        Log.e(LOGTAG, "\u274c Failed to process compressed CoT event", e);
                    }
                    break;

                // Rebuilds a full event from compact fields. The event is returned even when
                // isValid reports false, so the caller must cope with it. Only an exception breaks
                // to the shared tail.
                case "MINIMAL_COT":
                    // Use protobuf minimal CoT message and reconstruct XML
                    try {
                        Log.d(LOGTAG, "\ud83d\udce6 Processing minimal CoT protobuf");
                        RouteOuterClass.MinimalCot minimalCot = packet.getMinimalCot();
                        Log.d(LOGTAG, "\ud83d\udce6 MinimalCoT details: type=" + minimalCot.getType() + ", uid=" + minimalCot.getUid() + ", shapeType=" + minimalCot.getShapeType() + ", routePoints=" + minimalCot.getRoutePointsCount());

                        // Build standard CoT event from minimal data
                        CotEvent minimalEvent = new CotEvent();

                        CoordinatedTime minimalTime = new CoordinatedTime();
                        minimalEvent.setTime(minimalTime);
                        minimalEvent.setStart(minimalTime);
                        minimalEvent.setStale(minimalTime.addMinutes(10));
                        minimalEvent.setVersion("2.0");
                        minimalEvent.setAccess("Undefined");

                        // Set basic properties from minimal CoT
                        minimalEvent.setType(minimalCot.getType());
                        minimalEvent.setUID(minimalCot.getUid());
                        minimalEvent.setHow(minimalCot.getHow());

                        // Set position - either from main point or calculated from route
                        if (minimalCot.getLatitudeI() != 0 && minimalCot.getLongitudeI() != 0) {
                            // Use main position if available
                            double lat = minimalCot.getLatitudeI() / 1e7;
                            // Coordinates travel as integers scaled by 10^7, so 473977420 becomes
                            // 47.397742. The main point is used only when both values are
                            // non-zero, so a main position exactly on the equator or the prime
                            // meridian is treated as absent and falls to the route centroid.
                            double lon = minimalCot.getLongitudeI() / 1e7;
                            double hae = minimalCot.getAltitude();
                            // The last two CotPoint arguments are the circular and linear error,
                            // set large here because the compact form carries no accuracy.
                            minimalEvent.setPoint(new CotPoint(lat, lon, hae, 999999, 999999));
                            Log.d(LOGTAG, "\ud83d\udccd Set main point for " + minimalCot.getType() + ": " + lat + "," + lon);
                        } else if (minimalCot.getRoutePointsCount() > 0) {
                            // Calculate center point from route points for shapes
                            double centerLat = 0, centerLon = 0, centerAlt = 0;
                            // The center is the plain mean of the route points. Example: points
                            // (10.0, 20.0, alt 100) and (12.0, 24.0, alt 200) give a center of
                            // 11.0, 22.0 and altitude 150.
                            int numPoints = minimalCot.getRoutePointsCount();

                            for (int i = 0; i < numPoints; i++) {
                                RouteOuterClass.Point point = minimalCot.getRoutePoints(i);
                                centerLat += point.getLatitudeI() / 1e7;
                                centerLon += point.getLongitudeI() / 1e7;
                                centerAlt += point.getAltitude();
                            }

                            // numPoints is at least 1 here because the else-if required a positive
                            // count, so these divisions never divide by zero.
                            centerLat /= numPoints;
                            centerLon /= numPoints;
                            centerAlt /= numPoints;

                            minimalEvent.setPoint(new CotPoint(centerLat, centerLon, centerAlt, 999999, 999999));
                            Log.d(LOGTAG, "\ud83d\udccd Calculated center point for " + minimalCot.getType() + " from " + numPoints + " route points: " + centerLat + "," + centerLon);
                        } else {
                            // No point is set on this path, so the validity check below is
                            // expected to fail, yet the event is still returned.
                            Log.e(LOGTAG, "\u274c No position data available for " + minimalCot.getType() + " - CoT will be invalid!");
                        }

                        // Build CoT XML structure
                        CotDetail minDetail = new CotDetail("detail");

                        // Recreate contact element
                        CotDetail contact = new CotDetail("contact");
                        // The MinimalCot callsign wins when it is not empty; otherwise the packet
                        // contact's callsign is used. The same value feeds both contact and
                        // uid/Droid below.
                        String finalCallsign = !minimalCot.getCallsign().isEmpty() ? minimalCot.getCallsign() : packet.getContact().getCallsign();
                        contact.setAttribute("callsign", finalCallsign);
                        // Placeholder endpoint (0.0.0.0)
                        contact.setAttribute("endpoint", "0.0.0.0:4242:tcp");
                        minDetail.addChild(contact);

                        // Add remarks if present
                        if (!minimalCot.getRemarks().isEmpty()) {
                            CotDetail remarks = new CotDetail("remarks");
                            remarks.setInnerText(minimalCot.getRemarks());
                            minDetail.addChild(remarks);
                        }

                        // Add UID
                        CotDetail uid = new CotDetail("uid");
                        // The Droid attribute holds the display callsign, as in the PLI path,
                        // rather than the event UID.
                        uid.setAttribute("Droid", finalCallsign);
                        minDetail.addChild(uid);

                        // Add route/shape data
                        addRouteShapeDetail(minimalCot, minDetail);

                        // Add visual properties
                        addVisualDetail(minimalCot, minDetail);

                        // Add status/battery information
                        addStatusDetail(minDetail, packet);

                        // The three helpers above only append children and catch their own
                        // exceptions, so a bad shape or color leaves the rest of the detail in
                        // place.
                        minimalEvent.setDetail(minDetail);

                        // Validate CoT before returning
                        boolean isValid = minimalEvent.isValid();
                        Log.d(LOGTAG, "\ud83d\udd0d CoT validation: isValid=" + isValid + ", type=" + minimalEvent.getType() + ", hasPoint=" + (minimalEvent.getCotPoint() != null) + ", hasDetail=" + (minimalEvent.getDetail() != null));

                        if (isValid) {
                            Log.d(LOGTAG, "\u2705 Successfully parsed minimal CoT: " + minimalEvent.getType() + " - " + minimalEvent.getUID());
                        } else {
                            Log.e(LOGTAG, "\u274c INVALID CoT created: " + minimalEvent.getType() + " - " + minimalEvent.getUID());
                            Log.e(LOGTAG, "\u274c This will fail dispatch to ATAK!");
                        }

                        // The preview is capped at 500 characters and calls toString twice, once
                        // for the text and once for its length.
                        Log.d(LOGTAG, "\ud83d\udce6 Final CoT XML preview: " + minimalEvent.toString().substring(0, Math.min(500, minimalEvent.toString().length())));
                        return minimalEvent;

                    } catch (Exception e) {
                        Log.e(LOGTAG, "\u274c Failed to process minimal CoT event", e);
                    }
                    break;

                // Carries CoT XML as plain text, with none of the decompression DETAIL needs. It
                // has the same outcomes as DETAIL: the parsed event is returned directly, and a
                // failure breaks to the shared tail.
                case "GENERIC_COT": {
                    // Parse the embedded CoT XML
                    Log.d(LOGTAG, "\ud83d\udce6 Processing GenericCoT message.");
                    try {
                        CotEvent genericEvent = CotEvent.parse(packet.getGenericCot().getCotXml());
                        if (genericEvent != null) {
                            Log.d(LOGTAG, "\u2705 Successfully parsed GenericCoT: " + genericEvent.getType() + " - " + genericEvent.getUID());
                            return genericEvent;
                        } else {
                            Log.e(LOGTAG, "\u274c Failed to parse GenericCoT XML.");
                        }
                    } catch (Exception e) {
                        Log.e(LOGTAG, "\u274c Failed to process GenericCoT message", e);
                    }
                    break;
                }

                // Chunk indexes are zero-based but logged one-based, so index 0 of a three-chunk
                // route prints "chunk 1/3". Chunk 0 is the one expected to carry the route
                // metadata.
                case "ROUTE": {
                    Log.d(LOGTAG, "\ud83d\udee3\ufe0f Processing Route chunk");
                    RouteOuterClass.Route route = packet.getRoute();
                    RouteOuterClass.Route.ChunkInfo chunkInfo = route.getChunkInfo();
                    
                    Log.d(LOGTAG, "\ud83d\udee3\ufe0f Route chunk details: routeUid=" + chunkInfo.getRouteUid() + 
                         ", chunk " + (chunkInfo.getChunkIndex() + 1) + "/" + chunkInfo.getTotalChunks());
                    
                    // Special logging for chunk 0 (metadata)
                    if (chunkInfo.getChunkIndex() == 0) {
                        Log.d(LOGTAG, "\ud83d\udce6 CHUNK 0 RECEIVED - This is the METADATA chunk!");
                        Log.d(LOGTAG, "\ud83d\udce6 Chunk 0 has routeInfo: " + route.hasRouteInfo());
                        if (route.hasRouteInfo()) {
                            RouteOuterClass.Route.RouteInfo routeInfo = route.getRouteInfo();
                            Log.d(LOGTAG, "\ud83d\udce6 Route metadata: name=" + routeInfo.getCallsign() + 
                                 ", uid=" + routeInfo.getUid() + 
                                 ", totalWaypoints=" + routeInfo.getTotalWaypoints());
                        }
                    }
                    
                    logDecryptDebug("Route chunk " + (chunkInfo.getChunkIndex() + 1) + "/" + chunkInfo.getTotalChunks() + " received" + 
                                   (chunkInfo.getChunkIndex() == 0 ? " (METADATA)" : ""));
                    
                    // Use ChunkAssembler to accumulate chunks
                    ChunkAssembler collector = ChunkAssembler.getInstance();
                    // The assembler is a singleton shared across decode calls and is given the
                    // sender's device value and callsign with each chunk. A null result means the
                    // route is not yet complete, and the partial route is not dispatched.
                    CotEvent assembledRoute = collector.processRouteChunk(route, packet.getContact().getDeviceCallsign(), packet.getContact().getCallsign());
                    
                    if (assembledRoute != null) {
                        Log.d(LOGTAG, "\u2705 Route fully assembled: " + assembledRoute.getUID());
                        logDecryptDebug("Route assembled: " + assembledRoute.getUID());
                        
                        // Mark route as complete before returning
                        String routeUID = assembledRoute.getUID();
                        try {
                            // The route is marked complete before it is returned. An exception
                            // from this call is ignored, so a completed route is still returned.
                            ChunkAssembler.getInstance().markComplete(routeUID);
                        } catch (Exception e) {
                            // ignored
                        }

                        MapView mapView = MapView.getMapView();
                        String sender = packet.getContact().getCallsign();
                        // A Toast must be shown from the UI thread, so the message is posted to
                        // the map view. The sender's callsign is captured in a local for the
                        // lambda.
                        mapView.post(() -> {
                            showMapItemToast(sender);
                        });

                        // This early return skips the shared tail, so the assembled route does not
                        // reach the CotMapComponent calls below; the caller receives it and must
                        // dispatch it.
                        return assembledRoute;
                    } else {
                        Log.d(LOGTAG, "\ud83d\udee3\ufe0f Route chunk stored, waiting for more chunks");
                        logDecryptDebug("Collecting route chunks: " + collector.getStatus());
                        return null; // Don't dispatch partial route
                    }
                }
                
                // Follows the same chunk flow as ROUTE but shows no toast and logs no assembler
                // status. A completed shape is also returned without passing through the shared
                // tail.
                case "SHAPE": {
                    // Processing shape chunk
                    Log.d(LOGTAG, "\ud83d\udd37 Processing Shape chunk");
                    RouteOuterClass.Shape shape = packet.getShape();
                    RouteOuterClass.Shape.ChunkInfo chunkInfo = shape.getChunkInfo();
                    
                    Log.d(LOGTAG, "\ud83d\udd37 Shape chunk details: shapeUid=" + chunkInfo.getShapeUid() + 
                         ", chunk " + (chunkInfo.getChunkIndex() + 1) + "/" + chunkInfo.getTotalChunks());
                    
                    // Special logging for chunk 0 (metadata)
                    if (chunkInfo.getChunkIndex() == 0) {
                        Log.d(LOGTAG, "\ud83d\udce6 SHAPE CHUNK 0 RECEIVED - METADATA present=" + shape.hasShapeInfo());
                    }
                    
                    CotEvent assembledShape = ChunkAssembler.getInstance().processShapeChunk(shape, packet.getContact().getDeviceCallsign(), packet.getContact().getCallsign());
                    if (assembledShape != null) {
                        Log.d(LOGTAG, "\u2705 Shape fully assembled: " + assembledShape.getUID());
                        logDecryptDebug("Shape assembled: " + assembledShape.getUID());
                        
                        // Mark shape as complete before returning
                        String shapeUID = assembledShape.getUID();
                        try {
                            ChunkAssembler.getInstance().markComplete(shapeUID);
                        } catch (Exception e) {
                            // ignored
                        }
                        
                        return assembledShape;
                    } else {
                        Log.d(LOGTAG, "\ud83d\udd37 Shape chunk stored, waiting for more chunks");
                        logDecryptDebug("Collecting shape chunks");
                        return null; // Don't dispatch partial shape
                    }
                }
                
                // HAIL is consumed here: processHailData builds and dispatches its own event, and
                // decode returns null, so the caller has nothing to show for this packet. Only an
                // exception breaks to the shared tail.
                case "HAIL": {
                    // Process HAIL data
                    Log.d(LOGTAG, "\ud83c\udfe5 Processing HAIL data message");
                    try {
                        RouteOuterClass.HailData hail = packet.getHail();
                        Log.d(LOGTAG, "\ud83c\udfe5 HAIL data: UID=" + hail.getUid() +
                                ", version=" + hail.getVersion() +
                                ", data length=" + hail.getData().length());

                        processHailData(hail.getUid(), hail.getVersion(), hail.getData());
                        return null; // Hail doesn't need to be returned as CoT event - it's processed internally
                    } catch (Exception e) {
                        Log.e(LOGTAG, "\u274c Failed to process HAIL data", e);
                    }
                    break;
                }

                // Fills the reused event as a GeoChat message and then breaks. The shared tail
                // attaches the detail, looks for route announcements and chunk requests in the
                // text, and relays the event.
                case "CHAT": {
                    // Build a complete CoT event for GeoChat
                    RouteOuterClass.Chat chat = packet.getChat();

                    // Generate unique message ID
                    String messageId = UUID.randomUUID().toString();

                    // Set up the event structure for GeoChat (reuse existing event)
                    event.setUID("GeoChat." + packet.getContact().getDeviceCallsign() + "." + messageId);
                    // The UID joins the sender's device value with a new random ID, so every
                    // received chat is a distinct event, even when the same text arrives twice.
                    event.setHow("h-g-i-g-o");
                    event.setType("b-t-f");

                    // Dummy point at 0,0 with very large circular errors (ce/le)
                    event.setPoint(new CotPoint(0.0, 0.0, 0.0, 9999999.0, 9999999.0));

                    // Add <__chat> element with its attributes
                    CotDetail chatElement = new CotDetail("__chat");
                    // chatroom takes the recipient's callsign, while id and uid1 take the
                    // recipient value from chat.getTo(); uid0 is the sender's device value.
                    chatElement.setAttribute("chatroom", chat.getToCallsign());
                    chatElement.setAttribute("id", chat.getTo());
                    chatElement.setAttribute("messageId", messageId);
                    chatElement.setAttribute("parent", "RootContactGroup");
                    chatElement.setAttribute("senderCallsign", packet.getContact().getCallsign());
                    chatElement.setAttribute("groupOwner", "false");

                    // Add <chatgrp> child element
                    CotDetail chatgrp = new CotDetail("chatgrp");
                    chatgrp.setAttribute("id", chat.getTo());
                    chatgrp.setAttribute("uid0", packet.getContact().getDeviceCallsign());
                    chatgrp.setAttribute("uid1", chat.getTo());
                    chatElement.addChild(chatgrp);

                    detail.addChild(chatElement);

                    // Message text goes in the <remarks> element
                    CotDetail remarksElement = new CotDetail("remarks");
                    // The remark time is the local time of receipt, not the sender's send time.
                    remarksElement.setAttribute("time", new CoordinatedTime().toString());
                    remarksElement.setInnerText(chat.getMessage());
                    remarksElement.setAttribute("source", "BAO.F.ATAK." + packet.getContact().getDeviceCallsign());
                    remarksElement.setAttribute("to", chat.getTo());

                    detail.addChild(remarksElement);

                    // Note: event.setDetail() will be called below with the main detail object
                    Log.d(LOGTAG, "Got GeoChat: " + chat.getMessage());
                    Log.d(LOGTAG, "\ud83d\udde8\ufe0f GeoChat details - to: " + chat.getTo() + ", toCallsign: " + chat.getToCallsign());
                    Log.d(LOGTAG, "\ud83d\udde8\ufe0f GeoChat CoT built - type: " + event.getType() + ", UID: " + event.getUID());
                    break;
                }
                // A PLI is dropped with null when the contact is missing entirely, when its device
                // value is empty, or when its callsign is empty; each case writes its own log
                // line.
                case "PLI": {
                    if (!packet.hasContact()) {
                        Log.e(LOGTAG, "\u274c PLI missing Contact message entirely");
                        logDecryptDebug("\u274c DECODE NULL: PLI missing Contact (packet size: " + data.length + " bytes)");
                        return null;
                    }

                    // Always set device UID (contact.uid) and use callsign for display
                    String pliDeviceUid = packet.getContact().getDeviceCallsign();
                    String pliCallsign = packet.getContact().getCallsign();

                    // Validate we have at least the device UID
                    if (pliDeviceUid == null || pliDeviceUid.isEmpty()) {
                        Log.e(LOGTAG, "\u274c PLI Contact missing device UID");
                        logDecryptDebug("\u274c DECODE NULL: PLI missing UID (packet size: " + data.length + " bytes)");
                        return null;
                    }

                    // Require a callsign
                    if (pliCallsign == null || pliCallsign.isEmpty()) {
                        Log.e(LOGTAG, "\u274c PLI Contact missing callsign");
                        logDecryptDebug("\u274c DECODE NULL: PLI missing callsign (packet size: " + data.length + " bytes)");
                        return null;
                    }
                    
                    Log.d(LOGTAG, "\ud83d\udce1 PLI decode - callsign: " + pliCallsign + ", UID: " + pliDeviceUid + " (length: " + pliDeviceUid.length() + ")");

                    // Get PLI data
                    RouteOuterClass.PliData pli = packet.getPli();

                    // Same 10^7 scaling as MinimalCot, so -1223456789 becomes -122.3456789. The
                    // PLI path applies no zero check, so a zero value is placed at 0.
                    double latitude = pli.getLatitudeI() / 1e7;
                    double longitude = pli.getLongitudeI() / 1e7;

                    // Build CoT event
                    event.setHow("m-g");
                    // Every PLI gets the same fixed type and how whatever the sender sends, and
                    // the device value becomes the event UID, so each new PLI from a device
                    // replaces that device's previous marker.
                    event.setType("a-f-G-U-C");
                    event.setUID(pliDeviceUid);
                    event.setPoint(new CotPoint(latitude, longitude, pli.getAltitude(), 999999, 999999));
                    
                    // Add contact with proper callsign
                    CotDetail pliContact = new CotDetail("contact");
                    pliContact.setAttribute("callsign", pliCallsign);
                    pliContact.setAttribute("endpoint", "0.0.0.0:4242:tcp");
                    detail.addChild(pliContact);
                    
                    // Add UID with proper callsign
                    CotDetail pliUid = new CotDetail("uid");
                    pliUid.setAttribute("Droid", pliCallsign);
                    detail.addChild(pliUid);
                    
                    // Add precision location
                    CotDetail pliPrecisionLoc = new CotDetail("precisionlocation");
                    pliPrecisionLoc.setAttribute("altsrc", "GPS");
                    pliPrecisionLoc.setAttribute("geopointsrc", "GPS");
                    detail.addChild(pliPrecisionLoc);
                    
                    // Add status/battery
                    addStatusDetail(detail, packet);
                    
                    // Add group info (team and role)
                    CotDetail group = new CotDetail("__group");
                    // One value packs two 4-bit fields. Example: 0x25 gives team 5 (Red) from the
                    // low nibble and role 2 (Team Lead) from the high nibble. Both values fall
                    // between 0 and 15.
                    int teamRole = pli.getTeamRole();
                    int teamIndex = teamRole & 0x0F;        // Lower 4 bits = team
                    int roleIndex = (teamRole >> 4) & 0x0F; // Upper 4 bits = role
                    Log.d(LOGTAG, "\ud83d\udce6 PLI decompress: byte=0x" + String.format("%02X", teamRole) + " \u2192 team=" + teamIndex + ", role=" + roleIndex);
                    logDecryptDebug("\ud83d\udce6 PLI decompress: 0x" + String.format("%02X", teamRole) + " \u2192 team=" + teamIndex + ", role=" + roleIndex);
                    // Team names (must match encoding exactly)
                    String[] teamNames = {"Unspecified Color", "White", "Yellow", "Orange", "Magenta", "Red", "Maroon", "Purple", "Dark Blue", "Blue", "Cyan", "Teal", "Green", "Dark Green", "Brown"};
                    // Role names (must match encoding exactly)
                    String[] roleNames = {"Unspecified", "Team Member", "Team Lead", "HQ", "Sniper", "Medic", "Forward Observer", "RTO", "K9"};
                    // teamNames has 15 entries (0 to 14), so only team 15 falls back to Cyan.
                    // roleNames has 9 entries (0 to 8), so roles 9 through 15 fall back to Team
                    // Member.
                    String teamName = (teamIndex >= 0 && teamIndex < teamNames.length) ? teamNames[teamIndex] : "Cyan";
                    String roleName = (roleIndex >= 0 && roleIndex < roleNames.length) ? roleNames[roleIndex] : "Team Member";
                    group.setAttribute("name", teamName);
                    group.setAttribute("role", roleName);
                    detail.addChild(group);
                    logDecryptDebug("\ud83c\udfa8 PLI group: team='" + teamName + "', role='" + roleName + "'");

                    // Add status
                    if (packet.hasStatus() && detail.getChild("status") == null) {
                        // Reached only when addStatusDetail added no status element, which happens
                        // when the battery is 0 or above 100. This copy writes the raw value, so a
                        // battery of 0 still appears as "0".
                        CotDetail statusDetail = new CotDetail("status");
                        int statusBatt = packet.getStatus().getBattery();
                        statusDetail.setAttribute("battery", String.valueOf(statusBatt));
                        detail.addChild(statusDetail);
                    }

                    // Add track
                    CotDetail track = new CotDetail("track");
                    // ".0" is appended as text to the value as received, so a course of 270
                    // becomes "270.0".
                    track.setAttribute("course", pli.getCourse() + ".0");
                    track.setAttribute("speed", pli.getSpeed() + ".0");
                    detail.addChild(track);

                    // These takv values are fixed strings that describe no data from the packet;
                    // every received PLI carries the same ones.
                    CotDetail takv = new CotDetail("takv");
                    takv.setAttribute("platform", "DMRCOT");
                    takv.setAttribute("version", "2.0");
                    takv.setAttribute("device", "Ulefone");
                    takv.setAttribute("os", "1");
                    detail.addChild(takv);

                    break;
                }
                // Handled through dmrcotInstance's handler, not the static cotHandler. The request
                // is ignored when either reference is null, and decode always returns null for
                // this payload.
                case "CHUNK_REQUEST": {
                    RouteOuterClass.ChunkRequest chunkRequest = packet.getChunkRequest();
                    Log.d(LOGTAG, "\ud83d\udce8 Received chunk request for route: " + chunkRequest.getRouteUid());
                    logDecryptDebug("Chunk request received for route: " + chunkRequest.getRouteUid());
                    if (dmrcotInstance != null && dmrcotInstance.getCotHandler() != null) {
                        dmrcotInstance.getCotHandler().handleChunkRequest(chunkRequest);
                    }
                    return null;
                }
                // Builds and returns its own event, so video skips the shared tail. Exceptions in
                // this branch go to the outer catch.
                case "VIDEO": {
                    Log.d(LOGTAG, "\ud83c\udfa5 Processing Video chunk");
                    RouteOuterClass.Video video = packet.getVideo();
                    RouteOuterClass.Video.ChunkInfo chunkInfo = video.getChunkInfo();

                    Log.d(LOGTAG, "\ud83c\udfa5 Video chunk details: videoUid=" + chunkInfo.getVideoUid() +
                         ", chunk " + (chunkInfo.getChunkIndex() + 1) + "/" + chunkInfo.getTotalChunks());

                    RouteOuterClass.Video.VideoInfo videoInfo = video.getVideoInfo();

                    // Reassemble the address from its parts if it was split
                    String address = videoInfo.getAddress();
                    // The address parts are joined in order, with no separator, only when the
                    // single address field is empty. Example: parts "ab" and "cd" give "abcd".
                    if (address.isEmpty() && videoInfo.getAddressPartsCount() > 0) {
                        StringBuilder addressBuilder = new StringBuilder();
                        for (int i = 0; i < videoInfo.getAddressPartsCount(); i++) {
                            addressBuilder.append(videoInfo.getAddressParts(i));
                        }
                        address = addressBuilder.toString();
                    }

                    CotEvent videoEvent = new CotEvent();
                    // Time and start come from the sender's timestamp and stale from the sender's
                    // stale value, unlike the other payload kinds, which use the local clock.
                    CoordinatedTime videoTime = new CoordinatedTime(videoInfo.getTimestamp());
                    videoEvent.setUID(videoInfo.getUid());
                    videoEvent.setType("b-i-v");
                    videoEvent.setTime(videoTime);
                    videoEvent.setStart(videoTime);
                    videoEvent.setStale(new CoordinatedTime(videoInfo.getStale()));
                    videoEvent.setHow("m-g");
                    // The point is a placeholder at 0,0 with large error values. Unlike the chat
                    // placeholder, its height is also 9999999.
                    videoEvent.setPoint(new CotPoint(0.0, 0.0, 9999999.0, 9999999.0, 9999999.0));

                    CotDetail videoDetail = new CotDetail("detail");

                    CotDetail videoContact = new CotDetail("contact");
                    videoContact.setAttribute("callsign", videoInfo.getCallsign());
                    videoDetail.addChild(videoContact);

                    CotDetail videoLink = new CotDetail("link");
                    videoLink.setAttribute("uid", videoInfo.getUid());
                    videoLink.setAttribute("production_time", videoTime.toString());
                    videoLink.setAttribute("relationship", "p-p");
                    videoLink.setAttribute("parent_callsign", "DRAW");
                    videoDetail.addChild(videoLink);

                    CotDetail videoElement = new CotDetail("__video");
                    CotDetail connectionEntry = new CotDetail("ConnectionEntry");
                    connectionEntry.setAttribute("networkTimeout", String.valueOf(videoInfo.getNetworkTimeout()));
                    connectionEntry.setAttribute("uid", videoInfo.getUid());
                    // Null text fields become empty strings, so every attribute of ConnectionEntry
                    // is always written.
                    connectionEntry.setAttribute("path", videoInfo.getPath() == null ? "" : videoInfo.getPath());
                    connectionEntry.setAttribute("protocol", videoInfo.getProtocol() == null ? "" : videoInfo.getProtocol());
                    connectionEntry.setAttribute("bufferTime", String.valueOf(videoInfo.getBufferTime()));
                    connectionEntry.setAttribute("address", address == null ? "" : address);
                    connectionEntry.setAttribute("port", String.valueOf(videoInfo.getPort()));
                    connectionEntry.setAttribute("roverPort", String.valueOf(videoInfo.getRoverPort()));
                    // The two flags use different encodings: rtspReliable is written as "1"/"0"
                    // and ignoreEmbeddedKLV as "true"/"false".
                    connectionEntry.setAttribute("rtspReliable", videoInfo.getRtspReliable() ? "1" : "0");
                    connectionEntry.setAttribute("ignoreEmbeddedKLV", videoInfo.getIgnoreEmbeddedKlv() ? "true" : "false");
                    connectionEntry.setAttribute("alias", videoInfo.getAlias() == null ? "" : videoInfo.getAlias());
                    videoElement.addChild(connectionEntry);
                    videoDetail.addChild(videoElement);

                    videoEvent.setDetail(videoDetail);
                    return videoEvent;
                }
                // An unmatched payload leaves the reused event with only its time, version and
                // access fields set, and it still continues to the shared tail.
                default:
                    Log.d(LOGTAG, "Don't know WTF this is " + packet.getPayloadVariantCase().name());
                    break;
            }
            // Shared tail. It is reached by CHAT, PLI and default, and by DETAIL, MINIMAL_COT,
            // GENERIC_COT and HAIL when those fail. ROUTE, SHAPE, CHUNK_REQUEST and VIDEO always
            // return before this point.
            event.setDetail(detail);

            // Log __group for debugging
            if (event.getDetail() != null && event.getDetail().getChild("__group") != null) {
                // This only writes logs. Chat events have no __group child, so the not-found line
                // is written for every chat.
                String teamAttr = event.getDetail().getChild("__group").getAttribute("name");
                String roleAttr = event.getDetail().getChild("__group").getAttribute("role");
                logDecryptDebug("\u2705 CoT __group set: team='" + teamAttr + "', role='" + roleAttr + "'");
            } else {
                logDecryptDebug("\u274c CoT __group NOT FOUND after setDetail!");
            }

            // Special handling for GeoChat messages
            if ("b-t-f".equals(event.getType()) && packet.hasChat()) {
                // Only events built by the CHAT branch carry the b-t-f type together with a chat
                // payload, so this block runs for chats alone.
                RouteOuterClass.Chat chat = packet.getChat();
                
                // Check if this GeoChat is actually a chunk request
                Log.d(LOGTAG, "\ud83d\udd0d Checking GeoChat message for chunk request: \"" + chat.getMessage() + "\"");
                
                // A message containing ROUTE_INCOMING: anywhere sets the shared chunking flag in
                // CoTHandler, posts a toast, and starts a timer that clears the flag after 60 s if
                // it is still set. The chat itself is still relayed below.
                if (chat.getMessage() != null && chat.getMessage().contains("ROUTE_INCOMING:")) {
                    Log.d(LOGTAG, "\ud83d\udce2 Route announcement received! Preparing to receive route...");

                    CoTHandler.setChunkingInProgress(true);
                    Log.d(LOGTAG, "\ud83d\uded1 Set chunking flag - stopping PLI transmissions");

                    MapView mapView = MapView.getMapView();
                    mapView.post(() -> {
                        showRouteIncomingToast();
                    });

                    // Log it
                    logDecryptDebug("\ud83d\udce2 Route announcement - RX mode active");

                    // A plain new thread keeps decode from blocking during the 60 s sleep. Each
                    // announcement starts its own timer, so repeated announcements each run a
                    // separate timer.
                    new Thread(() -> {
                        awaitRouteTimeout();
                    }).start();

                } else if (chat.getMessage() != null && chat.getMessage().startsWith("CHUNK_REQUEST:")) {
                    // Handle chunk request separately
                    Log.d(LOGTAG, "\ud83d\udce8 This is a chunk request - handling it");
                    // Unlike the contains test above, a chunk request must start with its prefix.
                    // After the request is handled, the message still goes on to the relay as an
                    // ordinary chat.
                    processChunkRequestMessage(chat.getMessage(), packet.getContact().getDeviceCallsign());
                    Log.d(LOGTAG, "\u2705 Chunk request processed, will display in GeoChat");
                    // Continue to normal processing (will be displayed as chunk request message in GeoChat)
                } else {
                    Log.d(LOGTAG, "\u2705 Regular GeoChat message - NOT a chunk request, proceeding normally");
                }
            }


            // The XML text is built here only for logging. Chats are cut to 500 characters, and
            // all other events are logged in full.
            String cotXml = event.toString();

            if ("b-t-f".equals(event.getType())) {
                Log.d(LOGTAG, "\ud83d\udde8\ufe0f GeoChat CoT XML (first 500 chars): " + cotXml.substring(0, Math.min(500, cotXml.length())));
            } else {
                Log.d(LOGTAG, cotXml);
            }

            // Check if server relay is enabled
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    MapView.getMapView().getContext());
            // Server relay defaults to on when the preference has never been set.
            boolean enableServerRelay = prefs.getBoolean("plugin_dmrcot_server_relay", true);
            if (dmrcotInstance != null) {
                dmrcotInstance.addDebugLog("RELAY", "Server relay " + (enableServerRelay ? "ENABLED" : "DISABLED") + " for " + event.getType());
            }

            // Always relay to local ATAK map components
            CotMapComponent.c().h().a(event);

            // Only forward to TAK servers if server relay is enabled
            if (enableServerRelay) {
                try {
                    // A failure in this call is logged and does not stop the event being returned
                    // to the caller.
                    CotMapComponent.c().i().a(event);
                    if (dmrcotInstance != null) {
                        dmrcotInstance.addDebugLog("RELAY", "\u2705 Relayed " + event.getType() + " to TAK servers");
                    }
                    Log.d(LOGTAG, "\u2705 Server relay: forwarded " + event.getType() + " from " + event.getUID() + " to TAK servers");
                } catch (Exception e) {
                    Log.e(LOGTAG, "Failed to relay CoT to servers", e);
                    if (dmrcotInstance != null) {
                        dmrcotInstance.addDebugLog("RELAY", "\u274c Failed to relay: " + e.getMessage());
                    }
                }
            }
            // Log what we're returning
            try {
                StringBuilder cotXmlLog = new StringBuilder();
                // The __group element is cut out of the built XML from "<__group" through the next
                // "/>". Example: in "<a><__group name='Red'/></a>", startIdx is 3 and endIdx
                // points just past "/>".
                event.buildXml(cotXmlLog);
                String xmlOutput = cotXmlLog.toString();
                if (xmlOutput.contains("__group")) {
                    int startIdx = xmlOutput.indexOf("<__group");
                    // If no "/>" follows, indexOf returns -1 and endIdx becomes 1. That fails the
                    // bound check, so nothing is logged instead of a bad substring being taken.
                    int endIdx = xmlOutput.indexOf("/>", startIdx) + 2;
                    if (endIdx > startIdx && endIdx < xmlOutput.length()) {
                        logDecryptDebug("\ud83d\udcc4 CoT XML __group: " + xmlOutput.substring(startIdx, endIdx));
                    }
                } else {
                    logDecryptDebug("\u274c No __group in final CoT XML!");
                }
            } catch (Exception e) {
                logDecryptDebug("\u26a0\ufe0f Could not extract CoT XML: " + e.getMessage());
            }

            return event;

        } catch (Exception e) {
            // Any exception not caught inside, including header reads and array allocation, lands
            // here, and the method then falls through to the final null return.
            Log.e(LOGTAG, "Failed to decode CoT: " + HexUtils.bytesToHex(data), e);
            logDecryptDebug("\u274c DECODE EXCEPTION: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            e.printStackTrace();
        }

        Log.d(LOGTAG, "\u274c Reached end of decode method - returning null");
        // data[1] exists here because the earlier length check guaranteed at least 10 bytes.
        logDecryptDebug("\u274c DECODE NULL: Reached end of method (packet size: " + data.length + " bytes, type: " + String.format("0x%02X", data[1] & 0xFF) + ")");
        return null;
    }
    
    /**
     * Adds a status element only for a battery value from 1 to 100. Example: 57 is written, while
     * 0, 101 or a packet without status adds nothing.
     */
    private static void addStatusDetail(CotDetail detail, RouteOuterClass.TakPacket packet) {
        if (packet.hasStatus()) {
            int battery = packet.getStatus().getBattery();
            if (battery > 0 && battery <= 100) {
                CotDetail status = new CotDetail("status");
                status.setAttribute("battery", String.valueOf(battery));
                detail.addChild(status);
            }
        }
    }

    /**
     * Every message is tagged DECRYPT whatever its subject. Without a dmrcotInstance the call does
     * nothing.
     */
    private static void logDecryptDebug(String message) {
        if (dmrcotInstance != null) {
            dmrcotInstance.addDebugLog("DECRYPT", message);
        }
    }

    /**
     * Create and dispatch HAIL data update to update the contact with medical info
     */
    private static void dispatchHailUpdate(String uid, String version, String data) {
        // Builds a separate event that reuses the HAIL UID and the same type as PLI events, with a
        // placeholder point and a stale time 60 minutes out. Any exception is only logged, so the
        // caller never learns that the update failed.
        try {
            // Create a CoT event specifically for hail data updates
            CotEvent hailEvent = new CotEvent();

            // Set standard CoT properties
            CoordinatedTime time = new CoordinatedTime();
            hailEvent.setTime(time);
            hailEvent.setStart(time);
            hailEvent.setStale(time.addMinutes(60)); // Keep alive for 1 hour
            hailEvent.setVersion("2.0");
            hailEvent.setAccess("Undefined");

            // Use existing contact UID for the update
            hailEvent.setUID(uid);
            hailEvent.setType("a-f-G-U-C"); // Friendly ground unit (same as PLI)
            hailEvent.setHow("h-g-i-g-o");
            hailEvent.setPoint(new CotPoint(0, 0, 0, 9999999, 9999999)); // Placeholder position

            // Build detail with hail information
            CotDetail detail = new CotDetail("detail");

            // Add hail element with all the medical data
            CotDetail hailDetail = new CotDetail("__hail");
            hailDetail.setAttribute("version", version);

            // Store the entire hail payload as element text
            hailDetail.setInnerText(data);

            detail.addChild(hailDetail);

            // Add remarks to show this was a hail update
            CotDetail remarksDetail = new CotDetail("remarks");
            remarksDetail.setInnerText("Medical data updated via DMR");
            remarksDetail.setAttribute("source", "DMRCOT-HAIL");
            detail.addChild(remarksDetail);

            hailEvent.setDetail(detail);

            // Dispatch the hail event to ATAK
            dispatchHailCot(hailEvent);

            Log.d(LOGTAG, "\ud83c\udfe5 Created HAIL update CoT for " + uid + " with " + data.length() + " chars of data");
            logDecryptDebug("\ud83c\udfe5 Dispatched HAIL CoT update for " + uid);

        } catch (Exception e) {
            Log.e(LOGTAG, "\u274c Failed to create HAIL update CoT for " + uid, e);
            logDecryptDebug("\u274c HAIL CoT creation failed: " + e.getMessage());
        }
    }

    /**
     * Dispatch a HAIL CoT event through the internal ATAK dispatcher
     */
    private static void dispatchHailCot(CotEvent hailEvent) {
        // Both lookups are null-checked and every exception is caught, so a failed dispatch only
        // writes logs and returns normally.
        try {
            // Check if CotMapComponent instance is available
            if (CotMapComponent.c() != null) {
                // Get the internal dispatcher
                com.atakmap.comms.e internalDispatcher = CotMapComponent.h();

                if (internalDispatcher != null) {
                    internalDispatcher.a(hailEvent);
                    Log.d(LOGTAG, "\ud83c\udfe5 HAIL CoT dispatched successfully for UID: " + hailEvent.getUID());
                    logDecryptDebug("\u2705 HAIL CoT dispatched to ATAK");
                } else {
                    Log.e(LOGTAG, "\u274c Could not get internal CoT dispatcher for HAIL update");
                    logDecryptDebug("\u274c No internal dispatcher available");
                }
            } else {
                Log.e(LOGTAG, "\u274c CotMapComponent instance is null - cannot dispatch HAIL CoT");
                logDecryptDebug("\u274c CotMapComponent not available");
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "\u274c Failed to dispatch HAIL CoT event", e);
            logDecryptDebug("\u274c HAIL dispatch failed: " + e.getMessage());
        }
    }

    /**
     * Process chunk request message in any channel
     */
    private static void processChunkRequestMessage(String message, String senderUID) {
        // Message format is CHUNK_REQUEST:<uid>:<indexes>. Example: "CHUNK_REQUEST:r1:0,3,7"
        // splits into ["CHUNK_REQUEST", "r1", "0,3,7"], which gives route r1 and indexes [0, 3,
        // 7].
        try {
            Log.d(LOGTAG, "\ud83d\udce8 Handling chunk request: " + message);
            Log.d(LOGTAG, "\ud83d\udce8 cotHandler is " + (cotHandler != null ? "available" : "NULL"));

            // Parse chunk requests: "CHUNK_REQUEST:uid:0,3,7"
            String[] parts = message.split(":");
            // Fewer than three colon-separated parts, or a different first token, only logs an
            // error. "CHUNK_REQUEST:r1" with no index list is therefore rejected.
            if (parts.length >= 3 && parts[0].equals("CHUNK_REQUEST")) {
                String originalUID = parts[1];
                String[] chunkIndices = parts[2].split(",");

                Log.d(LOGTAG, "\ud83d\udce8 Chunk request for route: " + originalUID + ", chunks: " + parts[2] + " from: " + senderUID);

                // Resend the requested chunks from the CoTHandler's chunk history
                if (cotHandler != null) {
                    Log.d(LOGTAG, "\u2705 cotHandler available, parsing chunk indices...");
                    List<Integer> chunkIndicesList = new ArrayList<>();

                    // Collect all valid chunk indices
                    for (String indexStr : chunkIndices) {
                        try {
                            // Each entry is trimmed before parsing, so " 3" becomes 3. Entries
                            // that do not parse are logged and skipped: "0,x,7" yields [0, 7].
                            int index = Integer.parseInt(indexStr.trim());
                            chunkIndicesList.add(index);
                        } catch (NumberFormatException e) {
                            Log.e(LOGTAG, "Invalid chunk index: " + indexStr);
                        }
                    }

                    // Call resendChunks with all indices at once
                    Log.d(LOGTAG, "\ud83d\udce4 Calling resendChunks with " + chunkIndicesList.size() + " chunks: " + chunkIndicesList);
                    // All indexes go to resendChunks in one call. If none parsed, the empty list
                    // is still passed on and the toast reports 0 chunks.
                    cotHandler.resendChunks(originalUID, chunkIndicesList);
                    MapView mapView = MapView.getMapView();
                    mapView.post(() -> {
                        showResendToast(chunkIndicesList, senderUID);
                    });
                } else {
                    Log.e(LOGTAG, "\u274c CoTHandler is NULL - cannot resend chunks!");
                    Log.e(LOGTAG, "\u274c This usually means DMRDecoder.setCotHandler() wasn't called");
                    MapView mapView = MapView.getMapView();
                    mapView.post(() -> {
                        showHandlerMissingToast();
                    });
                }
            } else {
                Log.e(LOGTAG, "Invalid chunk request format");
            }

        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to handle chunk request", e);
        }
    }
    
    /**
     * Add route links or shape geometry to CoT detail, depending on the shape type
     */
    private static void addRouteShapeDetail(RouteOuterClass.MinimalCot minimalCot, CotDetail detail) {
        // Only four shape types add anything: route, polygon, line, and rectangle with at least
        // four points. Any other type, a rectangle with fewer points, or no route points leaves
        // the detail untouched.
        try {
            if (minimalCot.getRoutePointsCount() > 0) {
                String shapeType = minimalCot.getShapeType();
                Log.d(LOGTAG, "\ud83d\uddfa\ufe0f Decoding " + minimalCot.getRoutePointsCount() + " route points for shape type: " + shapeType);
                
                // Handle different shape types using ATAK SDK structure
                if ("route".equals(shapeType)) {
                    // Routes use linear link format - connects waypoints
                    for (RouteOuterClass.Point routePoint : minimalCot.getRoutePointsList()) {
                        // Create link element with relation="c"
                        CotDetail route_link = new CotDetail("link");
                        // Each waypoint becomes one link child with relation c, and the links are
                        // added in the order of the route points.
                        route_link.setAttribute("relation", "c");
                        route_link.setAttribute("type", "a-f-G-E-V-A");
                        
                        // Use waypoint name as UID
                        if (!routePoint.getName().isEmpty()) {
                            // A waypoint name becomes the link uid. Unnamed waypoints get a new
                            // random uid each time the packet is decoded, so the same route
                            // received twice gets different link uids.
                            route_link.setAttribute("uid", routePoint.getName());
                        } else {
                            route_link.setAttribute("uid", "route-wp-" + UUID.randomUUID());
                        }
                        
                        detail.addChild(route_link);
                        Log.d(LOGTAG, "\ud83d\udd17 Added route link: " + route_link.getAttribute("uid"));
                    }
                } else if ("polygon".equals(shapeType)) {
                    // Polygons use <polygon> with vertices attribute
                    StringBuilder vertices = new StringBuilder();
                    // Vertices are written as lat,lon,hae triples separated by single spaces, with
                    // no space before the first. Latitude and longitude use the same 10^7 scaling
                    // as the main point.
                    for (int i = 0; i < minimalCot.getRoutePointsCount(); i++) {
                        RouteOuterClass.Point pt = minimalCot.getRoutePoints(i);
                        double lat = pt.getLatitudeI() / 1e7;
                        double lon = pt.getLongitudeI() / 1e7;
                        double hae = pt.getAltitude();
                        if (i > 0) vertices.append(" ");
                        vertices.append(lat).append(",").append(lon).append(",").append(hae);
                    }
                    
                    CotDetail polygon = new CotDetail("polygon");
                    polygon.setAttribute("vertices", vertices.toString());
                    detail.addChild(polygon);
                    Log.d(LOGTAG, "\ud83d\udd3a Added polygon <polygon> with " + minimalCot.getRoutePointsCount() + " vertices (ATAK SDK format)");
                    
                } else if ("line".equals(shapeType)) {
                    // Lines use <shape> with polyline attribute
                    StringBuilder polylineCoords = new StringBuilder();
                    // Same triple format as polygon, but the text goes into the polyline attribute
                    // of a shape element.
                    for (int i = 0; i < minimalCot.getRoutePointsCount(); i++) {
                        RouteOuterClass.Point pt = minimalCot.getRoutePoints(i);
                        double lat = pt.getLatitudeI() / 1e7;
                        double lon = pt.getLongitudeI() / 1e7;
                        double hae = pt.getAltitude();
                        if (i > 0) polylineCoords.append(" ");
                        polylineCoords.append(lat).append(",").append(lon).append(",").append(hae);
                    }
                    
                    CotDetail shape = new CotDetail("shape");
                    shape.setAttribute("polyline", polylineCoords.toString());
                    detail.addChild(shape);
                    Log.d(LOGTAG, "\ud83d\udcd0 Added line <shape> with " + minimalCot.getRoutePointsCount() + " points (ATAK SDK format)");
                    
                } else if ("rectangle".equals(shapeType) && minimalCot.getRoutePointsCount() >= 4) {
                    // Rectangles use <shape> with polyline (4 corners + close)
                    StringBuilder polylineCoords = new StringBuilder();
                    // At most five points are used. Four points are closed by repeating point 0,
                    // which gives five coordinates. Five or more points are cut to the first five
                    // and not closed, so with six points the sixth is dropped.
                    int pointsToInclude = Math.min(minimalCot.getRoutePointsCount(), 5);
                    
                    for (int i = 0; i < pointsToInclude; i++) {
                        RouteOuterClass.Point pt = minimalCot.getRoutePoints(i);
                        double lat = pt.getLatitudeI() / 1e7;
                        double lon = pt.getLongitudeI() / 1e7;
                        double hae = pt.getAltitude();
                        if (i > 0) polylineCoords.append(" ");
                        polylineCoords.append(lat).append(",").append(lon).append(",").append(hae);
                    }
                    
                    // Close the rectangle if we only have 4 points
                    if (pointsToInclude == 4) {
                        // Appending the first corner again ends the polyline where it began,
                        // closing the outline.
                        RouteOuterClass.Point pt = minimalCot.getRoutePoints(0);
                        double lat = pt.getLatitudeI() / 1e7;
                        double lon = pt.getLongitudeI() / 1e7;
                        double hae = pt.getAltitude();
                        polylineCoords.append(" ").append(lat).append(",").append(lon).append(",").append(hae);
                    }
                    
                    CotDetail shape = new CotDetail("shape");
                    shape.setAttribute("polyline", polylineCoords.toString());
                    detail.addChild(shape);
                    Log.d(LOGTAG, "\ud83d\udd37 Added rectangle <shape> with " + pointsToInclude + " points (ATAK SDK format)");
                }
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "\u274c Failed to decode route/shape data", e);
        }
    }
    
    /**
     * Check whether a string is a known ATAK color name
     */
    private static boolean isKnownColorName(String colorName) {
        // ATAK standard color names
        String[] knownColors = {
            "White", "Yellow", "Orange", "Magenta", "Red", "Maroon", "Purple",
            "Dark Blue", "Blue", "Cyan", "Teal", "Green", "Dark Green", "Brown"
        };
        
        // Matches case-insensitively against 14 names, so "dark blue" matches "Dark Blue".
        // "Unspecified Color" from the PLI team list is not among them. A null argument makes
        // equalsIgnoreCase return false, so the method returns false.
        for (String known : knownColors) {
            if (known.equalsIgnoreCase(colorName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Add visual properties (color/stroke) to CoT detail
     */
    private static void addVisualDetail(RouteOuterClass.MinimalCot minimalCot, CotDetail detail) {
        try {
            // Add color detail with full ARGB value in hex format - only if set
            if (minimalCot.getColorArgb() != 0) {
                CotDetail colorDetail = new CotDetail("color");
                // The value is written as 0x plus eight uppercase hex digits, such as 0xFF00FF00.
                // A value of 0 counts as unset and adds no color element.
                String colorHex = String.format("0x%08X", minimalCot.getColorArgb());
                colorDetail.setAttribute("argb", colorHex);
                detail.addChild(colorDetail);
                Log.d(LOGTAG, "\ud83c\udfa8 Added color: " + colorHex);
            }

            // Add stroke detail with width - only if set
            if (minimalCot.getStrokeWidth() > 0) {
                // Only a positive width adds a stroke element; zero or negative widths are left
                // out.
                CotDetail strokeDetail = new CotDetail("stroke");
                strokeDetail.setAttribute("weight", String.valueOf(minimalCot.getStrokeWidth()));
                detail.addChild(strokeDetail);
                Log.d(LOGTAG, "\u270f\ufe0f Added stroke width: " + minimalCot.getStrokeWidth());
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "\u274c Failed to decode visual properties", e);
        }
    }

    /**
     * Must run on the UI thread; decode calls it only through mapView.post.
     */
    private static void showMapItemToast(String sender) {
        MapView mapView = MapView.getMapView();
        Toast.makeText(mapView.getContext(), "Map item received from " + sender, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show toast when route is incoming
     */
    private static void showRouteIncomingToast() {
        MapView mapView = MapView.getMapView();
        Toast.makeText(mapView.getContext(), "\ud83d\udce2 Route incoming - radio receiving mode", Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on its own thread, started for each route announcement. After 60000 ms it clears the
     * chunking flag only if the flag is still set. An interrupt ends the wait silently and leaves
     * the flag as it is.
     */
    private static void awaitRouteTimeout() {
        try {
            Thread.sleep(60000);
            // Route should be done by now, reset flag if still set
            if (CoTHandler.isChunkingInProgress()) {
                Log.d(LOGTAG, "\u23f1\ufe0f Route receive timeout - clearing chunking flag");
                CoTHandler.setChunkingInProgress(false);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Show toast when resending chunks
     */
    private static void showResendToast(List<Integer> chunkIndices, String senderUID) {
        MapView mapView = MapView.getMapView();
        Toast.makeText(mapView.getContext(),
                "\ud83d\udce4 Resending " + chunkIndices.size() + " chunk(s) to " + senderUID,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Show toast if chunk resend fails because handler is missing
     */
    private static void showHandlerMissingToast() {
        MapView mapView = MapView.getMapView();
        Toast.makeText(mapView.getContext(),
                "\u274c Cannot resend chunks - handler not initialized",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Process HAIL data and dispatch it as a contact update
     */
    private static void processHailData(String uid, String version, String hailData) {
        // A null UID, or data that is null or blank, is rejected with a warning before any event
        // is built. A null version is not checked here.
        if (uid == null || hailData == null || hailData.trim().isEmpty()) {
            Log.w(LOGTAG, "\u26a0\ufe0f Invalid HAIL data - uid or data is null/empty");
            return;
        }

        try {
            Log.d(LOGTAG, "\ud83c\udfe5 Processing HAIL data for UID: " + uid);
            logDecryptDebug("\ud83c\udfe5 Received HAIL data for " + uid + " (" + hailData.length() + " chars)");

            // Create a CoT update dispatch for the contact with hail data
            dispatchHailUpdate(uid, version, hailData);

            Log.d(LOGTAG, "\ud83c\udfe5 HAIL data successfully processed and dispatched for " + uid);
            logDecryptDebug("\ud83c\udfe5 HAIL data attached to contact " + uid);

        } catch (Exception e) {
            Log.e(LOGTAG, "\u274c Failed to process HAIL data for " + uid, e);
            logDecryptDebug("\u274c HAIL processing failed for " + uid + ": " + e.getMessage());
        }
    }

    /**
     * Must be called before chat-based chunk requests arrive. Until then,
     * processChunkRequestMessage shows the missing-handler toast and resends nothing.
     */
    public static void setCotHandler(CoTHandler handler) {
        cotHandler = handler;
    }

    /**
     * Sets the DMRCOT instance used for debug logging.
     */
    public static void setDmrcotInstance(DMRCOT dmr) {
        // Replacing or clearing this reference affects every later decode call, because the field
        // is static and shared.
        dmrcotInstance = dmr;
    }
}
