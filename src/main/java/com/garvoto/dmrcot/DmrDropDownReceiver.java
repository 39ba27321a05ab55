/*
 * Shows the plug-in's main screen in the host's drop-down and manages the channels stored as YAML
 * files. Each time SHOW_PLUGIN arrives, onReceive inflates the screen over DMRCOT's shared radios
 * list and starts a one-second refresh loop, which computes distances, marks stale radios and
 * updates the status line until dispose removes it. The channel manager reads the channel_*.yml
 * files from disk each time it opens. Loading a channel writes its values into the shared
 * preferences and calls DMRCOT.applySettings; editing, deleting and QR display work on the files
 * and on Channel objects.
 */
package com.garvoto.dmrcot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.atakmap.android.dropdown.DropDownReceiver;
import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The plug-in's main screen in the host's drop-down, shown when the host fires SHOW_PLUGIN (the
 * toolbar button): the radios heard, a status line, and the channel manager.
 */
public class DmrDropDownReceiver extends DropDownReceiver implements ChannelAdapter.ChannelActionListener {
    public static final String SHOW_PLUGIN = "com.garvoto.dmrcot.SHOW_PLUGIN";
    private static final String LOGTAG = "DmrDropDownReceiver";
    /**
     * Five minutes, 300000 ms, without a packet marks a radio STALE.
     */
    private static final long STALE_TIMEOUT_MS = 5 * 60 * 1000;
    private static final long REFRESH_MS = 1000;

    private final MapView mapView;
    private final Context pluginContext;
    private final DMRCOT plugin;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after each refresh, so it keeps running every REFRESH_MS until its
     * callbacks are removed.
     */
    private final Runnable refreshTask = () -> {
        refresh();
        schedule();
    };
    private DmrRadioListAdapter radioAdapter;
    private TextView statusText;
    private ChannelAdapter channelAdapter;
    /**
     * Set only by onLoadChannel; it is null until a channel is loaded and marks the loaded channel
     * in the manager's list.
     */
    private String currentChannelName;

    public DmrDropDownReceiver(MapView mapView, Context pluginContext, DMRCOT plugin) {
        this.mapView = mapView;
        this.pluginContext = pluginContext;
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Layouts are inflated from the plug-in's context so that its own resources resolve.
        View view = LayoutInflater.from(pluginContext).inflate(R.layout.main_layout, null);
        radioAdapter = new DmrRadioListAdapter(pluginContext, plugin.getRadios());
        ((ListView) view.findViewById(R.id.radio_list)).setAdapter(radioAdapter);
        statusText = view.findViewById(R.id.footer_status_text);
        view.findViewById(R.id.channel_manager_button).setOnClickListener(v -> showChannelManager());
        showDropDown(view);
        // Removing pending runs first keeps repeated opens from stacking loops; two open loops
        // would refresh twice a second.
        handler.removeCallbacks(refreshTask);
        refreshTask.run();
    }

    private void schedule() {
        handler.postDelayed(refreshTask, REFRESH_MS);
    }

    public void dispose() {
        handler.removeCallbacks(refreshTask);
    }

    /** Fills in each radio's distance from this device, marks stale radios, shows the status. */
    private void refresh() {
        // A distance is computed only when both positions are known; otherwise the radio keeps its
        // last distance.
        GeoPoint self = mapView.getSelfMarker().getPoint();
        for (DmrRadioInfo radio : plugin.getRadios()) {
            if (self != null && radio.hasLocation()) {
                float[] meters = new float[1];
                // distanceBetween writes the result, in metres, into the first element of the
                // array.
                Location.distanceBetween(self.getLatitude(), self.getLongitude(),
                        radio.getLatitude(), radio.getLongitude(), meters);
                radio.setDistanceFromSelfMeters(meters[0]);
            }
            // STALE is set again on every tick, replacing any other status for as long as the
            // radio stays silent.
            if (radio.isStale(STALE_TIMEOUT_MS)) {
                radio.setStatus("STALE");
            }
        }
        radioAdapter.notifyDataSetChanged();
        statusText.setText(plugin.getStatusLine());
    }

    private AlertDialog showPopup(View view) {
        // Dialogs are built on the map view's context, which is an Activity's; only the content
        // comes from the plug-in's layouts.
        return new AlertDialog.Builder(mapView.getContext()).setView(view).show();
    }

    private View inflate(int layout) {
        return LayoutInflater.from(pluginContext).inflate(layout, null);
    }

    private void showChannelManager() {
        View view = inflate(R.layout.channel_manager_popup);
        // The channel list is read from disk each time the manager opens.
        channelAdapter = new ChannelAdapter(pluginContext, loadChannels(), currentChannelName);
        channelAdapter.setActionListener(this);
        ((ListView) view.findViewById(R.id.channel_list_view)).setAdapter(channelAdapter);
        view.findViewById(R.id.new_channel_button).setOnClickListener(v -> onEditChannel(null));
        showPopup(view);
    }

    /** The channel_*.yml files of the plug-in's files folder, by name. */
    private List<Channel> loadChannels() {
        List<Channel> channels = new ArrayList<>();
        // listFiles returns null if the folder cannot be read, which is treated here as having no
        // channels.
        File[] files = pluginContext.getFilesDir().listFiles(
                (dir, name) -> name.startsWith("channel_") && name.endsWith(".yml"));
        for (File file : files != null ? files : new File[0]) {
            try {
                // A file that fails to parse or convert is logged and skipped, so one bad file
                // does not hide the others.
                channels.add(DMRCOT.channelFromYaml(file.getName(), DMRCOT.YAML.readValue(file, Map.class)));
            } catch (Exception e) {
                Log.e(LOGTAG, "Failed to read " + file, e);
            }
        }
        // Channels are sorted by name, ignoring case.
        channels.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return channels;
    }

    @Override
    public void onLoadChannel(Channel channel) {
        // These are the same default preferences DMRCOT reads. commit writes them synchronously,
        // so applySettings, which runs next, reads the new values.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mapView.getContext()).edit();
        editor.putInt(Preferences.PREF_RX_FREQ, channel.getRxFreq());
        editor.putInt(Preferences.PREF_TX_FREQ, channel.getTxFreq());
        editor.putInt(Preferences.PREF_LOCAL_ID, channel.getLocalId());
        editor.putInt(Preferences.PREF_COLOR_CODE, channel.getColorCode());
        editor.putInt(Preferences.PREF_TX_INTERVAL, channel.getTxInterval());
        editor.putBoolean(Preferences.PREF_TX_POWER, channel.isTxPower());
        editor.putBoolean(Preferences.PREF_POWER_SAVE_MODE, channel.isPowerSave());
        editor.putBoolean(Preferences.PREF_AES_ENCRYPTION_ENABLED, channel.isAesEncryptionEnabled());
        editor.putString(Preferences.PREF_AES_ENCRYPTION_PASSPHRASE, channel.getAesEncryptionPassphrase());
        editor.commit();
        plugin.applySettings();
        // The loaded name is stored and passed to the adapter only after applySettings has
        // returned.
        currentChannelName = channel.getName();
        channelAdapter.setCurrentChannelName(currentChannelName);
        Toast.makeText(pluginContext, "Loaded channel " + currentChannelName, Toast.LENGTH_SHORT).show();
    }

    /** Opens the editor, filled from the channel, or empty for a new one (null). */
    @Override
    public void onEditChannel(Channel channel) {
        View view = inflate(R.layout.channel_editor_popup);
        TextView name = view.findViewById(R.id.channel_name_input);
        TextView txFreq = view.findViewById(R.id.channel_tx_freq_input);
        TextView rxFreq = view.findViewById(R.id.channel_rx_freq_input);
        TextView localId = view.findViewById(R.id.channel_local_id_input);
        TextView colorCode = view.findViewById(R.id.channel_color_code_input);
        CompoundButton txPower = view.findViewById(R.id.channel_tx_power_switch);
        CompoundButton powerSave = view.findViewById(R.id.channel_power_save_switch);
        CompoundButton aes = view.findViewById(R.id.channel_aes_encryption_switch);
        TextView passphrase = view.findViewById(R.id.channel_aes_passphrase_input);
        if (channel != null) {
            name.setText(channel.getName());
            txFreq.setText(String.valueOf(channel.getTxFreq()));
            rxFreq.setText(String.valueOf(channel.getRxFreq()));
            localId.setText(String.valueOf(channel.getLocalId()));
            colorCode.setText(String.valueOf(channel.getColorCode()));
            txPower.setChecked(channel.isTxPower());
            powerSave.setChecked(channel.isPowerSave());
            aes.setChecked(channel.isAesEncryptionEnabled());
            passphrase.setText(channel.getAesEncryptionPassphrase());
        }
        AlertDialog dialog = showPopup(view);
        view.findViewById(R.id.channel_save_button).setOnClickListener(v -> {
            try {
                // The file name is derived from the trimmed name. TX interval has no field in the
                // editor, so it keeps the channel's value, or the default for a new channel.
                String newName = name.getText().toString().trim();
                Channel saved = new Channel(newName, Channel.nameToFilename(newName),
                        Integer.parseInt(txFreq.getText().toString()), Integer.parseInt(rxFreq.getText().toString()),
                        Integer.parseInt(localId.getText().toString()), Integer.parseInt(colorCode.getText().toString()),
                        txPower.isChecked(), powerSave.isChecked(),
                        channel != null ? channel.getTxInterval() : Preferences.PREF_TX_INTERVAL_DEFAULT,
                        aes.isChecked(), passphrase.getText().toString());
                // The new file is written before the old one is deleted, so a failed write leaves
                // the old channel in place. Text that is not a number makes parseInt throw first;
                // the dialog then stays open and a toast shows the error.
                DMRCOT.YAML.writeValue(new File(pluginContext.getFilesDir(), saved.getFilename()), DMRCOT.toYaml(saved));
                // A rename saves under a new file name, and only then is the old file removed.
                // With the same name, the file is simply overwritten.
                if (channel != null && !channel.getFilename().equals(saved.getFilename())) {
                    new File(pluginContext.getFilesDir(), channel.getFilename()).delete();
                }
                channelAdapter.updateData(loadChannels());
                dialog.dismiss();
            } catch (Exception e) {
                Log.e(LOGTAG, "Failed to save channel", e);
                Toast.makeText(pluginContext, "Channel not saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDeleteChannel(Channel channel) {
        // The result of delete is not checked; the reloaded list shows what remains on disk.
        new File(pluginContext.getFilesDir(), channel.getFilename()).delete();
        channelAdapter.updateData(loadChannels());
    }

    /** Shows the channel's settings as the settings QR code, so that Scan QR imports them. */
    @Override
    public void onShowQrCode(Channel channel) {
        try {
            // The channel's radio fields are copied into a Preferences object, which Jackson turns
            // into the JSON text encoded as a 600-pixel QR image.
            Preferences settings = new Preferences();
            settings.setRxFreq(channel.getRxFreq());
            settings.setTxFreq(channel.getTxFreq());
            settings.setLocalId(channel.getLocalId());
            settings.setColorCode(channel.getColorCode());
            settings.setTxInterval(channel.getTxInterval());
            settings.setTxPower(channel.isTxPower());
            settings.setPowerSave(channel.isPowerSave());
            View view = inflate(R.layout.qr_popup);
            ((ImageView) view.findViewById(R.id.qr_code_image)).setImageBitmap(
                    QRCodeUtils.generateQRCode(new ObjectMapper().writeValueAsString(settings), 600));
            showPopup(view);
        } catch (Exception e) {
            // On failure the error is only logged, and no popup appears.
            Log.e(LOGTAG, "Failed to show channel QR code", e);
        }
    }
}
