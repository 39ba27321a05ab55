/*
 * Turns locally sent CoT events into radio frames and pushes them through the shared TCPClient.
 * Both logSend overloads go through handleOutgoingCot, which reads the transmit settings from the
 * default shared preferences on each call. lastTXTime limits only events that carry both a point
 * and a takv detail. Received events are only written to the debug log.
 */
package com.garvoto.dmrcot;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.atakmap.android.maps.MapView;
import com.atakmap.comms.CommsLogger;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;

// Handles incoming and outgoing CoT messages.
// Outgoing events are forwarded over the radio link; incoming ones are only logged.

public class CoTHandler implements CommsLogger {

    private static final String LOGTAG = "CoTHandler";

    /**
     * Time of the last throttled send, in epoch milliseconds. Starting at 0 means the first
     * position event always passes the interval check.
     */
    long lastTXTime = 0;
    TCPClient tcpClient;
    public CoTHandler(TCPClient client) {
        tcpClient = client;
    }

    @Override
    public void logSend(final CotEvent event, final String clientUID) {
        handleOutgoingCot(event);
    }

    @Override
    public void logSend(final CotEvent event, String[] toUIDs) {
        handleOutgoingCot(event);
    }

    private void handleOutgoingCot(CotEvent event) {
        CotPoint point = event.getCotPoint();
        CotDetail detail = event.getDetail();
        CotDetail takv = detail.getChild("takv");
        MapView mapView = MapView.getMapView();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mapView.getContext());
        // The interval is stored as a string in seconds, with a default of "30" (30000 ms after
        // the next line). A non-numeric stored value makes parseInt throw.
        int tx_interval = Integer.parseInt(sharedPreferences.
                getString("plugin_dmrcot_tx_interval", String.valueOf(30)));
        tx_interval *= 1000; // Convert to milliseconds
        long currentTime = System.currentTimeMillis();
        boolean enable_tx = sharedPreferences.getBoolean("plugin_dmrcot_enable_tx",true);
        // Example with the default 30 s: if the last send was at 100000 ms, an event at 120000 ms
        // is dropped and one at 130000 ms is sent.
        if (point != null && takv != null
         && enable_tx // TX of CoTs enabled
         && currentTime - lastTXTime >= tx_interval) // Have to throttle this down to save battery.
        {
            tcpClient.sendMessage(DMREncoder.sms(event));
            lastTXTime = currentTime;
        } else if (enable_tx && (point == null || takv == null) && !event.getType().equals("t-x-c-m")) {
            Log.d(LOGTAG,event.toString());
            tcpClient.sendMessage(DMREncoder.sms(event));
        }
    }

    @Override
    public void logReceive(final CotEvent event, final String clientUID, final String userTo) {
        Log.d(LOGTAG,"logReceive " + clientUID + " " + userTo + " " + event.toString() );
    }

    public void dispose() {
    }
}
