/*
 * Drives the plug-in's preference screen as the host opens it. setUp stores an rx frequency,
 * starts PluginHost, takes the fragment registered as dmrcot_preferences and attaches it to an
 * activity. Tests type text into the EditTextPreference dialogs and click rows by key. They read
 * the results from SharedPreferences, the YAML config file, toasts, alert dialogs, and frames with
 * second byte 0x22 heard on the air. The QR tests render settings with
 * DmrPreferenceFragment.encodeAsBitmap and hand bitmaps to CameraActivity's scanner view.
 */
package com.garvoto.dmrcot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ImageView;

import com.atakmap.android.preference.ToolsPreferenceFragment;
import com.budiyev.android.codescanner.CodeScannerView;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garvoto.dmrcot.payloads.DigitalGroup;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private static final String RX = "plugin_dmrcot_rxfreq";
    private final PluginHost host = new PluginHost();
    private PreferenceFragment screen;

    @Before
    public void setUp() throws Exception {
        // Written before start so the screen opens showing 430000000 rather than the default.
        host.prefs.edit().putInt(RX, 430000000).commit();
        host.start();
        screen = ToolsPreferenceFragment.get("dmrcot_preferences").fragment;
        // commitNow attaches the fragment at once, so findPreference works straight after setUp.
        Robolectric.buildActivity(Activity.class).setup().get().getFragmentManager()
                .beginTransaction().add(android.R.id.content, screen).commitNow();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void hostOpensTheScreenShowingTheStoredSettings() {
        assertEquals("DMR CoT Preferences", ToolsPreferenceFragment.get("dmrcot_preferences").title);
        // The stored int is shown as its decimal text.
        assertEquals("430000000", ((EditTextPreference) screen.findPreference(RX)).getText());
    }

    @Test
    public void validEntriesAreKeptAndInvalidOnesBringTheAlertAndTheDefaultBack() {
        // Each row holds the key, valid text, the value stored for it, invalid text, and the
        // default that the invalid text brings back. For example, cc "15" is stored as 15, while
        // "16" brings the alert and 1.
        Object[][] cases = {
                {RX, "440000000", 440000000, "480000001", 401025000},
                {"plugin_dmrcot_local_id", "16776415", 16776415, "0", 888},
                {"plugin_dmrcot_cc", "15", 15, "16", 1},
                {"plugin_dmrcot_encryption_key", "abcd1234", "abcd1234", "abc", "atakatak"},
                {"plugin_dmrcot_tx_interval", "0", 0, "-1", 10}};
        for (Object[] c : cases) {
            String key = (String) c[0];
            // A valid entry brings no alert besides the edit dialog itself.
            assertNull(key, enter(key, (String) c[1]));
            // Numeric keys are stored as Integer and the encryption key as a String, since getAll
            // returns the stored type.
            assertEquals(key, c[2], host.prefs.getAll().get(key));
            AlertDialog alert = enter(key, (String) c[3]);
            assertTrue(key, shadowOf(alert).getTitle().toString().startsWith("Invalid"));
            // After an invalid entry, the stored value is the default, not the previous valid
            // value: 440000000 becomes 401025000.
            assertEquals(key, c[4], host.prefs.getAll().get(key));
        }
        // Text that is no number: the alert, and the default back as a number, so a later valid
        // entry is stored again.
        assertNotNull(enter(RX, "abc"));
        assertEquals(401025000, host.prefs.getAll().get(RX));
        assertNull(enter(RX, "430000000"));
        assertEquals(430000000, host.prefs.getAll().get(RX));
    }

    @Test
    public void applyWritesTheConfigSendsTheDigitalGroupAndReopensTheLink() throws Exception {
        host.prefs.edit().putBoolean("plugin_dmrcot_aes_encryption_enabled", true)
                .putString("plugin_dmrcot_aes_encryption_passphrase", "secret").commit();
        // The connection count before apply, for counting the new connections apply opens.
        int connections = host.controller.connectionCount();
        click("plugin_dmrcot_apply");

        Map<?, ?> config = DMRCOT.YAML.readValue(new File(host.context.getFilesDir(), DMRCOT.CONFIG_FILE), Map.class);
        assertEquals(430000000, config.get("rxFreq"));
        // txFreq is never set here and is written as 401025000, the same default that RX falls
        // back to.
        assertEquals(401025000, config.get("txFreq"));
        assertEquals(888, config.get("localId"));
        assertEquals(true, config.get("aesEncryptionEnabled"));
        assertEquals("secret", config.get("aesEncryptionPassphrase"));
        // The digital group frame is the first frame with second byte 0x22 heard within 3 s.
        byte[] group = host.awaitFrames(f -> f[1] == 0x22, 1, 3000).get(0);
        // Bytes 8 to 31 of the frame, 24 in all, equal the bytes of a freshly built DigitalGroup.
        assertArrayEquals(new DigitalGroup().toBytes(), Arrays.copyOfRange(group, 8, 32));
        // ByteBuffer reads big-endian, so the four bytes at offset 8 give the stored rx frequency
        // 430000000.
        assertEquals(430000000, ByteBuffer.wrap(group).getInt(8));
        // connectAndSend's connection, then the reopened link
        PluginHost.awaitTrue(() -> host.controller.connectionCount() == connections + 2, 3000);
        assertEquals(host.context.getString(R.string.settings_applied_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showQrShowsTheSettingsAsPreferencesJson() throws Exception {
        click("plugin_dmrcot_show_qr");
        // The dialog's view is the ImageView holding the QR bitmap.
        ImageView code = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String json = decode(((BitmapDrawable) code.getDrawable()).getBitmap());
        // The QR text must equal Jackson's JSON of a new Preferences, and that JSON carries the
        // stored rx frequency.
        assertEquals(new ObjectMapper().writeValueAsString(new Preferences()), json);
        assertTrue(json, json.contains("\"rxFreq\":430000000"));
    }

    @Test
    public void scannedSettingsOfAnotherDeviceAreStoredAndApplied() throws Exception {
        click("plugin_dmrcot_scan_qr");
        Intent camera = shadowOf(host.context).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // Building the scanner while the camera permission is missing starts
        // PermissionRequestActivity.
        CameraActivity scanner = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        Intent ask = shadowOf(host.context).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), ask.getComponent().getClassName());
        PermissionRequestActivity request = Robolectric.buildActivity(PermissionRequestActivity.class, ask).setup().get();
        String[] cameraPermission = {Manifest.permission.CAMERA};
        assertArrayEquals(cameraPermission, shadowOf(request).getLastRequestedPermission().requestedPermissions);
        shadowOf(host.context).grantPermissions(Manifest.permission.CAMERA);
        // Grants the permission and then delivers the result with request code 1, after which the
        // request activity finishes.
        request.onRequestPermissionsResult(1, cameraPermission, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(request.isFinishing());

        // Settings of another device that differ from the stored ones in rx, tx, color code and
        // interval.
        Preferences other = new Preferences();
        other.setRxFreq(445000000);
        other.setTxFreq(446000000);
        other.setColorCode(9);
        other.setTxInterval(20);
        scan(scanner, DmrPreferenceFragment.encodeAsBitmap(new ObjectMapper().writeValueAsString(other)));

        // A readable code with valid JSON closes the scanner and stores each value as an int.
        assertTrue(scanner.isFinishing());
        assertEquals(445000000, host.prefs.getAll().get(RX));
        assertEquals(446000000, host.prefs.getAll().get("plugin_dmrcot_txfreq"));
        assertEquals(9, host.prefs.getAll().get("plugin_dmrcot_cc"));
        assertEquals(20, host.prefs.getAll().get("plugin_dmrcot_tx_interval"));
        byte[] group = host.awaitFrames(f -> f[1] == 0x22, 1, 3000).get(0);
        assertEquals(445000000, ByteBuffer.wrap(group).getInt(8));
        // The color code 9 is the byte at offset 20 of the frame, 12 bytes into the group after
        // the rx frequency at offset 8.
        assertEquals(9, group[8 + 12]);
        assertEquals("QR settings imported and applied!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFrameWithNoCodeOrWithBadJsonChangesNothing() throws Exception {
        // Granted up front so the scanner builds without the permission request.
        shadowOf(host.context).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity scanner = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Map<String, ?> before = new HashMap<>(host.prefs.getAll());
        // A blank 600 by 600 bitmap holds no code, so the scanner stays open.
        scan(scanner, Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888));
        assertFalse(scanner.isFinishing());
        // Truncated JSON closes the scanner but changes no setting.
        scan(scanner, DmrPreferenceFragment.encodeAsBitmap("{\"rxFreq\":445000000,"));
        assertTrue(scanner.isFinishing());
        assertEquals(before, host.prefs.getAll());
        // No digital group frame is heard within 1 s.
        assertEquals(0, host.awaitFrames(f -> f[1] == 0x22, 1, 1000).size());
    }

    /** Clicks the setting's row on the screen. */
    private void click(String key) {
        PreferenceScreen root = screen.getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            if (key.equals(root.getPreference(i).getKey())) {
                // Clicks every row whose key matches, by its index; no view is passed.
                root.onItemClick(null, null, i, 0);
            }
        }
    }

    /** Types the text into the setting's dialog and presses OK; returns the alert this brings, if any. */
    private AlertDialog enter(String key, String text) {
        EditTextPreference field = (EditTextPreference) screen.findPreference(key);
        click(key);
        AlertDialog dialog = (AlertDialog) field.getDialog();
        field.getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the validation run and post any alert before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // If the latest dialog is still the edit dialog, no alert came, and this returns null.
        return latest == dialog ? null : latest;
    }

    /** Hands the frame to the camera area, and lets the broadcast it may bring arrive. */
    private static void scan(CameraActivity scanner, Bitmap frame) {
        ((CodeScannerView) scanner.findViewById(R.id.scanner_view)).onFrame(frame);
        // Idling delivers any broadcast that the scan posted before the test checks the
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the bitmap's pixels into RGB luminance and decodes them with ZXing's
     * MultiFormatReader.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
