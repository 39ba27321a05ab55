package com.garvoto.dmrcot;

import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import talvator.DMRTAK.DigitalGroupSource;
import talvator.DMRTAK.HexUtils;

/**
 * The plug-in started as the host starts it: a marker and a chat sent through the host's send
 * path go out over the air, and a PLI from another radio lands on the map. Run it with
 * mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        PluginHost host = new PluginHost().start();

        host.send(PluginHost.event("a-h-G", "marker-1", 48.8584, 2.2945, "Hostile 1"));
        CotEvent chat = PluginHost.event("b-t-f", "GeoChat.self-uid.All Chat Rooms.1", 0, 0, PluginHost.SELF_CALLSIGN);
        CotDetail chatDetail = new CotDetail("__chat");
        chatDetail.setAttribute("chatroom", "All Chat Rooms");
        chatDetail.setAttribute("senderCallsign", PluginHost.SELF_CALLSIGN);
        chat.getDetail().addChild(chatDetail);
        CotDetail remarks = new CotDetail("remarks");
        remarks.setInnerText("hello over DMR");
        chat.getDetail().addChild(remarks);
        host.send(chat);
        for (byte[] frame : host.awaitFrames(f -> true, 8, 15000)) {
            System.out.println("air: " + HexUtils.bytesToHex(frame));
        }

        CotEvent pli = PluginHost.event("a-f-G-U-C", "radio-B", 48.86, 2.30, "BRAVO");
        pli.getDetail().addChild(new CotDetail("takv"));
        host.transmit(DigitalGroupSource.sms(pli));
        PluginHost.awaitTrue(() -> MapView.getMapView().getItems().containsKey("radio-B"), 5000);
        System.out.println("map: " + MapView.getMapView().getItems().get("radio-B"));
        host.stop();
    }
}
