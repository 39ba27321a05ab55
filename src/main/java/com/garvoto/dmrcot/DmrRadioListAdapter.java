/*
 * Binds DmrRadioInfo objects to list rows through a cached ViewHolder. Each row shows the
 * callsign, last-seen time, distance, frequency, DMR info, a colored status, a tinted marker-color
 * swatch, an incoming-data icon and a short fade after a marker pulse. A tap centers the map on
 * the radio, and a long press opens a menu for details, role and centering. On radios discovered
 * over DMR, a tap on the swatch opens a color menu. Role and color choices are written directly
 * into the shared DmrRadioInfo objects. Time-based visuals are only recomputed when getView runs,
 * so they advance only when something triggers a rebind.
 */
package com.garvoto.dmrcot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.log.Log;
import com.atakmap.coremap.maps.coords.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class DmrRadioListAdapter extends BaseAdapter {

    private static final String TAG = "DmrRadioListAdapter";

    private Context context;
    /**
     * The caller's list, held by reference; updateData and updateRadio change it in place.
     */
    private List<DmrRadioInfo> radioList;
    private LayoutInflater inflater;

    public DmrRadioListAdapter(Context context, List<DmrRadioInfo> radioList) {
        this.context = context;
        this.radioList = radioList;
        this.inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        return radioList.size();
    }
    
    @Override
    public Object getItem(int position) {
        return radioList.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The holder is stored in the view's tag, so the findViewById lookups happen only once per
        // inflated row, not on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dmr_radio_list_item, parent, false);
            holder = new ViewHolder();

            holder.callsignText = convertView.findViewById(R.id.radio_callsign);
            holder.lastSeenText = convertView.findViewById(R.id.radio_last_seen_text);
            holder.distanceText = convertView.findViewById(R.id.radio_distance_text);
            holder.frequencyText = convertView.findViewById(R.id.radio_frequency_text);
            holder.dmrInfoText = convertView.findViewById(R.id.radio_dmr_info_text);
            holder.statusText = convertView.findViewById(R.id.radio_status);
            holder.chunkDownloadingIcon = convertView.findViewById(R.id.radio_chunk_downloading_icon);
            holder.colorIndicator = convertView.findViewById(R.id.radio_color_indicator);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DmrRadioInfo radio = radioList.get(position);

        // Update incoming data indicator
        if (holder.chunkDownloadingIcon != null) {
            holder.chunkDownloadingIcon.setVisibility(radio.isIncomingDataActive() ? View.VISIBLE : View.GONE);
        }

        // Brief background flash after a marker pulse
        long pulseAgeMs = System.currentTimeMillis() - radio.getLastPulseAtMs();
        if (pulseAgeMs >= 0 && pulseAgeMs < 300) {
            float t = 1.0f - (pulseAgeMs / 300.0f);
            int accent = Color.parseColor("#33CCFF");
            int bg = Color.argb((int) (t * 0.10f * 255.0f), Color.red(accent), Color.green(accent), Color.blue(accent));
            convertView.setBackgroundColor(bg);
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Set color indicator based on marker color name and add click listener for DMR devices
        if (holder.colorIndicator != null) {
            String colorNameFromData = radio.getMarkerColorName();
            // Unknown names fall back to cyan, so the swatch is always tinted.
            int actualColorInt = DmrRadioInfo.parseColorName(colorNameFromData);
            Log.d(TAG, "DmrRadioListAdapter: Callsign: " + radio.getCallsign() + 
                        ", ColorName: '" + colorNameFromData + "', ParsedColorInt: " + actualColorInt + 
                        ", ParsedColorHex: #" + Integer.toHexString(actualColorInt).toUpperCase());
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint color.
            holder.colorIndicator.setColorFilter(actualColorInt, PorterDuff.Mode.SRC_IN);

            // Only radios discovered over DMR get the color menu. Other radios have the listener
            // cleared so that a recycled row doesn't keep one from a DMR radio. Alpha is set in
            // both branches for the same reason.
            if (radio.getDiscoveryMethod() == DmrRadioInfo.DiscoveryMethod.DMR) {
                holder.colorIndicator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showColorMenu(v, radio);
                    }
                });
                holder.colorIndicator.setAlpha(1.0f); // Full opacity for clickable indicators
            } else {
                holder.colorIndicator.setOnClickListener(null); // Remove click listener for non-DMR devices
                holder.colorIndicator.setAlpha(1.0f);
            }
        }

        holder.callsignText.setText(radio.getCallsign());
        holder.lastSeenText.setText(radio.getFormattedLastSeen());
        holder.distanceText.setText(radio.getFormattedDistance());
        holder.frequencyText.setText(radio.getFormattedFrequency());

        if (holder.dmrInfoText != null) {
            holder.dmrInfoText.setText(radio.getDmrInfo());
        }

        // Status must not be null, because toUpperCase is called on it. Matching ignores case, and
        // any unlisted status is shown in grey.
        String status = radio.getStatus();
        holder.statusText.setText(status);
        switch (status.toUpperCase()) {
            case "ACTIVE":
                holder.statusText.setTextColor(Color.parseColor("#00FF00"));
                break;
            case "STALE":
            case "OFFLINE":
                holder.statusText.setTextColor(Color.parseColor("#FF0000"));
                break;
            case "NO GPS":
                holder.statusText.setTextColor(Color.parseColor("#FFFF00"));
                break;
            default:
                holder.statusText.setTextColor(Color.parseColor("#CCCCCC"));
                break;
        }

        // Center on the map on tap
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                centerOnRadio(radio);
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                showRadioMenu(v, radio);
                // Returning true consumes the long press, so the row's tap listener does not also
                // fire.
                return true;
            }
        });
        
        return convertView;
    }
    
    /**
     * Without a location, only a toast is shown. If MapView.getMapView returns null, nothing
     * happens and no toast appears. Any exception is logged and reported with a toast.
     */
    private void centerOnRadio(DmrRadioInfo radio) {
        if (radio.hasLocation()) {
            try {
                GeoPoint point = new GeoPoint(radio.getLatitude(), radio.getLongitude());
                MapView mapView = MapView.getMapView();
                if (mapView != null) {
                    com.atakmap.android.util.b.a(mapView, new GeoPoint[]{point}, mapView.getWidth(), mapView.getHeight());
                    Toast.makeText(context, "Centered on " + radio.getCallsign(), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("DmrRadioListAdapter", "Error centering on radio location", e);
                Toast.makeText(context, "Unable to center on radio", Toast.LENGTH_SHORT).show();
            }
        } else {
            String msg = radio.getCallsign() + " has no GPS location";
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Item ids 1 to 4 are matched in onRadioMenuItemSelected; item 4 is added only when the radio
     * has a location.
     */
    private void showRadioMenu(View anchor, DmrRadioInfo radio) {
        PopupMenu popup = new PopupMenu(context, anchor);
        popup.getMenu().add(0, 1, 0, "Send Direct Message");
        popup.getMenu().add(0, 2, 0, "View Details");
        popup.getMenu().add(0, 3, 0, "Set Role");
        
        if (radio.hasLocation()) {
            popup.getMenu().add(0, 4, 0, "Center on Map");
        }

        popup.setOnMenuItemClickListener(item -> onRadioMenuItemSelected(radio, anchor, item));
        popup.show();
    }

    /**
     * Always returns true, so the menu treats every click as handled, including an id with no
     * case.
     */
    private boolean onRadioMenuItemSelected(DmrRadioInfo radio, View anchor, MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                Toast.makeText(context, "Direct message to " + radio.getCallsign() + " (Coming Soon)", Toast.LENGTH_SHORT).show();
                break;

            case 2:
                showDetails(radio);
                break;

            case 3:
                // The role menu is anchored to the same row view as the menu that opened it.
                showRoleMenu(anchor, radio);
                break;

            case 4:
                centerOnRadio(radio);
                break;
        }

        return true;
    }

    /**
     * Shown as a long toast. Coordinates use six decimals formatted in the default locale, and the
     * distance line appears only when there is a location.
     */
    private void showDetails(DmrRadioInfo radio) {
        StringBuilder details = new StringBuilder();
        details.append("Callsign: ").append(radio.getCallsign()).append("\n");
        details.append("DMR ID: ").append(radio.getLocalId()).append("\n");
        details.append("Color Code: ").append(radio.getColorCode()).append("\n");
        details.append("Status: ").append(radio.getStatus()).append("\n");
        details.append("Role: ").append(radio.getRole()).append("\n");
        details.append("Power: ").append(radio.getPowerLevel()).append("\n");
        // discoveryMethod must not be null here, because getDisplayName is called on it.
        details.append("Discovery: ").append(radio.getDiscoveryMethod().getDisplayName()).append("\n");
        details.append(radio.getFormattedFrequency()).append("\n");
        details.append(radio.getFormattedLastSeen()).append("\n");

        if (radio.hasLocation()) {
            details.append(radio.getFormattedDistance()).append("\n");
            details.append("Coordinates: ").append(String.format("%.6f, %.6f",
                radio.getLatitude(), radio.getLongitude()));
        } else {
            details.append("No GPS location available");
        }

        Toast.makeText(context, details.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * The chosen item's title is used as the role, so the ids only need to be distinct.
     */
    private void showRoleMenu(View anchor, DmrRadioInfo radio) {
        PopupMenu roleMenu = new PopupMenu(context, anchor);
        roleMenu.getMenu().add(0, 1, 0, "Team Member");
        roleMenu.getMenu().add(0, 2, 0, "Team Lead");
        roleMenu.getMenu().add(0, 3, 0, "HQ");
        roleMenu.getMenu().add(0, 4, 0, "Sniper");
        roleMenu.getMenu().add(0, 5, 0, "Medic");
        roleMenu.getMenu().add(0, 6, 0, "Forward Observer");
        roleMenu.getMenu().add(0, 7, 0, "RTO");
        roleMenu.getMenu().add(0, 8, 0, "K9");

        roleMenu.setOnMenuItemClickListener(item -> onRoleSelected(radio, item));
        roleMenu.show();
    }

    /**
     * Stores the title verbatim. Role is not shown in the row, so no rebind is triggered.
     */
    private boolean onRoleSelected(DmrRadioInfo radio, MenuItem item) {
        String newRole = item.getTitle().toString();
        radio.setRole(newRole);
        Toast.makeText(context, radio.getCallsign() + " role set to " + newRole, Toast.LENGTH_SHORT).show();
        return true;
    }

    private void showColorMenu(View anchor, DmrRadioInfo radio) {
        PopupMenu colorMenu = new PopupMenu(context, anchor);
        colorMenu.getMenu().add(0, 1, 0, "White");
        colorMenu.getMenu().add(0, 2, 0, "Yellow");
        colorMenu.getMenu().add(0, 3, 0, "Orange");
        colorMenu.getMenu().add(0, 4, 0, "Magenta");
        colorMenu.getMenu().add(0, 5, 0, "Red");
        colorMenu.getMenu().add(0, 6, 0, "Maroon");
        colorMenu.getMenu().add(0, 7, 0, "Purple");
        colorMenu.getMenu().add(0, 8, 0, "Dark Blue");
        colorMenu.getMenu().add(0, 9, 0, "Blue");
        colorMenu.getMenu().add(0, 10, 0, "Cyan");
        colorMenu.getMenu().add(0, 11, 0, "Teal");
        colorMenu.getMenu().add(0, 12, 0, "Green");
        colorMenu.getMenu().add(0, 13, 0, "Dark Green");
        colorMenu.getMenu().add(0, 14, 0, "Brown");

        colorMenu.setOnMenuItemClickListener(item -> onColorSelected(radio, item));
        colorMenu.show();
    }

    /**
     * Stores the title verbatim, for example "Dark Blue", which parseColorName accepts.
     * notifyDataSetChanged makes the swatch repaint at once.
     */
    private boolean onColorSelected(DmrRadioInfo radio, MenuItem item) {
        String colorName = item.getTitle().toString();
        radio.setMarkerColorName(colorName);
        notifyDataSetChanged();
        Toast.makeText(context, radio.getCallsign() + " color set to " + colorName, Toast.LENGTH_SHORT).show();
        return true;
    }
    
    public void updateData(List<DmrRadioInfo> newRadioList) {
        // Null is ignored and the list kept. The list is shared with the constructor's caller and
        // changed in place; the new rows are copied first, so that same list may be passed.
        if (newRadioList == null) return;
        List<DmrRadioInfo> rows = new ArrayList<>(newRadioList);
        radioList.clear();
        radioList.addAll(rows);
        notifyDataSetChanged();
    }
    
    /**
     * Matches on callsign with case-sensitive equals. Every callsign already in the list must be
     * non-null. The first match is replaced by the new object, so references to the old object
     * elsewhere go stale. If there is no match, the radio is appended.
     */
    public void updateRadio(DmrRadioInfo radio) {
        if (radio == null) return;
        boolean found = false;
        for (int i = 0; i < radioList.size(); i++) {
            if (radioList.get(i).getCallsign().equals(radio.getCallsign())) {
                radioList.set(i, radio);
                found = true;
                break;
            }
        }
        if (!found) {
            radioList.add(radio);
        }
        notifyDataSetChanged();
    }

    /**
     * Caches one row's child views; null entries are the optional views that getView checks before
     * use.
     */
    static class ViewHolder {
        TextView callsignText;
        TextView lastSeenText;
        TextView distanceText;
        TextView frequencyText;
        TextView dmrInfoText;
        TextView statusText;
        ImageView chunkDownloadingIcon;
        ImageView colorIndicator;
    }
}
