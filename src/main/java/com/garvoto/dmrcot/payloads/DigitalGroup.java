package com.garvoto.dmrcot.payloads;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.atakmap.android.maps.MapView;
import com.garvoto.dmrcot.Preferences;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Body of the 0x22 digital-group packet, taken from the current settings:
 * <pre>
 * bytes 0-3    RX frequency in Hz, big-endian
 * bytes 4-7    TX frequency in Hz, big-endian
 * bytes 8-11   local ID, big-endian
 * byte 12      colour code
 * byte 13      TX power (0 low, 1 high)
 * byte 14      power save (0 off, 1 on)
 * byte 15      encryption, as stored (1 on, 2 off)
 * bytes 16-23  encryption key, 8 ASCII characters, zero-padded
 * </pre>
 */
public class DigitalGroup {
    private final Preferences preferences = new Preferences();

    public byte[] toBytes() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapView.getMapView().getContext());
        byte encryption = Byte.parseByte(prefs.getString(Preferences.PREF_ENCRYPTION_ENABLED,
                String.valueOf(Preferences.PREF_ENCRYPTION_ENABLED_DEFAULT)));
        byte[] key = prefs.getString(Preferences.PREF_ENCRYPTION_KEY, Preferences.PREF_ENCRYPTION_KEY_DEFAULT)
                .getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(24);
        b.putInt(preferences.getRxFreq());
        b.putInt(preferences.getTxFreq());
        b.putInt(preferences.getLocalId());
        b.put((byte) preferences.getColorCode());
        b.put((byte) (preferences.isTxPower() ? 1 : 0));
        b.put((byte) (preferences.isPowerSave() ? 1 : 0));
        b.put(encryption);
        b.put(key, 0, Math.min(key.length, 8));
        return b.array();
    }
}
