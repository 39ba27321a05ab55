/*
 * Runs the plugin's settings screen and acts on its buttons. Apply sends a frame built by
 * DMREncoder to a local TCP endpoint through TCPClient, on a new thread. Other buttons show a QR
 * code of serialized Preferences, open CameraActivity, or clear and re-poll markers through a
 * LocationDbPoller taken from DMRCOT. onCreate registers a shared-preference listener and a
 * permission-guarded broadcast receiver that imports scanned settings JSON, and onDestroy
 * unregisters both. Every change to a watched key, typed or imported, passes through
 * onSharedPreferenceChanged, which resets bad values to defaults and warns the user.
 */
package com.garvoto.dmrcot;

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
import android.widget.ImageView;
import android.widget.Toast;

import com.atakmap.android.preference.PluginPreferenceFragment;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class PluginPreferencesFragment extends PluginPreferenceFragment implements
        Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Receiver for scanned settings, created in onCreate and unregistered in onDestroy with the
     * same pluginContext it was registered on.
     */
    BroadcastReceiver br;
    /**
     * Static, so every instance shares the context stored by the most recent one-argument
     * constructor call; the no-argument constructor and getSubTitle both depend on it.
     */
    private static Context pluginContext;
    /**
     * Default shared preferences of the map view's context; the same object is listened to, edited
     * by the receiver, and reset by the validator.
     */
    private SharedPreferences prefs;
    private static final String LOGTAG = "DMRPreferencesFragment";

    // Poller used by the Btech refresh button, obtained from DMRCOT
    private LocationDbPoller locationDbPollerInstance;

    /**
     * Passes the static context stored by an earlier one-argument construction, since this
     * constructor has no context of its own.
     */
    public PluginPreferencesFragment() {
        super(pluginContext, R.xml.preferences);
    }

    public PluginPreferencesFragment(final Context pluginContext) {
        super(pluginContext, R.xml.preferences);

        // Remember the plugin context
        PluginPreferencesFragment.pluginContext = pluginContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is registered here and unregistered in onDestroy, so validation runs only
        // while this fragment exists.
        prefs = PreferenceManager.getDefaultSharedPreferences(com.atakmap.android.maps.MapView.getMapView().getContext());
        prefs.registerOnSharedPreferenceChangeListener(this);

        Preference applyBtn = findPreference("plugin_dmrcot_apply");
        applyBtn.setOnPreferenceClickListener(this);

        Preference showQrBtn = findPreference("plugin_dmrcot_show_qr");
        showQrBtn.setOnPreferenceClickListener(this);

        Preference scanQrBtn = findPreference("plugin_dmrcot_scan_qr");
        scanQrBtn.setOnPreferenceClickListener(this);

         Preference btechRefreshPref = findPreference("plugin_dmrcot_btech_refresh");
         // Unlike the other three buttons, this one is null-checked, so a missing key only logs a
         // warning.
         if (btechRefreshPref != null) {
             btechRefreshPref.setOnPreferenceClickListener(this);
        } else {
            // Log a warning if the key is wrong or preference is missing
            android.util.Log.w(LOGTAG, "Could not find preference with key: plugin_dmrcot_btech_refresh");
        }

        // Get the poller instance from DMRCOT when the fragment is created
        DMRCOT dmrCotInstance = DMRCOT.getInstance();
        // The poller is captured once at creation; if DMRCOT has no instance yet, the refresh
        // button later reports an error instead of retrying.
        if (dmrCotInstance != null) {
            this.locationDbPollerInstance = dmrCotInstance.getLocationDbPoller();
        } else {
             // Log an error if DMRCOT instance isn't available
             android.util.Log.e(LOGTAG, "DMRCOT instance is null, cannot get LocationDbPoller for refresh button.");
         }

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The sender must hold CameraActivity.SCAN_PERMISSION to reach this receiver, and
                // the action is checked again here.
                if (intent.getAction() != null && intent.getAction().equals("plugin_dmrcot_scan_qr")) {
                    android.util.Log.d(LOGTAG, "Got QR JSON " + intent.getStringExtra("plugin_dmrcot_scan_qr"));
                    try {
                        String json = intent.getStringExtra("plugin_dmrcot_scan_qr");
                        ObjectMapper objectMapper = new ObjectMapper();
                        // A missing extra makes json null, so json.toString() throws; that
                        // exception, like a JSON parse failure, is caught below and only logged.
                        Preferences p = objectMapper.readValue(json.toString(), Preferences.class);
                        // Each write goes through onSharedPreferenceChanged, so imported values
                        // outside the allowed ranges are reset to their defaults.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("plugin_dmrcot_rxfreq", String.valueOf(p.getRxFreq()));
                        editor.putString("plugin_dmrcot_txfreq", String.valueOf(p.getTxFreq()));
                        editor.putString("plugin_dmrcot_tx_interval", String.valueOf(p.getTxInterval()));
                        editor.putBoolean("plugin_dmrcot_tx_power", p.isTxPower());
                        editor.putString("plugin_dmrcot_cc", String.valueOf(p.getColorCode()));
                        editor.putBoolean("plugin_dmrcot_power_save_mode", p.isPowerSave());
                        // commit writes synchronously before the frame is built and sent; with a
                        // null scheduler the receiver runs on the main thread.
                        editor.commit();
                        byte[] data = DMREncoder.digitalGroup();
                        // The socket work runs on its own thread because Android forbids network
                        // I/O on the main thread.
                        new Thread(() -> new TCPClient().connectAndSend(data)).start();
                    } catch (Exception e) {
                        android.util.Log.e(LOGTAG, "Failed to parse QR json", e);
                    }
                }
            }
        };
        pluginContext.registerReceiver(br, new IntentFilter("plugin_dmrcot_scan_qr"),
                CameraActivity.SCAN_PERMISSION, null, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        pluginContext.unregisterReceiver(br);

        android.util.Log.d(LOGTAG, "onDestroy()");
    }

    /**
     * Returns the subtitle for the tool preferences screen.
     * @return The subtitle text.
     */
    public String getSubTitle() {
        // Delegates to the parent's two-argument overload, using the plugin's title string
        // resource.
        return this.getSubTitle("Tool Preferences",
                pluginContext.getString(R.string.preferences_title));
   }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Each handled key returns true to consume the click, and unknown keys fall through to
        // false.
        if (preference.getKey().equals("plugin_dmrcot_apply")) {
            byte[] data = DMREncoder.digitalGroup();
            new Thread(() -> new TCPClient().connectAndSend(data)).start();
            // The toast appears right away and does not wait for the background send to finish or
            // succeed.
            Toast.makeText(this.getContext(), R.string.settings_applied_successfully, Toast.LENGTH_LONG).show();
            return true;
        } else if (preference.getKey().equals("plugin_dmrcot_show_qr")) {
            try {
                // A newly constructed Preferences object is serialized to JSON by Jackson and then
                // drawn as a QR image.
                Preferences p = new Preferences();
                ObjectMapper objectMapper = new ObjectMapper();
                Bitmap encodeAsBitmap = encodeAsBitmap(objectMapper.writeValueAsString(p));
                ImageView imgView = new ImageView(pluginContext);
                imgView.setImageBitmap(encodeAsBitmap);
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                AlertDialog dialog = builder.setView(imgView)
                        .setPositiveButton("OK", null)
                        .setCancelable(true)
                        .create();

                dialog.show();
            } catch (Exception e) {
                // A serialization error or WriterException is only logged and no dialog is shown,
                // but the click still counts as handled.
                android.util.Log.e(LOGTAG, "Failed to generate QR Code", e);
            }
            return true;
        } else if (preference.getKey().equals("plugin_dmrcot_scan_qr")) {
            Intent intent = new Intent(com.atakmap.android.maps.MapView.getMapView().getContext(), CameraActivity.class);
            // Sets the component by explicit package and class name in this app's package.
            intent.setClassName("com.garvoto.dmrcot","com.garvoto.dmrcot.CameraActivity");
            // A new task lets the activity start even when the starting context is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            com.atakmap.android.maps.MapView.getMapView().getContext().startActivity(intent);
            return true;
        } else if (preference.getKey().equals("plugin_dmrcot_btech_refresh")) {
            // Use the stored instance
            if (this.locationDbPollerInstance != null) {
                android.util.Log.d(LOGTAG, "Btech Refresh button clicked.");
                // Markers are cleared before the poll so that only freshly polled results remain.
                this.locationDbPollerInstance.clearMarkers(); // Clear existing markers first
                this.locationDbPollerInstance.pollOnce();     // Trigger an immediate poll
                Toast.makeText(this.getContext(), "Btech refresh triggered", Toast.LENGTH_SHORT).show();
            } else {
                 android.util.Log.e(LOGTAG, "LocationDbPoller instance is null, cannot perform refresh.");
                 Toast.makeText(this.getContext(), "Error: Poller not available", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else {
            return false; // Indicate click was not handled
        }
    }

    public static Bitmap encodeAsBitmap(String qrData)
            throws WriterException {
        // The matrix size is read back from the result instead of assuming the requested 600 by
        // 600.
        BitMatrix result = new QRCodeWriter().encode(qrData,
                BarcodeFormat.QR_CODE, 600, 600);
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        // Pixels are stored row-major, so (x=5, y=2) in a 600-wide image goes to index
        // 2*600+5=1205.
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK
                        : Color.WHITE;
            }
        }
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The stride is w because each row of the array holds exactly one image row.
        image.setPixels(pixels, 0, w, 0, 0, w, h);
        return image;
    }

    // when a preference changes, verify that it is valid and reset it to its default otherwise.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each branch parses the new value, and if the value is out of range or fails to parse, it
        // warns and writes the key's default. That write fires this callback again with the
        // default, which passes, so it stops after one round. A null key matches no branch.
        if (key != null && (key.equals("plugin_dmrcot_rxfreq") || key.equals("plugin_dmrcot_txfreq"))) {
            try{
                // For example, "399000000" is below the range and gets reset to 401025000, and
                // "abc" or "5000000000" (over Integer.MAX_VALUE) throw NumberFormatException and
                // are reset by the catch.
                int freq = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(401025000)));
                if (freq < 400000000 || freq > 480000000) {
                    android.util.Log.e(LOGTAG, "Invalid " + key + ": " + freq);
                    showAlert("Invalid Frequency", "Frequency should be an integer in Hz between 400000000 and 480000000");
                    sharedPreferences.edit().putString(key, String.valueOf(401025000)).apply();
                }
            } catch (Exception e) {
                android.util.Log.e(LOGTAG, "Invalid value for " + key + ": " + prefs.getString(key, ""));
                showAlert("Invalid Frequency", "Frequency should be an integer in Hz between 400000000 and 480000000");
                sharedPreferences.edit().putString(key, String.valueOf(401025000)).apply();
            }
        } else if (key != null && key.equals("plugin_dmrcot_local_id")) {
            try{
                int localId = Integer.parseInt(sharedPreferences.getString("plugin_dmrcot_local_id", String.valueOf(Preferences.PREF_LOCAL_ID_DEFAULT)));
                // Accepts 1 through 16776415 inclusive; 0 or 16776416 is reset to
                // PREF_LOCAL_ID_DEFAULT.
                if (localId < 1 || localId > 16776415) {
                    showAlert("Invalid Local ID", "Local ID must be an integer between 1-16776415");
                    sharedPreferences.edit().putString("plugin_dmrcot_local_id", String.valueOf(Preferences.PREF_LOCAL_ID_DEFAULT)).apply();
                }
            } catch (Exception e) {
                android.util.Log.e(LOGTAG, "Invalid local ID", e);
                showAlert("Invalid Local ID", "Local ID must be an integer between 1-16776415");
                sharedPreferences.edit().putString("plugin_dmrcot_local_id", String.valueOf(Preferences.PREF_LOCAL_ID_DEFAULT)).apply();
            }
        } else if (key != null && key.equals("plugin_dmrcot_cc")) {
            try{
                int cc = Integer.parseInt(sharedPreferences.getString("plugin_dmrcot_cc", String.valueOf(Preferences.PREF_COLOR_CODE_DEFAULT)));
                // Valid range is 0 through 15, so "16" or "-1" falls back to
                // PREF_COLOR_CODE_DEFAULT.
                if (cc < 0 || cc > 15) {
                    showAlert("Invalid Color Code", "Color Code must be an integer between 0-15");
                    sharedPreferences.edit().putString("plugin_dmrcot_cc", String.valueOf(Preferences.PREF_COLOR_CODE_DEFAULT)).apply();
                }
            } catch (Exception e) {
                android.util.Log.e(LOGTAG, "Invalid color code", e);
                showAlert("Invalid Color Code", "Color Code must be an integer between 0-15");
                sharedPreferences.edit().putString("plugin_dmrcot_cc", String.valueOf(Preferences.PREF_COLOR_CODE_DEFAULT)).apply();
            }
        } else if (key != null && key.equals("plugin_dmrcot_encryption_key")) {
            try {
                String enc = sharedPreferences.getString("plugin_dmrcot_encryption_key", "atakatak");
                // Only the length is tested, so "abcdefgh" is kept and "abc" is replaced with the
                // 8-character default.
                if (enc.length() != 8) {
                    showAlert("Invalid Encryption Key", "Encryption Key must be exactly 8 alphanumeric characters (no unicode)");
                    sharedPreferences.edit().putString("plugin_dmrcot_encryption_key", "atakatak").apply();
                }
            } catch (Exception e) {
                android.util.Log.e(LOGTAG, "Invalid encryption key", e);
                showAlert("Invalid Encryption Key", "Encryption Key must be exactly 8 alphanumeric characters (no unicode)");
                sharedPreferences.edit().putString("plugin_dmrcot_encryption_key", "atakatak").apply();
            }
        } else if (key != null && key.equals("plugin_dmrcot_tx_interval")) {
            try{
                int interval = Integer.parseInt(sharedPreferences.getString("plugin_dmrcot_tx_interval", String.valueOf(30)));
                // Zero is accepted, and any negative value or non-integer is reset to 30.
                if (interval<0) {
                    showAlert("Invalid TX Interval", "TX interval should be an integer >= 0");
                    sharedPreferences.edit().putString("plugin_dmrcot_tx_interval", String.valueOf(30)).apply();
                }
            } catch (Exception e) {
                android.util.Log.d(LOGTAG, "Invalid TX Interval", e);
                showAlert("Invalid TX Interval", "TX interval should be an integer >= 0");
                sharedPreferences.edit().putString("plugin_dmrcot_tx_interval", String.valueOf(30)).apply();
            }
        }
    }

    private void showAlert(String title, String message) {
        // Built on the fragment's context, so alerts raised from the receiver's writes also appear
        // over this screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        AlertDialog alert = builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("OK", null)
                .create();
        alert.show();
    }
}
