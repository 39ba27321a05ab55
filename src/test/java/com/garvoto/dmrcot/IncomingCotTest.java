package com.garvoto.dmrcot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atakmap.comms.CommsMapComponent;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import talvator.DMRTAK.DigitalGroupSource;
import talvator.DMRTAK.RouteOuterClass;

@RunWith(RobolectricTestRunner.class)
public class IncomingCotTest {
    private final PluginHost host = new PluginHost();

    @Before
    public void setUp() throws Exception {
        host.start();
        host.prefs.edit().putBoolean("plugin_dmrcot_server_relay", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void pliFromAnotherRadioLandsOnTheMapAndOwnFramesAreIgnored() throws Exception {
        byte[] fromB = fromRadioB(pli("radio-B", 51.5));
        host.transmit(DigitalGroupSource.sms(pli(PluginHost.SELF_UID, 1.0)));
        host.transmit(fromB);
        CotEvent item = awaitItem("radio-B");
        assertEquals("a-f-G-U-C", item.getType());
        assertEquals(51.5, item.getCotPoint().getLat(), 1e-6);
        assertEquals("BRAVO", item.getDetail().getChild("contact").getAttribute("callsign"));
        assertFalse(host.mapView.getItems().containsKey(PluginHost.SELF_UID));
    }

    @Test
    public void chatFromAnotherRadioLandsOnTheMapAsGeoChat() throws Exception {
        CotEvent chat = PluginHost.event("b-t-f", "GeoChat.radio-B.All Chat Rooms.1", 0, 0, "BRAVO");
        CotDetail chatElement = new CotDetail("__chat");
        chatElement.setAttribute("chatroom", "All Chat Rooms");
        CotDetail chatgrp = new CotDetail("chatgrp");
        chatgrp.setAttribute("uid1", "All Chat Rooms");
        chatElement.addChild(chatgrp);
        chat.getDetail().addChild(chatElement);
        chat.getDetail().addChild(remarks("hello from B"));
        host.transmit(fromRadioB(chat));
        PluginHost.awaitTrue(() -> !host.mapView.getItems().isEmpty(), 5000);
        CotEvent item = host.mapView.getItems().values().iterator().next();
        assertEquals("b-t-f", item.getType());
        assertEquals("hello from B", item.getDetail().getChild("remarks").getInnerText());
        assertEquals("All Chat Rooms", item.getDetail().getChild("__chat").getAttribute("chatroom"));
    }

    @Test
    public void markerFromAnotherRadioLandsOnTheMapAsMinimalCot() throws Exception {
        host.transmit(fromRadioB(PluginHost.event("a-h-G", "marker-B", 48.85, 2.35, "Hostile B")));
        CotEvent item = awaitItem("marker-B");
        assertEquals("a-h-G", item.getType());
        assertEquals(2.35, item.getCotPoint().getLon(), 1e-6);
        assertEquals("Hostile B", item.getDetail().getChild("contact").getAttribute("callsign"));
    }

    @Test
    public void genericAndCompressedCotXmlLandOnTheMapWhole() throws Exception {
        CotEvent generic = PluginHost.event("a-n-G", "generic-B", 40.0, 10.0, "Neutral");
        generic.getDetail().addChild(remarks("full xml"));
        CotEvent compressed = PluginHost.event("a-u-G", "compressed-B", 41.0, 11.0, "Unknown");
        compressed.getDetail().addChild(remarks("zipped"));
        host.transmit(frame(packet().setGenericCot(
                RouteOuterClass.GenericCot.newBuilder().setCotXml(generic.toString()))));
        host.transmit(frame(packet().setDetail(ByteString.copyFrom(gzipBase64(compressed.toString())))));
        assertEquals("full xml", awaitItem("generic-B").getDetail().getChild("remarks").getInnerText());
        CotEvent item = awaitItem("compressed-B");
        assertEquals("a-u-G", item.getType());
        assertEquals("zipped", item.getDetail().getChild("remarks").getInnerText());
    }

    @Test
    public void serverRelayDecidesWhetherTheExternalDispatcherGetsTheEvent() throws Exception {
        host.prefs.edit().putBoolean("plugin_dmrcot_server_relay", true).commit();
        host.transmit(fromRadioB(pli("radio-B", 51.5)));
        PluginHost.awaitTrue(() -> sentToServers("radio-B"), 5000);
        awaitItem("radio-B");

        host.prefs.edit().putBoolean("plugin_dmrcot_server_relay", false).commit();
        host.transmit(fromRadioB(pli("radio-C", 52.0)));
        host.transmit(fromRadioB(pli("radio-D", 53.0)));
        awaitItem("radio-D");
        assertTrue(host.mapView.getItems().containsKey("radio-C"));
        assertFalse(sentToServers("radio-C"));
    }

    @Test
    public void aesFramesArriveWithTheSamePassphraseAndAreDroppedWithAnother() throws Exception {
        host.prefs.edit().putBoolean("plugin_dmrcot_aes_encryption_enabled", true)
                .putString("plugin_dmrcot_aes_encryption_passphrase", "shared secret").commit();
        host.transmit(fromRadioB(pli("radio-B", 51.5)));
        assertEquals(51.5, awaitItem("radio-B").getCotPoint().getLat(), 1e-6);

        byte[] otherKey = fromRadioB(pli("radio-C", 52.0));
        host.prefs.edit().putString("plugin_dmrcot_aes_encryption_passphrase", "another").commit();
        host.transmit(otherKey);
        host.transmit(fromRadioB(pli("radio-D", 53.0)));
        awaitItem("radio-D");
        assertFalse(host.mapView.getItems().containsKey("radio-C"));
    }

    /** Encodes the event as radio B's plug-in would, under radio B's identity. */
    private byte[] fromRadioB(CotEvent event) {
        return host.fromRadio("radio-B", "BRAVO", event);
    }

    private static CotEvent pli(String uid, double lat) {
        return PluginHost.pli(uid, "BRAVO", lat, 7.5);
    }

    private static CotDetail remarks(String text) {
        CotDetail remarks = new CotDetail("remarks");
        remarks.setInnerText(text);
        return remarks;
    }

    private static RouteOuterClass.TakPacket.Builder packet() {
        return RouteOuterClass.TakPacket.newBuilder().setContact(
                RouteOuterClass.Contact.newBuilder().setCallsign("BRAVO").setDeviceCallsign("radio-B"));
    }

    /** A raw SMS frame: the 5-byte prefix, then the packet. */
    private static byte[] frame(RouteOuterClass.TakPacket.Builder packet) {
        byte[] proto = packet.build().toByteArray();
        byte[] data = new byte[proto.length + 5];
        System.arraycopy(proto, 0, data, 5, proto.length);
        return DigitalGroupSource.rawData(data);
    }

    private static byte[] gzipBase64(String text) throws Exception {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getUrlEncoder().withoutPadding().encode(gzip.toByteArray());
    }

    private CotEvent awaitItem(String uid) throws InterruptedException {
        PluginHost.awaitTrue(() -> host.mapView.getItems().containsKey(uid), 5000);
        return host.mapView.getItems().get(uid);
    }

    private static boolean sentToServers(String uid) {
        return CommsMapComponent.getInstance().getSentEvents().stream().anyMatch(e -> uid.equals(e.getUID()));
    }
}
