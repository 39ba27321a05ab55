/*
 * Holds the latest known state of one radio heard over DMR or the network: callsign, position,
 * frequency, IDs, role, power, battery, marker color and a status string, plus formatted text for
 * list rows. Age is tracked twice. lastSeenTime is a wall-clock value supplied by the caller and
 * is used only to show dates for old entries, while lastSeenElapsedMs comes from elapsedRealtime
 * and drives the stale check and the "ago" text, so wall-clock changes don't affect them. The
 * constructors and updateLastSeen set status; setStatus lets anything else replace it. Two
 * short-lived UI markers, the incoming-data expiry and the last pulse time, are wall-clock
 * timestamps that DmrRadioListAdapter reads on each bind.
 */
package com.garvoto.dmrcot;

import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DmrRadioInfo {
    private final String callsign;
    private long lastSeenTime;
    /**
     * This is taken from this device's clock when the object is built or updated, not derived from
     * the caller's time, so age means time since this process recorded the radio.
     */
    private long lastSeenElapsedMs;
    private double latitude;
    private double longitude;
    /**
     * Only the no-location constructor sets this false, and it becomes true after an
     * updateLastSeen call with non-zero coordinates. Nothing sets it back to false.
     */
    private boolean hasLocation;
    private String status; // "ACTIVE", "OFFLINE", "NO GPS", "STALE"
    private String frequency;
    /**
     * The raw Hz digits. frequency holds its display form, and the two are always assigned
     * together through formatFrequency.
     */
    private String frequencyHz;
    /**
     * -1 means unknown. getFormattedDistance shows "--" for any negative value.
     */
    private double distanceFromSelfMeters;
    private String markerColorName = "Cyan"; // Marker color name, e.g. "Cyan"
    private int localId; // DMR ID
    private int colorCode; // DMR color code
    private String role; // Team role: "Team Member", "Team Lead", "Sniper", etc.
    private String powerLevel; // Power level information
    private String batteryLevel = "Unknown";
    private DiscoveryMethod discoveryMethod; // DMR or NETWORK

    // Incoming data indicator state
    private long incomingDataExpiresAtMs = 0L;

    // Time of the last marker pulse
    private long lastPulseAtMs = 0L;
    
    public enum DiscoveryMethod {
        DMR("DMR"),
        NETWORK("NET");

        private final String displayName;

        DiscoveryMethod(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() { return displayName; }
    }
    
    /**
     * Up to four decimals with trailing zeros dropped. For example, 146520000 Hz becomes 146.52
     * MHz and is printed as "146.52".
     */
    private static final DecimalFormat frequencyFormatMHz = new DecimalFormat("###.####");
    /**
     * Always exactly one decimal, with the default half-even rounding. For example, 523.46 is
     * printed as "523.5".
     */
    private static final DecimalFormat distanceFormatOneDecimal = new DecimalFormat("#.0");

    public DmrRadioInfo(String callsign) {
        // Goes through the no-location constructor, so the status starts as "NO GPS", the
        // frequency is empty, discovery is DMR, localId is 888 and colorCode is 1.
        this(callsign, System.currentTimeMillis(), "", DiscoveryMethod.DMR, 888, 1);
    }

    public DmrRadioInfo(String callsign, long lastSeenTime) {
        this(callsign, lastSeenTime, "", DiscoveryMethod.DMR, 888, 1);
    }

    public DmrRadioInfo(String callsign, long lastSeenTime, double lat, double lon) {
        // Goes through the location constructor, so hasLocation is true and the status is "ACTIVE"
        // even when lat and lon are both 0.
        this(callsign, lastSeenTime, lat, lon, "", DiscoveryMethod.DMR, 888, 1);
    }
    
    // Main constructor with location
    public DmrRadioInfo(String callsign, long lastSeenTime, double lat, double lon, String frequencyHz, DiscoveryMethod discoveryMethod, int localId, int colorCode) {
        this.callsign = callsign;
        this.lastSeenTime = lastSeenTime;
        this.lastSeenElapsedMs = SystemClock.elapsedRealtime();
        this.latitude = lat;
        this.longitude = lon;
        this.hasLocation = true;
        this.status = "ACTIVE";
        // A null frequency is stored as "", which keeps getFormattedFrequency's isEmpty check free
        // of nulls.
        this.frequencyHz = frequencyHz != null ? frequencyHz : "";
        this.frequency = formatFrequency(this.frequencyHz);
        this.distanceFromSelfMeters = -1.0;
        this.discoveryMethod = discoveryMethod;
        this.localId = localId;
        this.colorCode = colorCode;
        this.role = "Team Member"; // Default role
        this.powerLevel = "Unknown"; // Default power level
    }
    
    // No location constructor
    public DmrRadioInfo(String callsign, long lastSeenTime, String frequencyHz, DiscoveryMethod discoveryMethod, int localId, int colorCode) {
        this.callsign = callsign;
        this.lastSeenTime = lastSeenTime;
        this.lastSeenElapsedMs = SystemClock.elapsedRealtime();
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.hasLocation = false;
        this.frequencyHz = frequencyHz != null ? frequencyHz : "";
        this.frequency = formatFrequency(this.frequencyHz);
        this.distanceFromSelfMeters = -1.0;
        this.status = "NO GPS";
        this.discoveryMethod = discoveryMethod;
        this.localId = localId;
        this.colorCode = colorCode;
        this.role = "Team Member"; // Default role
        this.powerLevel = "Unknown"; // Default power level
    }

    public String getCallsign() { 
        return callsign; 
    }
    
    public long getLastSeenTime() { 
        return lastSeenTime; 
    }
    
    public double getLatitude() { 
        return latitude; 
    }
    
    public double getLongitude() { 
        return longitude; 
    }
    
    public boolean hasLocation() {
        return hasLocation;
    }
    
    public String getFrequency() {
        return frequency;
    }
    
    public String getFrequencyHz() {
        return frequencyHz;
    }
    
    public double getDistanceFromSelfMeters() {
        return distanceFromSelfMeters;
    }
    
    public void setDistanceFromSelfMeters(double distance) {
        this.distanceFromSelfMeters = distance;
    }
    
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isIncomingDataActive() {
        // Strict less-than means the indicator is off at the exact moment of expiry.
        return System.currentTimeMillis() < incomingDataExpiresAtMs;
    }

    public void markIncomingData(int durationMs) {
        // The expiry is replaced, not extended, so a later shorter duration cuts the indicator
        // short. A negative duration is clamped to 0, which turns the indicator off at once.
        incomingDataExpiresAtMs = System.currentTimeMillis() + Math.max(0, durationMs);
    }

    public void clearIncomingData() {
        incomingDataExpiresAtMs = 0L;
    }

    public long getLastPulseAtMs() {
        return lastPulseAtMs;
    }

    public void setLastPulseNow() {
        lastPulseAtMs = System.currentTimeMillis();
    }

    public boolean isStale(long staleTimeoutMs) {
        // Only reads the age; it never changes status. An age exactly equal to the timeout is not
        // yet stale.
        return millisSinceLastSeen() > staleTimeoutMs;
    }

    public long millisSinceLastSeen() {
        return SystemClock.elapsedRealtime() - lastSeenElapsedMs;
    }

    public String getMarkerColorName() {
        return markerColorName;
    }
    
    public void setMarkerColorName(String markerColorName) {
        this.markerColorName = markerColorName;
    }
    
    public int getLocalId() {
        return localId;
    }
    
    public int getColorCode() {
        return colorCode;
    }
    
    public DiscoveryMethod getDiscoveryMethod() {
        return discoveryMethod;
    }
    
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
    
    public String getPowerLevel() {
        return powerLevel;
    }

    public void setPowerLevel(String powerLevel) {
        this.powerLevel = powerLevel;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getFormattedFrequency() {
        // frequency is never null here, because the constructors map null to "" and updateLastSeen
        // only replaces it with a non-empty value.
        if (frequency.isEmpty()) {
            return "Frequency: --";
        }
        return "Frequency: " + frequency;
    }

    /**
     * Traced: -1 gives "Distance: --", 523.46 gives "Distance: 523.5m" and 2500 gives "Distance:
     * 2.5km". The 1000 m test runs before rounding, so 999.96 prints as "1000.0m".
     */
    public String getFormattedDistance() {
        if (distanceFromSelfMeters < 0) {
            return "Distance: --";
        }
        if (distanceFromSelfMeters < 1000) {
            return "Distance: " + distanceFormatOneDecimal.format(distanceFromSelfMeters) + "m";
        }
        return "Distance: " + distanceFormatOneDecimal.format(distanceFromSelfMeters / 1000.0) + "km";
    }

    /**
     * Each bucket truncates. For example, 59999 ms gives "59s ago", 90000 ms gives "1m ago" and
     * 7200000 ms gives "2h ago". From one day on, the caller's wall-clock lastSeenTime is printed
     * in the default locale and time zone instead.
     */
    public String getFormattedLastSeen() {
        long currentTime = SystemClock.elapsedRealtime();
        long diffMs = currentTime - lastSeenElapsedMs;

        if (diffMs < 60000) { // Less than 1 minute
            return "Last Seen: " + (diffMs / 1000) + "s ago";
        } else if (diffMs < 3600000) { // Less than 1 hour
            return "Last Seen: " + (diffMs / 60000) + "m ago";
        } else if (diffMs < 86400000) { // Less than 1 day
            return "Last Seen: " + (diffMs / 3600000) + "h ago";
        } else {
            // Show actual time for older entries
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
            return "Last Seen: " + sdf.format(new Date(lastSeenTime));
        }
    }
    
    /**
     * Refreshes both timestamps and resets the status to "ACTIVE"; position and frequency are left
     * as they were.
     */
    public void updateLastSeen(long currentTime) {
        this.lastSeenTime = currentTime;
        this.lastSeenElapsedMs = SystemClock.elapsedRealtime();
        this.status = "ACTIVE";
    }
    
    public void updateLastSeen(long currentTime, double lat, double lon, String frequencyHz) {
        this.lastSeenTime = currentTime;
        this.lastSeenElapsedMs = SystemClock.elapsedRealtime();
        this.status = "ACTIVE";
        
        // A position of (0,0) is treated as no fix and keeps the previous position. A fix where
        // only one coordinate is zero is still accepted.
        if (lat != 0.0 || lon != 0.0) {
            this.latitude = lat;
            this.longitude = lon;
            this.hasLocation = true;
        }
        
        // A null or empty frequency keeps the previous one, so an update without a frequency does
        // not blank it.
        if (frequencyHz != null && !frequencyHz.isEmpty()) {
            this.frequencyHz = frequencyHz;
            this.frequency = formatFrequency(frequencyHz);
        }
    }

    /**
     * Expects whole Hz as digits. Anything else, such as "446.0", is logged and returned
     * unchanged, so it displays without the " MHz" suffix.
     */
    private String formatFrequency(String frequencyHz) {
        if (frequencyHz == null || frequencyHz.isEmpty()) {
            return "";
        }
        
        try {
            long hz = Long.parseLong(frequencyHz);
            double mhz = hz / 1_000_000.0;
            return frequencyFormatMHz.format(mhz) + " MHz";
        } catch (NumberFormatException e) {
            Log.w("DmrRadioInfo", "Failed to parse frequency: " + frequencyHz);
            return frequencyHz;
        }
    }

    public String getDmrInfo() {
        // For example: "ID: 888 | Battery: Unknown | Incoming Data", where the last part appears
        // only while the indicator is active.
        String info = "ID: " + localId + " | Battery: " + batteryLevel;
        if (isIncomingDataActive()) {
            info += " | Incoming Data";
        }
        return info;
    }

    /**
     * Trims the name and ignores case, so the menu title "Dark Blue" matches "dark blue". Null,
     * empty and unknown names all map to cyan, so every radio gets a usable color.
     */
    public static int parseColorName(String colorName) {
        if (colorName == null || colorName.isEmpty()) {
            return Color.parseColor("#00FFFF"); // Default cyan
        }

        switch (colorName.toLowerCase().trim()) {
            case "white": return Color.parseColor("#FFFFFF");
            case "yellow": return Color.parseColor("#FFFF00");
            case "orange": return Color.parseColor("#FFA500");
            case "magenta": return Color.parseColor("#FF00FF");
            case "red": return Color.parseColor("#FF0000");
            case "maroon": return Color.parseColor("#800000");
            case "purple": return Color.parseColor("#800080");
            case "dark blue": return Color.parseColor("#00008B");
            case "blue": return Color.parseColor("#0000FF");
            case "cyan": return Color.parseColor("#00FFFF");
            case "teal": return Color.parseColor("#008080");
            case "green": return Color.parseColor("#00FF00");
            case "dark green": return Color.parseColor("#006400");
            case "brown": return Color.parseColor("#A52A2A");
            default: return Color.parseColor("#00FFFF"); // Default cyan
        }
    }

    @Override
    public String toString() {
        // Leaves out position, role, battery and power.
        return "DmrRadioInfo{" +
                "callsign='" + callsign + '\'' +
                ", status='" + status + '\'' +
                ", localId=" + localId +
                ", colorCode=" + colorCode +
                ", frequency='" + frequency + '\'' +
                ", discoveryMethod=" + discoveryMethod +
                '}';
    }
}
