package com.garvoto.dmrcot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import talvator.DMRTAK.ChunkAssembler;
import talvator.DMRTAK.CotPayloadEncoder;
import talvator.DMRTAK.DigitalGroupSource;
import talvator.DMRTAK.RouteOuterClass.ChunkRequest;
import talvator.DMRTAK.RouteOuterClass.Contact;
import talvator.DMRTAK.RouteOuterClass.TakPacket;

@RunWith(RobolectricTestRunner.class)
public class ChunkedCotTest {
    private final PluginHost host = new PluginHost();

    @Before
    public void setUp() throws Exception {
        host.start();
        host.prefs.edit().putBoolean("plugin_dmrcot_server_relay", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        try {
            // A chunked send still going holds the flag, which would refuse the next test's one.
            PluginHost.awaitTrue(() -> !talvator.DMRTAK.CoTHandler.isChunkingInProgress(), 30000);
        } finally {
            host.stop();
        }
    }

    @Test
    public void routeMissingAChunkIsAskedForResentAndReassembledOnTheMap() throws Exception {
        CotEvent route = route("route-1");
        host.send(route);
        // The other radio misses chunk 1: it hears chunk 0 only, under its own identity.
        byte[] chunk0 = host.awaitFrames(chunk(0), 1, 8000).get(0);
        becomeRadioB();
        host.transmit(chunk0);
        // Metadata and one waypoint chunk, 4 pulses each, then chunk 0 again at the tail.
        assertEquals(12, host.awaitFrames(f -> payload(f).hasRoute(), 12, 20000).size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        byte[] request = host.awaitFrames(f -> payload(f).getChat().getMessage()
                .equals("CHUNK_REQUEST:route-1:1"), 1, 10000).get(0);
        becomeSelf();
        synchronized (host.heard) {
            host.heard.clear();
        }
        host.transmit(request);
        byte[] chunk1 = host.awaitFrames(chunk(1), 1, 10000).get(0);
        becomeRadioB();
        host.transmit(chunk1);

        PluginHost.awaitTrue(() -> host.mapView.getItems().containsKey("route-1"), 10000);
        CotEvent onMap = host.mapView.getItems().get("route-1");
        assertEquals("b-m-r", onMap.getType());
        assertEquals("Walking", onMap.getDetail().getChild("link_attr").getAttribute("method"));
        assertEquals(points(route), points(onMap));

        // A CHUNK_REQUEST packet from a third radio: the sender retransmits from its cache.
        becomeSelf();
        synchronized (host.heard) {
            host.heard.clear();
        }
        TakPacket ask = TakPacket.newBuilder()
                .setContact(Contact.newBuilder().setCallsign("RADIO-C").setDeviceCallsign("radio-C"))
                .setChunkRequest(ChunkRequest.newBuilder().setRouteUid("route-1").addMissingChunks(1))
                .build();
        byte[] body = ask.toByteArray();
        byte[] data = Arrays.copyOf(new byte[] {2, -1, -1, -1, 0}, 5 + body.length);
        System.arraycopy(body, 0, data, 5, body.length);
        host.transmit(DigitalGroupSource.rawData(data));
        assertEquals(6, host.awaitFrames(chunk(1), 6, 8000).size());
    }

    @Test
    public void shapeGoesOutInChunksAndIsReassembledOnTheMap() throws Exception {
        CotEvent shape = shape("shape-1");
        host.send(shape);
        List<byte[]> frames = host.awaitFrames(f -> payload(f).hasShape(), 12, 20000);
        assertEquals(2, payload(frames.get(0)).getShape().getChunkInfo().getTotalChunks());

        becomeRadioB();
        host.transmit(frames.get(0));
        host.transmit(frames.get(4));
        PluginHost.awaitTrue(() -> host.mapView.getItems().containsKey("shape-1"), 10000);
        CotEvent onMap = host.mapView.getItems().get("shape-1");
        assertEquals("u-d-f", onMap.getType());
        List<String> sent = new ArrayList<>();
        for (String v : shape.getDetail().getChild("polygon").getAttribute("vertices").split(" ")) {
            sent.add(point(v));
        }
        assertEquals(sent, points(onMap));
    }

    @Test
    public void aRouteAndAShapeHeardAtOnceAreEachAskedForTheirMissingChunks() throws Exception {
        becomeRadioB();
        byte[] route = DigitalGroupSource.rawData(CotPayloadEncoder.createRouteChunks(route("route-3")).get(0));
        byte[] shape = DigitalGroupSource.rawData(CotPayloadEncoder.createShapeChunks(shape("shape-3")).get(0));
        becomeSelf();
        host.transmit(route);
        host.transmit(shape);
        // A transfer counts as stalled 6 s after its first chunk; its first check comes later.
        Thread.sleep(6500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(1, host.awaitFrames(f -> payload(f).getChat().getMessage()
                .equals("CHUNK_REQUEST:route-3:1"), 1, 10000).size());
        ChunkAssembler.getInstance().markComplete("route-3");
        ChunkAssembler.getInstance().markComplete("shape-3");
    }

    @Test
    public void videoLinkThatFitsOnePacketGoesOutAsOnePacket() throws Exception {
        host.send(video("video-1", "10.0.0.7"));
        List<byte[]> burst = host.awaitFrames(f -> f[1] == 0x2C, 4, 8000);
        for (byte[] frame : burst) {
            assertTrue(Arrays.equals(burst.get(0), frame));
        }
        assertEquals(1, payload(burst.get(0)).getVideo().getChunkInfo().getTotalChunks());

        becomeRadioB();
        host.transmit(burst.get(0));
        PluginHost.awaitTrue(() -> host.mapView.getItems().containsKey("video-1"), 5000);
        CotDetail back = host.mapView.getItems().get("video-1").getDetail()
                .getChild("__video").getChild("ConnectionEntry");
        assertEquals("10.0.0.7", back.getAttribute("address"));
        assertEquals("8554", back.getAttribute("port"));
        assertEquals("/live", back.getAttribute("path"));
    }

    @Test
    public void videoLinkWithALongAddressGoesOutInChunksThatEachCarryAllOfIt() throws Exception {
        String address = "cam-" + "x".repeat(296);
        host.send(video("video-2", address));
        // The last of the three chunks, which only the chunked send puts on the air.
        byte[] last = host.awaitFrames(f -> payload(f).getVideo().getChunkInfo().getChunkIndex() == 2, 1, 20000).get(0);

        becomeRadioB();
        host.transmit(last);
        PluginHost.awaitTrue(() -> host.mapView.getItems().containsKey("video-2"), 5000);
        assertEquals(address, host.mapView.getItems().get("video-2").getDetail()
                .getChild("__video").getChild("ConnectionEntry").getAttribute("address"));
    }

    /** A route of five waypoints, which goes out as a metadata chunk and one waypoint chunk. */
    private static CotEvent route(String uid) {
        CotEvent route = PluginHost.event("b-m-r", uid, 50.1, 8.1, "Route 1");
        CotDetail attr = new CotDetail("link_attr");
        attr.setAttribute("method", "Walking");
        attr.setAttribute("color", "-65536");
        route.getDetail().addChild(attr);
        for (int i = 0; i < 5; i++) {
            CotDetail link = new CotDetail("link");
            link.setAttribute("uid", "wp-" + i);
            link.setAttribute("type", "b-m-p-w");
            link.setAttribute("point", (50.1 + i / 100.0) + "," + (8.1 + i / 50.0) + "," + (100 + i));
            link.setAttribute("relation", "c");
            route.getDetail().addChild(link);
        }
        return route;
    }

    /** A polygon of twelve points, which goes out in two chunks. */
    private static CotEvent shape(String uid) {
        CotEvent shape = PluginHost.event("u-d-f", uid, 50.2, 8.2, "Shape 1");
        StringBuilder vertices = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            vertices.append(i == 0 ? "" : " ").append(50.2 + i / 1000.0).append(',')
                    .append(8.2 + (i % 3) / 100.0).append(',').append(200 + i);
        }
        CotDetail polygon = new CotDetail("polygon");
        polygon.setAttribute("vertices", vertices.toString());
        shape.getDetail().addChild(polygon);
        return shape;
    }

    private static CotEvent video(String uid, String address) {
        CotEvent video = PluginHost.event("b-i-v", uid, 50.3, 8.3, "Cam 1");
        CotDetail entry = new CotDetail("ConnectionEntry");
        entry.setAttribute("address", address);
        entry.setAttribute("port", "8554");
        entry.setAttribute("protocol", "rtsp");
        entry.setAttribute("path", "/live");
        CotDetail videoDetail = new CotDetail("__video");
        videoDetail.addChild(entry);
        video.getDetail().addChild(videoDetail);
        return video;
    }

    private void becomeRadioB() {
        MapView.setDeviceUid("radio-B");
        host.mapView.setDeviceCallsign("RADIO-B");
    }

    private void becomeSelf() {
        MapView.setDeviceUid(PluginHost.SELF_UID);
        host.mapView.setDeviceCallsign(PluginHost.SELF_CALLSIGN);
    }

    private static Predicate<byte[]> chunk(int index) {
        return f -> payload(f).hasRoute() && payload(f).getRoute().getChunkInfo().getChunkIndex() == index;
    }

    /** The TAK packet a 0x2C frame carries (an empty one for any other frame). */
    private static TakPacket payload(byte[] frame) {
        try {
            if (frame[1] != 0x2C) {
                return TakPacket.getDefaultInstance();
            }
            int length = ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF);
            return TakPacket.parseFrom(Arrays.copyOfRange(frame, 13, 8 + length));
        } catch (Exception e) {
            return TakPacket.getDefaultInstance();
        }
    }

    /** The waypoints or points of a route or shape, as lat,lon,hae. */
    private static List<String> points(CotEvent event) {
        List<String> points = new ArrayList<>();
        for (CotDetail link : event.getDetail().getChildrenByName("link")) {
            points.add(point(link.getAttribute("point")));
        }
        return points;
    }

    private static String point(String latLonHae) {
        String[] p = latLonHae.split(",");
        return String.format("%.6f,%.6f,%.0f", Double.parseDouble(p[0]), Double.parseDouble(p[1]),
                Double.parseDouble(p[2]));
    }
}
