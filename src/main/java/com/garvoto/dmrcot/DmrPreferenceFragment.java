/*
 * Provides the plugin's settings screen: it checks edited DMR values, applies them to the running
 * DMRCOT instance, and moves settings in and out through QR codes. Each edit to a watched key goes
 * to onSharedPreferenceChanged, which checks the range and writes back a default when the value is
 * out of range. Pressing apply, or receiving a scan broadcast, writes the YAML config, sends group
 * data on a background thread and restarts the controller. onCreate registers the preference
 * listener and the scan receiver, and onDestroy removes both, so the two calls must stay paired.
 * The static appContext set by the Context constructor is shared by every instance.
 */
package com.garvoto.dmrcot;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import talvator.DMRTAK.DigitalGroupSource;

import com.atakmap.android.maps.MapView;
import com.atakmap.android.preference.PluginPreferenceFragment;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class DmrPreferenceFragment extends PluginPreferenceFragment implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener{

    private static final String LOGTAG = "DMRPreferencesFragment";
    /**
     * Built in onCreate and registered on appContext, so onDestroy must unregister it from that
     * same context.
     */
    BroadcastReceiver scanReceiver;
    /**
     * Default shared preferences of the map view's context; the change listener is attached to
     * this object and removed from it in onDestroy.
     */
    private SharedPreferences prefs;
    /**
     * Static so the no-argument constructor and the receiver can reach the plugin context; it
     * holds whatever the most recent Context constructor stored.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * Used when the framework recreates the fragment; it passes whatever context the static field
     * holds, which stays unset until the Context constructor has run.
     */
    public DmrPreferenceFragment() {
        super(appContext, R.xml.preferences);
    }

    /**
     * Renders str as a 600 by 600 QR code: each set module becomes a black pixel and each clear
     * one white, in a row-major array so that pixel (x, y) sits at y * w + x, for example (5, 2)
     * at 1205 when w is 600. WriterException propagates to the caller.
     */
    public static Bitmap encodeAsBitmap(String str) throws WriterException {
        BitMatrix result = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, 600, 600);
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Dismissible single-button dialog used by the validation branches to tell the user why a
     * value was reset.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this.getContext())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("OK", null)
                .create()
                .show();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Three preference keys are bound to this click handler, and the scan receiver accepts
        // only the scan action, which is also the extra key that carries the JSON.
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager
                .getDefaultSharedPreferences(MapView.getMapView().getContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        findPreference("plugin_dmrcot_apply").setOnPreferenceClickListener(this);
        findPreference("plugin_dmrcot_show_qr").setOnPreferenceClickListener(this);
        findPreference("plugin_dmrcot_scan_qr").setOnPreferenceClickListener(this);
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The action is null-checked first, so a broadcast without an action is ignored
                // instead of throwing.
                if (intent.getAction() != null && intent.getAction().equals("plugin_dmrcot_scan_qr")){
                    Log.d(LOGTAG, "Got QR JSON " + intent.getStringExtra("plugin_dmrcot_scan_qr"));
                    try {
                        String qrJson = intent.getStringExtra("plugin_dmrcot_scan_qr");
                        
                        // Validate QR JSON format
                        Log.d(LOGTAG, "🔍 Scanned QR JSON: " + qrJson);
                        
                        // Jackson maps the scanned JSON onto Preferences. A missing extra fails at
                        // toString() and malformed JSON fails in readValue; both land in the
                        // catch, which logs only, and no setting is written.
                        Preferences preferences = new ObjectMapper().readValue(qrJson.toString(), Preferences.class);
                        Log.d(LOGTAG, "✅ QR JSON parsed successfully");
                        Log.d(LOGTAG, "  RX Freq: " + preferences.getRxFreq());
                        Log.d(LOGTAG, "  TX Freq: " + preferences.getTxFreq());
                        Log.d(LOGTAG, "  TX Interval: " + preferences.getTxInterval());
                        Log.d(LOGTAG, "  Color Code: " + preferences.getColorCode());

                        // Six keys are overwritten. Each put fires onSharedPreferenceChanged, so
                        // out-of-range frequencies, color code or interval taken from the QR code
                        // are still reset to defaults.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt    ("plugin_dmrcot_rxfreq",         preferences.getRxFreq());
                        editor.putInt    ("plugin_dmrcot_txfreq",         preferences.getTxFreq());
                        editor.putInt    ("plugin_dmrcot_tx_interval",    preferences.getTxInterval());
                        editor.putBoolean("plugin_dmrcot_tx_power",       preferences.isTxPower());
                        editor.putInt    ("plugin_dmrcot_cc",             preferences.getColorCode());
                        editor.putBoolean("plugin_dmrcot_power_save_mode",preferences.isPowerSave());
                        // NOTE: destination & local-id are left untouched

                        editor.commit();
                        // now update the YAML config and send the group data
                        DMRCOT instance = DMRCOT.getInstance();
                        // Without a DMRCOT instance the imported values stay saved but nothing is
                        // applied and no toast appears.
                        if (instance!= null){
                            instance.writeConfigYamlFile();
                            // The sequence matches the apply button: write the config, send group
                            // data off the main thread, restart the controller, then confirm.
                            byte[] groupData = DigitalGroupSource.digitalGroup();
                            // Start a background thread to send the group data
                            new Thread(() -> sendGroupData(groupData)).start();
                            instance.restartDmrController();
                            Toast.makeText(appContext, "QR settings imported and applied!", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // Catches any failure in parsing, writing or applying, and logs the raw
                        // JSON to help diagnose a bad scan.
                        Log.e(LOGTAG, "❌ Failed to parse QR json: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                        Log.e(LOGTAG, "❌ QR JSON content: " + intent.getStringExtra("plugin_dmrcot_scan_qr"));
                    }
                }

            }
                    // Builds a new DmrSender for each call and runs on the thread started above,
                    // so the connection never blocks the UI thread.
                    private static void sendGroupData(byte[] groupData) {
                DmrSender dmrSender = new DmrSender();
                dmrSender.connectAndSend(groupData);
            }
        };
        // The permission argument means only senders holding CameraActivity.SCAN_PERMISSION can
        // deliver to this receiver, even though it is exported.
        DmrPreferenceFragment.appContext.registerReceiver(scanReceiver, new IntentFilter("plugin_dmrcot_scan_qr"),
                CameraActivity.SCAN_PERMISSION, null, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations from onCreate; skipping them would leave callbacks pointing at
        // a destroyed fragment.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        DmrPreferenceFragment.appContext.unregisterReceiver(scanReceiver);
        Log.d(LOGTAG, "onDestroy()");
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // Returns true for each of the three handled keys and false for any other key, so the
        // framework's default click handling still runs for them.
        if (preference.getKey().equals("plugin_dmrcot_apply")) {
            DMRCOT instance = DMRCOT.getInstance();
            if (instance!= null){
                instance.writeConfigYamlFile();
                byte[] groupData = DigitalGroupSource.digitalGroup();
                // Start a background thread to send the group data
                new Thread(() -> sendGroupData(groupData)).start();                instance.restartDmrController();
                // The toast runs on the UI thread right after the sender thread starts, so it
                // confirms the config write and restart, not delivery of the group data.
                Toast.makeText(this.getContext(), R.string.settings_applied_successfully, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this.getContext(), "Error: DMRCOT not initialized", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (preference.getKey().equals("plugin_dmrcot_show_qr")){
            try {
                // Serializes a newly built Preferences. The parse-back check below only logs its
                // result and never stops the QR code from being shown.
                Preferences pref = new Preferences();
                ObjectMapper mapper = new ObjectMapper();
                String json = mapper.writeValueAsString(pref);
                
                // Validate the JSON can be parsed back
                Log.d(LOGTAG, "🔍 QR Code JSON: " + json);
                try {
                    Preferences testParse = mapper.readValue(json, Preferences.class);
                    Log.d(LOGTAG, "✅ QR JSON validation successful");
                } catch (Exception e) {
                    Log.e(LOGTAG, "❌ QR JSON validation failed: " + e.getMessage());
                }

                Bitmap bitmap = encodeAsBitmap(json);

                ImageView imageView = new ImageView(DmrPreferenceFragment.appContext);
                imageView.setImageBitmap(bitmap);
                new AlertDialog.Builder(this.getContext())
                        .setView(imageView)
                        .setPositiveButton("OK", null)
                        .setCancelable(true)
                        .create()
                        .show();
            } catch (Exception e) {
                Log.e(LOGTAG, "Failed to generate QR Code", e);
            }
            return true;
        } else if (preference.getKey().equals("plugin_dmrcot_scan_qr")){
            // FLAG_ACTIVITY_NEW_TASK is added because the map view's context is used to start the
            // camera, and that context may not be an Activity; the result returns as the scan
            // broadcast.
            Intent intent = new Intent(MapView.getMapView().getContext(), com.garvoto.dmrcot.CameraActivity.class);
            intent.setClassName("com.garvoto.dmrcot", "com.garvoto.dmrcot.CameraActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MapView.getMapView().getContext().startActivity(intent);
            return true;
        }

        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every check follows one pattern: read the value, alert and write a default when out of
        // range. Writing the default fires this method again, and for frequencies the default
        // 401025000 is in range, so the loop stops after one pass.
        if (key != null && (key.equals("plugin_dmrcot_rxfreq") || key.equals("plugin_dmrcot_txfreq"))) {
            try {
                // Attempt to parse the value as an integer
                int freq = sharedPreferences.getInt(key, 401025000);

                // Validate frequency range (400MHz-480MHz in Hz)
                if (freq < 400000000 || freq > 480000000) {
                    // For example, 399000000 is below 400000000, so the user is alerted and the
                    // key is reset to 401025000.
                    Log.e(LOGTAG, "Invalid " + key + ": " + freq);
                    showAlert("Invalid Frequency", "Frequency should be an integer in Hz between 400000000 and 480000000");
                    // Revert to the default value
                    sharedPreferences.edit().putInt(key, 401025000).apply();
                }
            } catch (Exception e) {
                // Handle the case where the value cannot be parsed as an integer
                Log.e(LOGTAG, "Invalid value for " + key + ": " + prefs.getString(key, ""));
                // getInt throws ClassCastException when the key holds a non-int, such as text from
                // a string preference, which is why the raw value is logged with getString.
                showAlert("Invalid Frequency", "Frequency should be an integer in Hz between 400000000 and 480000000");
                // Revert to the default value
                sharedPreferences.edit().putInt(key, 401025000).apply();
            }
        } else if (key != null && key.equals("plugin_dmrcot_local_id")) {
            try {
                // Attempt to parse the value as an integer
                int id = sharedPreferences.getInt("plugin_dmrcot_local_id", Preferences.PREF_LOCAL_ID_DEFAULT);
                // Validate that it's within the range of Local ID
                if (id < 1 || id > 16776415) {
                    // The range is 1 to 16776415 inclusive; anything outside it, including 0 or a
                    // negative value, is replaced by Preferences.PREF_LOCAL_ID_DEFAULT.
                    showAlert("Invalid Local ID", "Local ID must be an integer between 1-16776415");
                    // Revert to the default value
                    sharedPreferences.edit().putInt("plugin_dmrcot_local_id", Preferences.PREF_LOCAL_ID_DEFAULT).apply();
                }
            } catch (Exception e) {
                // Handle the case where the value cannot be parsed as an integer
                Log.e(LOGTAG, "Invalid local ID", e);
                showAlert("Invalid Local ID", "Local ID must be an integer between 1-16776415");
                // Revert to the default value
                sharedPreferences.edit().putInt("plugin_dmrcot_local_id", Preferences.PREF_LOCAL_ID_DEFAULT).apply();
            }
        } else if (key != null && key.equals("plugin_dmrcot_cc")) {
            try {
                // Attempt to parse the value as an integer
                int cc = sharedPreferences.getInt("plugin_dmrcot_cc", Preferences.PREF_COLOR_CODE_DEFAULT);
                // Validate that it's within the range of Color Code
                if (cc < 0 || cc > 15) {
                    // The color code must fit 0 to 15, for example 16 is rejected and replaced by
                    // Preferences.PREF_COLOR_CODE_DEFAULT.
                    showAlert("Invalid Color Code", "Color Code must be an integer between 0-15");
                    // Revert to the default value
                    sharedPreferences.edit().putInt("plugin_dmrcot_cc", Preferences.PREF_COLOR_CODE_DEFAULT).apply();
                }
            } catch (Exception e) {
                // Handle the case where the value cannot be parsed as an integer
                Log.e(LOGTAG, "Invalid color code", e);
                showAlert("Invalid Color Code", "Color Code must be an integer between 0-15");
                // Revert to the default value
                sharedPreferences.edit().putInt("plugin_dmrcot_cc", Preferences.PREF_COLOR_CODE_DEFAULT).apply();
            }
        } else if (key != null && key.equals("plugin_dmrcot_encryption_key")) {
            try {
                // Attempt to parse the value as a string
                String encryptionKey = sharedPreferences.getString("plugin_dmrcot_encryption_key", "atakatak");
                // Validate that it's exactly 8 characters long
                if (encryptionKey.length() != 8) {
                    // Only the length is checked; any 8-character string is kept, whatever its
                    // characters.
                    showAlert("Invalid Encryption Key", "Encryption Key must be exactly 8 alphanumeric characters (no unicode)");
                    // Revert to the default value
                    sharedPreferences.edit().putString("plugin_dmrcot_encryption_key", "atakatak").apply();
                }
            } catch (Exception e) {
                // Handle the case where the value cannot be read as a string
                Log.e(LOGTAG, "Invalid encryption key", e);
                showAlert("Invalid Encryption Key", "Encryption Key must be exactly 8 alphanumeric characters (no unicode)");
                // Revert to the default value
                sharedPreferences.edit().putString("plugin_dmrcot_encryption_key", "atakatak").apply();
            }
        } else if (key != null && key.equals("plugin_dmrcot_tx_interval")) {
            try {
                // Attempt to parse the value as an integer
                int interval = sharedPreferences.getInt("plugin_dmrcot_tx_interval", Preferences.PREF_TX_INTERVAL_DEFAULT);
                // Validate that it's not negative
                if (interval < 0) {
                    // Zero is accepted; only negative intervals are reset to
                    // Preferences.PREF_TX_INTERVAL_DEFAULT.
                    showAlert("Invalid TX Interval", "TX interval should be an integer >= 0");
                    // Revert to the default value
                    sharedPreferences.edit().putInt("plugin_dmrcot_tx_interval", Preferences.PREF_TX_INTERVAL_DEFAULT).apply();
                }
            } catch (Exception e) {
                // Handle the case where the value cannot be parsed as an integer
                Log.d(LOGTAG, "Invalid TX Interval", e);
                showAlert("Invalid TX Interval", "TX interval should be an integer >= 0");
                // Revert to the default value
                sharedPreferences.edit().putInt("plugin_dmrcot_tx_interval", Preferences.PREF_TX_INTERVAL_DEFAULT).apply();
            }
        }
    }

    /**
     * This is the constructor the plugin calls; it stores pluginContext in the static field that
     * later no-argument instances and the receiver registration rely on.
     */
    @SuppressLint("ValidFragment")
    public DmrPreferenceFragment(final Context pluginContext) {
        super(pluginContext, R.xml.preferences);
        DmrPreferenceFragment.appContext = pluginContext;
    }
    /**
     * Shared by the apply button; each call opens its own DmrSender connection on the calling
     * thread.
     */
    private static void sendGroupData(byte[] groupData) {
        DmrSender dmrSender = new DmrSender();
        dmrSender.connectAndSend(groupData);
    }
    /**
     * Passes the fixed label "Tool Preferences" and the localized preferences title to the
     * two-argument a overload.
     */
    public String a() {
        return a("Tool Preferences", appContext.getString(R.string.preferences_title));
    }
}
