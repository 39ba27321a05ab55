/*
 * Reads the plugin's settings once, in the constructor, from the default SharedPreferences of the
 * map view's context into plain fields with getters and setters. The setters change only these
 * fields and write nothing back to storage. Each numeric setting is first read as an int and, if a
 * String is stored under its key, parsed from that string instead. Reading the TX interval can
 * also rewrite its stored value. The key and default constants are public for other classes, and
 * Jackson annotations keep serverRelay and localId out of serialized output.
 */
package com.garvoto.dmrcot;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.atakmap.android.maps.MapView;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class Preferences {
    public static final String PREF_SHOW_QR = "plugin_dmrcot_show_qr";
    /**
     * CameraActivity uses this key as both the broadcast action and the extra name that carries
     * the scanned text.
     */
    public static final String PREF_SCAN_QR = "plugin_dmrcot_scan_qr";

    public static final String PREF_LOCAL_ID = "plugin_dmrcot_local_id";
    public static final int PREF_LOCAL_ID_DEFAULT = 888;

    public static final String PREF_ENCRYPTION_ENABLED = "plugin_dmrcot_encryption_enabled";
    public static final byte PREF_ENCRYPTION_ENABLED_DEFAULT = 2;

    public static final String PREF_ENCRYPTION_KEY = "plugin_dmrcot_encryption_key";
    public static final String PREF_ENCRYPTION_KEY_DEFAULT = "atakatak";

    public static final String PREF_ENABLE_TX = "plugin_dmrcot_enable_tx";
    public static final boolean PREF_ENABLE_TX_DEFAULT = true;

    public static final String PREF_COLOR_CODE = "plugin_dmrcot_cc";
    public static final byte PREF_COLOR_CODE_DEFAULT = 1;

    public static final String PREF_APPLY = "plugin_dmrcot_apply";

    public static final String PREF_RX_FREQ = "plugin_dmrcot_rxfreq";
    /**
     * Default frequency in the same units Channel uses, shown as 401.025 by
     * Channel.getFrequencyDisplay.
     */
    public static final int PREF_RX_FREQ_DEFAULT = 401025000;

    public static final String PREF_SERVER_RELAY = "plugin_dmrcot_server_relay";
    public static final boolean PREF_SERVER_RELAY_DEFAULT = true;

    public static final String PREF_TX_FREQ = "plugin_dmrcot_txfreq";
    public static final int PREF_TX_FREQ_DEFAULT = 401025000;
    
    public static final String PREF_TX_INTERVAL = "plugin_dmrcot_tx_interval";
    public static final int PREF_TX_INTERVAL_DEFAULT = 10;

    public static final String PREF_TX_POWER = "plugin_dmrcot_tx_power";
    /**
     * PREF_TX_POWER_DEFAULT and PREF_POWER_SAVE_MODE_DEFAULT are bytes, while the loader and the
     * field initialisers use the literals false and true.
     */
    public static final byte PREF_TX_POWER_DEFAULT = 0;

    public static final String PREF_POWER_SAVE_MODE = "plugin_dmrcot_power_save_mode";
    public static final byte PREF_POWER_SAVE_MODE_DEFAULT = 1;

    public static final String PREF_AES_ENCRYPTION_ENABLED = "plugin_dmrcot_aes_encryption_enabled";
    public static final boolean PREF_AES_ENCRYPTION_ENABLED_DEFAULT = false;

    public static final String PREF_AES_ENCRYPTION_PASSPHRASE = "plugin_dmrcot_aes_encryption_passphrase";
    public static final String PREF_AES_ENCRYPTION_PASSPHRASE_DEFAULT = "";

    /**
     * Excluded from Jackson serialization, like localId; the remaining fields are exposed through
     * their getters.
     */
    @JsonIgnore
    private boolean serverRelay = PREF_SERVER_RELAY_DEFAULT;
    private boolean enableTx = PREF_ENABLE_TX_DEFAULT;
    private int rxFreq = PREF_RX_FREQ_DEFAULT;
    private int txFreq = PREF_TX_FREQ_DEFAULT;
    private int txInterval = PREF_TX_INTERVAL_DEFAULT;
    @JsonIgnore
    private int localId = PREF_LOCAL_ID_DEFAULT;
    private int colorCode = PREF_COLOR_CODE_DEFAULT;
    private boolean txPower = false;
    private boolean powerSave = true;

    public Preferences() {
        // Loading happens once per instance, so a new Preferences is needed to see later changes
        // to storage.
        loadFromPreferences();
    }

    private void loadFromPreferences() {
        try {
            // Any exception in this block, such as a NumberFormatException from a bad string,
            // stops loading there; fields already read keep their loaded values and the rest keep
            // their defaults.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapView.getMapView().getContext());
            
            this.serverRelay = prefs.getBoolean(PREF_SERVER_RELAY, PREF_SERVER_RELAY_DEFAULT);
            this.enableTx = prefs.getBoolean(PREF_ENABLE_TX, PREF_ENABLE_TX_DEFAULT);
            
            // Handle frequency preferences, which might be stored as String or int
            try {
                // getInt throws ClassCastException when the key holds a value of another type,
                // such as a String, and the catch then parses the string.
                this.rxFreq = prefs.getInt(PREF_RX_FREQ, PREF_RX_FREQ_DEFAULT);
            } catch (ClassCastException e) {
                String rxFreqStr = prefs.getString(PREF_RX_FREQ, String.valueOf(PREF_RX_FREQ_DEFAULT));
                this.rxFreq = Integer.parseInt(rxFreqStr);
            }
            
            try {
                this.txFreq = prefs.getInt(PREF_TX_FREQ, PREF_TX_FREQ_DEFAULT);
            } catch (ClassCastException e) {
                String txFreqStr = prefs.getString(PREF_TX_FREQ, String.valueOf(PREF_TX_FREQ_DEFAULT));
                this.txFreq = Integer.parseInt(txFreqStr);
            }
            
            // Handle TX interval
            try {
                this.txInterval = prefs.getInt(PREF_TX_INTERVAL, PREF_TX_INTERVAL_DEFAULT);
                android.util.Log.d("Preferences", "📊 TX Interval read from prefs (int): " + this.txInterval + " seconds");
                
                // If an old 30-second value is stored, override it
                if (this.txInterval == 30) {
                    android.util.Log.w("Preferences", "⚠️ Found old 30-second TX interval, forcing to 10 seconds");
                    this.txInterval = 10;
                    // Update the preference
                    prefs.edit().putInt(PREF_TX_INTERVAL, this.txInterval).apply();
                    android.util.Log.d("Preferences", "✅ TX Interval corrected to " + this.txInterval + " seconds");
                }
            } catch (ClassCastException e) {
                // If it's stored as string, convert it
                String txIntervalStr = prefs.getString(PREF_TX_INTERVAL, String.valueOf(PREF_TX_INTERVAL_DEFAULT));
                this.txInterval = Integer.parseInt(txIntervalStr);
                android.util.Log.d("Preferences", "📊 TX Interval read from prefs (string): " + txIntervalStr + " → " + this.txInterval + " seconds");
                
                // If an old 30-second value is stored, override it
                if (this.txInterval == 30) {
                    android.util.Log.w("Preferences", "⚠️ Found old 30-second TX interval in string, forcing to 10 seconds");
                    this.txInterval = 10;
                }
                
                // Convert the preference to proper int format
                prefs.edit()
                    .remove(PREF_TX_INTERVAL)
                    .putInt(PREF_TX_INTERVAL, this.txInterval)
                    .apply();
                android.util.Log.d("Preferences", "🔄 Converted TX Interval preference from string to int format: " + this.txInterval + " seconds");
            }
            
            try {
                this.localId = prefs.getInt(PREF_LOCAL_ID, PREF_LOCAL_ID_DEFAULT);
            } catch (ClassCastException e) {
                String localIdStr = prefs.getString(PREF_LOCAL_ID, String.valueOf(PREF_LOCAL_ID_DEFAULT));
                this.localId = Integer.parseInt(localIdStr);
            }
            
            try {
                this.colorCode = prefs.getInt(PREF_COLOR_CODE, PREF_COLOR_CODE_DEFAULT);
            } catch (ClassCastException e) {
                String colorCodeStr = prefs.getString(PREF_COLOR_CODE, String.valueOf(PREF_COLOR_CODE_DEFAULT));
                this.colorCode = Integer.parseInt(colorCodeStr);
            }
            
            // Boolean keys have no string fallback, so a non-boolean value throws into the outer
            // catch and leaves txPower and powerSave at their defaults.
            this.txPower = prefs.getBoolean(PREF_TX_POWER, false);
            this.powerSave = prefs.getBoolean(PREF_POWER_SAVE_MODE, true);
        } catch (Exception e) {
            android.util.Log.e("Preferences", "Error loading preferences for QR code: " + e.getMessage());
        }
    }

    public int getColorCode() {
        return colorCode;
    }

    public int getLocalId() {
        return localId;
    }

    public int getRxFreq() {
        return rxFreq;
    }

    public int getTxFreq() {
        return txFreq;
    }
    
    public int getTxInterval() {
        return txInterval;
    }

    public boolean isEnableTx() {
        return enableTx;
    }

    public boolean isPowerSave() {
        return powerSave;
    }

    public boolean isServerRelay() {
        return serverRelay;
    }

    public boolean isTxPower() {
        return txPower;
    }

    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }

    public void setEnableTx(boolean enableTx) {
        this.enableTx = enableTx;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public void setPowerSave(boolean powerSave) {
        this.powerSave = powerSave;
    }

    public void setRxFreq(int freq) {
        this.rxFreq = freq;
    }

    public void setServerRelay(boolean serverRelay) {
        this.serverRelay = serverRelay;
    }

    public void setTxFreq(int freq) {
        this.txFreq = freq;
    }
    
    public void setTxInterval(int txInterval) {
        this.txInterval = txInterval;
    }

    public void setTxPower(boolean txPower) {
        this.txPower = txPower;
    }
}
