/*
 * Rebuilds a CoT event from a radio frame received over the DMR link. The command byte at index 1
 * picks the branch, and only 0x2D frames produce an event. For those frames, a big-endian length
 * field gives the size of a protobuf TakPacket that starts at offset 13. The packet's payload
 * variant then decides whether a position report, a GeoChat message or a bare event is built. Any
 * exception while parsing is logged with a hex dump of the frame, and the method returns null.
 */
package com.garvoto.dmrcot;

import android.util.Log;

import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;
import com.atakmap.coremap.maps.time.CoordinatedTime;

import java.nio.ByteBuffer;
import java.util.UUID;

import talvator.DMRTAK.HexUtils;
import talvator.DMRTAK.RouteOuterClass;

public class DMRDecoder {
    private static final String LOGTAG = "DMRDecoder";
    /**
     * Returns null for short frames, for unhandled command bytes and for frames that fail to
     * parse.
     */
    public static CotEvent decode(byte[] packet) {
        if (packet.length < 10)
            return null;
        // Frames with command 0x2C, the same command DMREncoder uses for outgoing SMS frames, are
        // ignored. Any other command except 0x2D falls out of the switch to the final return null.
        switch (packet[1]) {
            case 0x2C:
                return null;
            case 0x2D:
                try {
                    // Build a basic CoT Event, details are added below
                    CotEvent event = new CotEvent();
                    CoordinatedTime now = new CoordinatedTime();
                    event.setTime(now);
                    event.setStart(now);
                    event.setStale(now.addMinutes(10));
                    event.setVersion("2.0");
                    event.setAccess("Undefined");
                    CotDetail cotDetail = new CotDetail("detail");

                    ByteBuffer bytes = ByteBuffer.wrap(packet);
                    // ByteBuffer reads big-endian by default, so bytes 6 and 7 form the length.
                    // Five is subtracted to get the protobuf size. For example, a field of 45
                    // copies 40 bytes from offsets 13 through 52.
                    short payloadSize = bytes.getShort(6);
                    // If the field is below 5, the array size is negative, and if the frame is
                    // shorter than 13 plus the size, get throws. The catch below handles both
                    // cases, and the method returns null.
                    byte[] payload = new byte[payloadSize - 5];
                    bytes.position(13);
                    bytes.get(payload, 0, payloadSize - 5);
                    RouteOuterClass.TakPacket p = RouteOuterClass.TakPacket.parseFrom(payload);
                    switch (p.getPayloadVariantCase().name()) {
                        case "PLI":
                            RouteOuterClass.PliData pli = p.getPli();
                            // Coordinates are sent as degrees * 1e7
                            double _lat = pli.getLatitudeI() / 1e7;
                            // For example, a raw latitude of 374221234 becomes 37.4221234 degrees.
                            double _lon = pli.getLongitudeI() / 1e7;
                            event.setHow("m-g"); // m-g = machine generated (GPS)
                            event.setType("a-f-G-U-C");
                            event.setUID(p.getContact().getDeviceCallsign());
                            event.setPoint(new CotPoint(_lat,_lon,pli.getAltitude(),999999,999999));

                            CotDetail contact = new CotDetail("contact");
                            contact.setAttribute("callsign",p.getContact().getCallsign());
                            contact.setAttribute("endpoint","0.0.0.0:4242:tcp"); // Talk to us directly
                            cotDetail.addChild(contact);

                            CotDetail uid = new CotDetail("uid");
                            uid.setAttribute("Droid",p.getContact().getCallsign());
                            cotDetail.addChild(uid);

                            // Position source is GPS
                            CotDetail precisionlocation = new CotDetail("precisionlocation");
                            precisionlocation.setAttribute("altsrc","GPS");
                            precisionlocation.setAttribute("geopointsrc","GPS");
                            cotDetail.addChild(precisionlocation);

                            CotDetail group = new CotDetail("__group");
                            // Underscores in the team enum name become spaces, so a name like A_B
                            // is sent as "A B".
                            group.setAttribute("name",p.getGroup().getTeam().name().replace("_"," "));
                            // Role numbers 0, 3, 4, 5, 7 and 9 use the enum name as it is. Role 6
                            // is Forward Observer and role 2 is Team Lead. Any other number, such
                            // as 1 or 8, falls to the default of Team Member.
                            switch (p.getGroup().getRole().getNumber()) {
                                case 0:
                                case 9:
                                case 7:
                                case 5:
                                case 4:
                                case 3:
                                    group.setAttribute("role",p.getGroup().getRole().name());
                                    break;
                                case 6:
                                    group.setAttribute("role","Forward Observer");
                                    break;
                                case 2:
                                    group.setAttribute("role","Team Lead");
                                    break;
                                default:
                                    group.setAttribute("role","Team Member");
                            }
                            cotDetail.addChild(group);

                            if (p.hasStatus()) {
                                // Add battery status if it exists
                                CotDetail status = new CotDetail("status");
                                status.setAttribute("battery",String.valueOf(p.getStatus().getBattery()));
                                cotDetail.addChild(status);
                            }

                            CotDetail track = new CotDetail("track");
                            // Appends ".0" to the string form of each value, so a course of 90 is
                            // written as "90.0".
                            track.setAttribute("course",pli.getCourse() + ".0");
                            track.setAttribute("speed",pli.getSpeed() + ".0");
                            cotDetail.addChild(track);

                            // Sending platform and device info
                            CotDetail takv = new CotDetail("takv");
                            takv.setAttribute("platform", "DMRCOT");
                            takv.setAttribute("version", "2.0");
                            takv.setAttribute("device", "Ulefone");
                            takv.setAttribute("os", "1");
                            cotDetail.addChild(takv);
                            break;
                        case "CHAT":
                            // we have a geochat :)
                            RouteOuterClass.Chat chat = p.getChat();
                            // One random UUID is used in both the event UID and the messageId.
                            // Each decoded chat therefore gets a distinct event even when the
                            // sender and the text repeat.
                            String _uuid = UUID.randomUUID().toString();
                            String _sourceuid = "GeoChat." + p.getContact().getDeviceCallsign() + "." + _uuid;
                            event.setUID(_sourceuid);
                            event.setHow("h-g-i-g-o"); // h-g-i-g-o = human generated
                            event.setType("b-t-f");
                            // A chat has no position, so it is placed at 0,0.
                            event.setPoint(new CotPoint(0,0,0,9999999,9999999));
                            CotDetail chatdetail = new CotDetail("__chat");
                            chatdetail.setAttribute("chatroom",chat.getToCallsign());
                            chatdetail.setAttribute("id",chat.getTo());
                            chatdetail.setAttribute("messageId",_uuid);
                            chatdetail.setAttribute("parent","RootContactGroup");
                            chatdetail.setAttribute("senderCallsign",p.getContact().getCallsign());
                            chatdetail.setAttribute("groupOwner","false");
                            CotDetail chatgrp = new CotDetail("chatgrp");
                            chatgrp.setAttribute("id",chat.getTo());
                            chatgrp.setAttribute("uid0",p.getContact().getDeviceCallsign());
                            chatgrp.setAttribute("uid1",chat.getTo());
                            chatdetail.addChild(chatgrp);
                            cotDetail.addChild(chatdetail);
                            CotDetail remarks = new CotDetail("remarks");
                            CoordinatedTime currentTime = new CoordinatedTime();
                            remarks.setAttribute("time",currentTime.toString());
                            remarks.setInnerText(chat.getMessage());
                            remarks.setAttribute("source","BAO.F.ATAK." + p.getContact().getDeviceCallsign());
                            remarks.setAttribute("to",chat.getTo());
                            cotDetail.addChild(remarks);
                            Log.d(LOGTAG,"Got GeoChat");
                            break;
                        // For DETAIL and unknown variants, no UID, type, how or point is set. The
                        // event is still returned with only its times, version, access and an
                        // empty detail.
                        case "DETAIL":
                            Log.d(LOGTAG,"Got some bytes");
                            break;
                        default:
                            Log.d(LOGTAG, "Don't know WTF this is " + p.getPayloadVariantCase().name());
                    }
                    // The detail is attached after the switch, so it holds whatever children the
                    // chosen branch added.
                    event.setDetail(cotDetail);
                    Log.d(LOGTAG,event.toString());
                    return event;
                } catch (Exception e) {
                    Log.e(LOGTAG,"Failed to decode CoT: " + HexUtils.bytesToHex(packet),e);
                }
        }
        return null;
    }
}
