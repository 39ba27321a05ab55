/*
 * Robolectric tests that drive the plug-in's main screen through a PluginHost, which runs the
 * controller, a map view, the plug-in and a second radio on the air. Each test gets a freshly
 * started host and then sends frames from the second radio or clicks views. It then checks the
 * radio rows, popup menus, dialogs, the YAML files, the preferences and the frames on the air.
 * Broadcasts, clicks and received frames post work to the main looper, so the tests idle it before
 * reading any view.
 */
package com.garvoto.dmrcot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.atakmap.android.dropdown.DropDownReceiver;
import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import talvator.DMRTAK.CotPayloadEncoder;
import talvator.DMRTAK.DigitalGroupSource;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final PluginHost host = new PluginHost();

    @Before
    public void setUp() throws Exception {
        host.start();
        // commit writes the value synchronously, so it is stored before the test body runs.
        host.prefs.edit().putBoolean("plugin_dmrcot_server_relay", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Tearing the host down lets the next test's start wait again for exactly two controller
        // clients.
        host.stop();
    }

    private View showMainScreen() {
        host.context.sendBroadcast(new Intent(DmrDropDownReceiver.SHOW_PLUGIN));
        // Idling runs the receiver, whose showDropDown sets the static view that getShownView
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return DropDownReceiver.getShownView();
    }

    private void hear(String uid, String callsign, CotEvent event) throws Exception {
        host.transmit(host.fromRadio(uid, callsign, event));
        // The wait also compares longitudes, so a second report for the same UID waits for the new
        // position. For example, BRAVO's move from 8.0 to 8.1 waits for 8.1. After 5000 ms
        // assertTrue fails.
        PluginHost.awaitTrue(() -> host.mapView.getItems().containsKey(event.getUID()) && host.mapView
                .getItems().get(event.getUID()).getCotPoint().getLon() == event.getCotPoint().getLon(), 5000);
        // Runs the UI updates posted after the map item arrived.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void choose(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the newest popup's click listener directly with the item of that id, so a chain of
        // choose calls each picks from the menu the previous choice opened.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    @Test
    public void radiosHeardOnTheLinkAppearMoveAreMarkedAndGoStale() throws Exception {
        hear("radio-B", "BRAVO", PluginHost.pli("radio-B", "BRAVO", 50.01, 8.0));
        CotEvent marker = PluginHost.event("a-h-G", "marker-C", 1, 1, "Hostile");
        hear("radio-C", "CHARLIE", marker);
        View screen = showMainScreen();
        ListView list = screen.findViewById(R.id.radio_list);
        // There is one row per radio heard, BRAVO and CHARLIE, not one per event.
        assertEquals(2, list.getAdapter().getCount());
        View bravo = list.getAdapter().getView(0, null, list);
        assertEquals("BRAVO", text(bravo, R.id.radio_callsign));
        assertEquals("ACTIVE", text(bravo, R.id.radio_status));
        // The host's self marker is at 50.0, 8.0, so BRAVO 0.01 degree of latitude north is about
        // 1.11 km away, shown as 1.1km.
        assertEquals("Distance: 1.1km", text(bravo, R.id.radio_distance_text));
        assertEquals("NO GPS", text(list.getAdapter().getView(1, null, list), R.id.radio_status));
        assertTrue(text(screen, R.id.footer_status_text).startsWith("TX: 0 | "));

        hear("radio-B", "BRAVO", PluginHost.pli("radio-B", "BRAVO", 50.0, 8.1));
        // Moving BRAVO to 50.0, 8.1 puts it 0.1 degree of longitude east, which is 111.3 km × cos
        // 50° × 0.1, about 7.16 km, shown as 7.2km.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DmrRadioInfo radio = (DmrRadioInfo) list.getAdapter().getItem(0);
        assertEquals(8.1, radio.getLongitude(), 1e-6);
        assertEquals("Distance: 7.2km", radio.getFormattedDistance());

        // Advances the looper's clock six minutes with no new report from BRAVO. The radio object
        // read earlier is expected to change its own status to STALE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals("STALE", radio.getStatus());

        CotEvent route = PluginHost.event("b-m-r", "route-B", 50.0, 8.0, "Route B");
        // Adds two route points, at 50.0,8.0 and 50.0,8.1.
        for (double lon : new double[] {8.0, 8.1}) {
            CotDetail link = new CotDetail("link");
            link.setAttribute("relation", "c");
            link.setAttribute("point", "50.0," + lon + ",0");
            route.getDetail().addChild(link);
        }
        // The chunks are encoded under BRAVO's identity, as fromRadio does for single events. The
        // identity is restored afterwards so that this device's own later traffic keeps SELF.
        MapView.setDeviceUid("radio-B");
        host.mapView.setDeviceCallsign("BRAVO");
        // The test needs at least two chunks: it sends the first, checks the download state, and
        // then sends the second.
        List<byte[]> chunks = CotPayloadEncoder.createRouteChunks(route);
        MapView.setDeviceUid(PluginHost.SELF_UID);
        host.mapView.setDeviceCallsign(PluginHost.SELF_CALLSIGN);
        host.transmit(DigitalGroupSource.rawData(chunks.get(0)));
        // Each poll idles the looper so the chunk's handling can set the incoming-data flag.
        PluginHost.awaitTrue(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return radio.isIncomingDataActive();
        }, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A freshly built row view shows the downloading icon while the route is incomplete.
        assertEquals(View.VISIBLE,
                list.getAdapter().getView(0, null, list).findViewById(R.id.radio_chunk_downloading_icon).getVisibility());
        host.transmit(DigitalGroupSource.rawData(chunks.get(1)));
        // The second chunk completes the route, which then appears on the map under its own UID.
        PluginHost.awaitTrue(() -> host.mapView.getItems().containsKey("route-B"), 5000);
    }

    @Test
    public void radioRowMenusSetRoleAndColourAndTapCentresTheMap() throws Exception {
        hear("radio-B", "BRAVO", PluginHost.pli("radio-B", "BRAVO", 50.01, 8.0));
        ListView list = showMainScreen().findViewById(R.id.radio_list);
        // The list the adapter was made with, passed back to refresh it, keeps its rows.
        ((DmrRadioListAdapter) list.getAdapter()).updateData(host.plugin.getRadios());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        DmrRadioInfo radio = (DmrRadioInfo) list.getAdapter().getItem(0);

        // A long click opens the role menu. The choices 3 and then 5 are expected to end with the
        // role Medic.
        row.performLongClick();
        choose(3);
        choose(5);
        assertEquals("Medic", radio.getRole());

        row.findViewById(R.id.radio_color_indicator).performClick();
        choose(5);
        assertEquals("Red", radio.getMarkerColorName());

        // The 1e-9 tolerance means the map must centre on BRAVO's reported latitude itself.
        row.performClick();
        assertEquals(50.01, host.mapView.getFocusPoint().getLatitude(), 1e-9);
    }

    @Test
    public void channelIsCreatedRenamedLoadedShownAsQrAndDeleted() throws Exception {
        showMainScreen().findViewById(R.id.channel_manager_button).performClick();
        View manager = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        ListView channels = manager.findViewById(R.id.channel_list_view);

        manager.findViewById(R.id.new_channel_button).performClick();
        View editor = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        ((TextView) editor.findViewById(R.id.channel_name_input)).setText("Ops Net");
        ((TextView) editor.findViewById(R.id.channel_tx_freq_input)).setText("402000000");
        ((TextView) editor.findViewById(R.id.channel_rx_freq_input)).setText("403000000");
        ((TextView) editor.findViewById(R.id.channel_local_id_input)).setText("1234");
        ((TextView) editor.findViewById(R.id.channel_color_code_input)).setText("3");
        // Saving writes a file named after the channel with its space turned into an underscore:
        // "Ops Net" gives channel_Ops_Net.yml.
        editor.findViewById(R.id.channel_save_button).performClick();
        File created = new File(host.context.getFilesDir(), "channel_Ops_Net.yml");
        Map<?, ?> yaml = DMRCOT.YAML.readValue(created, Map.class);
        // Jackson reads a whole number that fits in an int as Integer, which is what the boxed
        // expected value is compared against.
        assertEquals(402000000, yaml.get("txFreq"));
        assertEquals(1, channels.getAdapter().getCount());

        // The edit button reopens the editor filled from the saved channel.
        channels.getAdapter().getView(0, null, channels).findViewById(R.id.edit_channel_button).performClick();
        editor = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        assertEquals("403000000", text(editor, R.id.channel_rx_freq_input));
        ((TextView) editor.findViewById(R.id.channel_name_input)).setText("Ops Net 2");
        editor.findViewById(R.id.channel_save_button).performClick();
        // Renaming removes the old file and writes a new one under the new name.
        assertFalse(created.exists());
        assertTrue(new File(host.context.getFilesDir(), "channel_Ops_Net_2.yml").exists());

        View row = channels.getAdapter().getView(0, null, channels);
        // Tapping the info section loads the channel into the preferences.
        row.findViewById(R.id.channel_info_section).performClick();
        assertEquals(403000000, host.prefs.getInt(Preferences.PREF_RX_FREQ, 0));
        assertEquals(1234, host.prefs.getInt(Preferences.PREF_LOCAL_ID, 0));
        // awaitFrames returns once one match is heard. Asserting a size of exactly 1 also checks
        // that the load did not send a second such frame in the meantime.
        assertEquals(1, host.awaitFrames(f -> f[1] == 0x22, 1, 5000).size());

        row.findViewById(R.id.qr_channel_button).performClick();
        ImageView qr = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView().findViewById(R.id.qr_code_image);
        // The QR image decodes to JSON that reads back as Preferences, so the saved channel's
        // fields round-trip.
        Preferences shown = new ObjectMapper().readValue(
                PluginHost.decodeQr(((BitmapDrawable) qr.getDrawable()).getBitmap()), Preferences.class);
        assertEquals(402000000, shown.getTxFreq());
        assertEquals(3, shown.getColorCode());

        row.findViewById(R.id.delete_channel_button).performClick();
        assertEquals(0, channels.getAdapter().getCount());
        // Deleting the channel empties the list and leaves no channel_ file behind.
        assertEquals(0, host.context.getFilesDir().list((dir, name) -> name.startsWith("channel_")).length);
    }
}
