/*
 * Checks the plug-in's outgoing path from end to end under Robolectric. Each test hands CoT events
 * to the host's send path through PluginHost. It then waits for the frames that the other radio on
 * the air records, keeps those whose second byte is 0x2C, and decodes them with DmrCotDecoder as a
 * receiving radio would. The tests cover broadcast bursts, preferences that block sending,
 * targeted sends and their timing, the chat resend, the HAIL follow-up burst, and how the periodic
 * PLI follows startPliSender and stopPliSender.
 */
package com.garvoto.dmrcot;

import static org.junit.Assert.assertEquals;

import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.maps.coords.GeoPoint;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import talvator.DMRTAK.DmrCotDecoder;
import talvator.DMRTAK.RouteOuterClass;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCotTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets its own host,
     * controller and air client.
     */
    private final PluginHost host = new PluginHost();

    @Before
    public void setUp() throws Exception {
        // start returns only once the controller counts two clients, the plug-in and the air
        // client, so frames sent in a test have a listener.
        host.start();
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the plug-in first, then closes the air client and the controller.
        host.stop();
    }

    @Test
    public void markerSentByTheHostGoesOutAsABurstThatDecodesBack() throws Exception {
        host.send(PluginHost.event("a-h-G", "marker-1", 48.85, 2.35, "Hostile 1"));
        // A broadcast event goes out as four frames spread over time, so the wait allows up to 8
        // s.
        List<byte[]> burst = host.awaitFrames(f -> f[1] == 0x2C, 4, 8000);
        assertEquals(4, burst.size());
        // The first frame of the burst alone decodes back to the marker's UID, type and latitude.
        CotEvent back = DmrCotDecoder.decode(burst.get(0), "other-radio");
        assertEquals("marker-1", back.getUID());
        assertEquals("a-h-G", back.getType());
        assertEquals(48.85, back.getCotPoint().getLat(), 1e-6);
    }

    @Test
    public void chatToAllAndPliGoOutAsBurstsThatDecodeBack() throws Exception {
        host.send(chat("All Chat Rooms", "All Chat Rooms", "hello all"));
        host.send(pli());
        // Two broadcast events give eight frames, four for each event.
        List<byte[]> frames = host.awaitFrames(f -> f[1] == 0x2C, 8, 8000);
        assertEquals(8, frames.size());
        // Keyed by type, so the repeated frames of one event collapse into one entry, and the last
        // one decoded wins.
        Map<String, CotEvent> back = new HashMap<>();
        for (byte[] frame : frames) {
            CotEvent event = DmrCotDecoder.decode(frame, "other-radio");
            back.put(event.getType(), event);
        }
        // The chat text comes back in remarks under type b-t-f.
        assertEquals("hello all", back.get("b-t-f").getDetail().getChild("remarks").getInnerText());
        CotEvent pli = back.get("a-f-G-U-C");
        // The PLI keeps SELF_UID and the 50.0, 8.0 position set in pli().
        assertEquals(PluginHost.SELF_UID, pli.getUID());
        assertEquals(50.0, pli.getCotPoint().getLat(), 1e-6);
        assertEquals(8.0, pli.getCotPoint().getLon(), 1e-6);
    }

    @Test
    public void nothingIsSentWithTxDisabledNorForTypeTxcm() throws Exception {
        // The marker is sent while sending is off, and sending is switched back on before the
        // second event.
        host.prefs.edit().putBoolean("plugin_dmrcot_enable_tx", false).commit();
        host.send(PluginHost.event("a-h-G", "marker-1", 48.85, 2.35, "Hostile 1"));
        host.prefs.edit().putBoolean("plugin_dmrcot_enable_tx", true).commit();
        // Even with sending enabled, an event of type t-x-c-m gives no frames.
        host.send(PluginHost.event("t-x-c-m", "marker-2", 48.85, 2.35, "Hostile 2"));
        // The predicate accepts any frame, so any output within 2 s, of any kind, fails the test.
        assertEquals(0, host.awaitFrames(f -> true, 1, 2000).size());
    }

    @Test
    public void chatToOneCallsignAndDestEventsAreSentTargeted() throws Exception {
        // Only these sends on the air: no periodic PLI, and no relay of the decoded chat to the
        // host's send path, which would send it again.
        host.plugin.stopPliSender();
        host.prefs.edit().putBoolean("plugin_dmrcot_server_relay", false).commit();
        // A targeted send has its four pulses out when the host's send returns; a broadcast
        // burst has at most one out within 800 ms.
        host.send(chat("BRAVO", "bravo-uid", "hello bravo"));
        // Four frames inside the 800 ms window show the chat was sent targeted, not as a broadcast
        // burst.
        List<byte[]> frames = host.awaitFrames(f -> f[1] == 0x2C, 4, 800);
        assertEquals(4, frames.size());
        CotEvent dest = PluginHost.event("a-f-G", "point-1", 48.0, 11.0, "Point 1");
        // The dest element sits directly under detail and names the callsign BRAVO.
        dest.getDetail().addChild(callsign("dest", "BRAVO"));
        host.send(dest);
        // awaitFrames counts every frame heard so far, so 8 means four more frames for the dest
        // event.
        assertEquals(8, host.awaitFrames(f -> f[1] == 0x2C, 8, 800).size());
        CotEvent marti = PluginHost.event("a-f-G", "point-2", 48.0, 11.0, "Point 2");
        // Here dest is nested under a marti element; it still counts as targeted and brings the
        // total to 12.
        CotDetail martiDetail = new CotDetail("marti");
        martiDetail.addChild(callsign("dest", "BRAVO"));
        marti.getDetail().addChild(martiDetail);
        host.send(marti);
        assertEquals(12, host.awaitFrames(f -> f[1] == 0x2C, 12, 800).size());

        // A chat is a critical type: it is sent once more 2.5 to 3.5 s later.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        // The count rises from 12 to 13, so the chat's single resend is one frame.
        assertEquals(13, host.awaitFrames(f -> f[1] == 0x2C, 13, 2000).size());
        // frames.get(0) is the first frame of the targeted chat; it keeps the chatroom BRAVO and
        // the text in remarks.
        CotDetail chat = DmrCotDecoder.decode(frames.get(0), "other-radio").getDetail();
        assertEquals("BRAVO", chat.getChild("__chat").getAttribute("chatroom"));
        assertEquals("hello bravo", chat.getChild("remarks").getInnerText());
    }

    @Test
    public void hailDetailIsFollowedByItsHailBurstThatUpdatesTheMap() throws Exception {
        CotEvent casualty = PluginHost.event("a-f-G", "casualty-1", 48.0, 11.0, "Casualty");
        CotDetail hail = new CotDetail("__hail");
        hail.setAttribute("version", "1");
        hail.setInnerText("HAIL-DATA");
        // The event carries a __hail element with a version attribute and inner text that the
        // receiving side should keep.
        casualty.getDetail().addChild(hail);
        host.send(casualty);
        // The HAIL burst goes when the main looper reaches 1 s.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Parses the bytes from index 13 up to, but not including, the last byte as a TakPacket
        // and keeps the first frame that has a hail. Frames that fail to parse are skipped.
        byte[] hailFrame = host.awaitFrames(f -> {
            try {
                return RouteOuterClass.TakPacket.parseFrom(Arrays.copyOfRange(f, 13, f.length - 1)).hasHail();
            } catch (Exception notProtobuf) {
                return false;
            }
        }, 1, 2000).get(0);

        // The device UID is switched to radio-B so the receiving plug-in no longer shares the
        // sender's UID, self-uid.
        MapView.setDeviceUid("radio-B");
        host.transmit(hailFrame);
        // Polls every 20 ms for up to 3 s until the map holds casualty-1.
        PluginHost.awaitTrue(() -> host.mapView.getItems().containsKey("casualty-1"), 3000);
        CotDetail update = host.mapView.getItems().get("casualty-1").getDetail().getChild("__hail");
        // The map item's __hail inner text matches what was sent.
        assertEquals("HAIL-DATA", update.getInnerText());
    }

    @Test
    public void periodicPliGoesAtTheTxIntervalAndStopsWhilePaused() throws Exception {
        // A one-unit interval lets the periodic PLI come round within the test's waits.
        host.prefs.edit().putInt("plugin_dmrcot_tx_interval", 1).commit();
        // The calls CoTHandler makes around a chunked send.
        host.plugin.stopPliSender();
        host.plugin.startPliSender();
        // The first PLI goes out within 4 s and carries the starting position, 50.0.
        byte[] first = host.awaitFrames(f -> f[1] == 0x2C, 1, 4000).get(0);
        host.plugin.stopPliSender();
        // Frames at the new position can only come from a PLI sent after this.
        host.mapView.getSelfMarker().setPoint(new GeoPoint(51.0, 9.0, 120.0));
        Predicate<byte[]> moved = f -> f[1] == 0x2C && !Arrays.equals(f, first);
        // While the sender is stopped, no frame that differs from the first is heard within 2.5 s.
        assertEquals(0, host.awaitFrames(moved, 1, 2500).size());
        host.plugin.startPliSender();
        // After the restart, a PLI at the new position arrives within 3 s.
        CotEvent pli = DmrCotDecoder.decode(host.awaitFrames(moved, 1, 3000).get(0), "other-radio");
        assertEquals(PluginHost.SELF_UID, pli.getUID());
        assertEquals(51.0, pli.getCotPoint().getLat(), 1e-6);
        // The first frame still decodes at the old latitude, which shows that the moved frame came
        // from a later send.
        assertEquals(50.0, DmrCotDecoder.decode(first, "other-radio").getCotPoint().getLat(), 1e-6);
    }

    @Test
    public void theOtherVersionsHandlerSendsAPositionOnlyOnceATxInterval() throws Exception {
        // The plug-in's own PLIs are stopped so that only radio-X's position can be counted.
        host.plugin.stopPliSender();
        // The interval is stored as the string "30" and relay is off, so each logSend can put at
        // most one position on the air.
        host.prefs.edit().putBoolean("plugin_dmrcot_server_relay", false)
                .putString("plugin_dmrcot_tx_interval", "30").commit();
        // A third client on the air whose handler ignores every frame it hears.
        TCPClient link = new TCPClient(frame -> { });
        new Thread(link::run).start();
        // Waits for three clients: the plug-in, the air client and this link.
        PluginHost.awaitTrue(() -> host.controller.clientCount() == 3, 5000);
        Thread.sleep(200);
        try {
            CoTHandler handler = new CoTHandler(link);
            handler.logSend(PluginHost.pli("radio-X", "XRAY", 50.0, 8.0), "all");
            // A second PLI of the same UID, 0.1 degrees further north, sent right after the first.
            handler.logSend(PluginHost.pli("radio-X", "XRAY", 50.1, 8.0), "all");
            // Waits for two frames but expects one, so the second position inside the 30 interval
            // is not sent.
            assertEquals(1, host.awaitFrames(f -> f[1] == 0x2C
                    && "radio-X".equals(DmrCotDecoder.decode(f, "other-radio").getUID()), 2, 2000).size());
        } finally {
            // Closes the extra link even when an assertion fails.
            link.stopClient();
        }
    }

    /**
     * The host's own PLI: SELF_UID at 50.0, 8.0, with takv and a __group of Cyan, Team Member.
     */
    private static CotEvent pli() {
        CotEvent pli = PluginHost.event("a-f-G-U-C", PluginHost.SELF_UID, 50.0, 8.0, PluginHost.SELF_CALLSIGN);
        pli.getDetail().addChild(new CotDetail("takv"));
        CotDetail group = new CotDetail("__group");
        group.setAttribute("name", "Cyan");
        group.setAttribute("role", "Team Member");
        pli.getDetail().addChild(group);
        return pli;
    }

    /** A GeoChat as the host makes it: no contact, the text in remarks. */
    private static CotEvent chat(String chatroom, String id, String text) {
        // The UID is made as GeoChat.<self UID>.<id>, for example GeoChat.self-uid.bravo-uid, and
        // the contact callsign is left empty.
        CotEvent event = PluginHost.event("b-t-f", "GeoChat." + PluginHost.SELF_UID + "." + id, 50.0, 8.0, "");
        CotDetail detail = event.getDetail();
        detail.removeChild(detail.getChild("contact"));
        CotDetail chat = new CotDetail("__chat");
        chat.setAttribute("chatroom", chatroom);
        chat.setAttribute("id", id);
        chat.setAttribute("senderCallsign", PluginHost.SELF_CALLSIGN);
        CotDetail chatgrp = new CotDetail("chatgrp");
        chatgrp.setAttribute("uid0", PluginHost.SELF_UID);
        chatgrp.setAttribute("uid1", id);
        chat.addChild(chatgrp);
        detail.addChild(chat);
        CotDetail remarks = new CotDetail("remarks");
        remarks.setAttribute("to", id);
        remarks.setInnerText(text);
        detail.addChild(remarks);
        return event;
    }

    /**
     * Builds an element of the given name holding only a callsign attribute, used for the dest
     * elements.
     */
    private static CotDetail callsign(String element, String callsign) {
        CotDetail detail = new CotDetail(element);
        detail.setAttribute("callsign", callsign);
        return detail;
    }
}
