/*
 * Holds one channel's radio settings in memory: a name, the file it is stored in, TX and RX
 * frequencies, a local ID, a color code, power flags, a TX interval and AES settings. Four
 * constructors fill progressively more fields, and all but the longest fix the TX interval at 10
 * seconds. Every constructor and the setter turn a null passphrase into an empty string, so
 * getAesEncryptionPassphrase never returns null. The static helpers map between a display name and
 * a file name of the form channel_<name>.yml.
 */
package com.garvoto.dmrcot;

public class Channel {
    private String filename;
    private String name;
    /**
     * Frequencies are whole numbers that getFrequencyDisplay divides by 1,000,000, so 401025000
     * shows as 401.025.
     */
    private int txFreq;
    private int rxFreq;
    private int localId;
    private int colorCode;
    private boolean txPower;
    private boolean powerSave;
    private int txInterval; // TX interval in seconds
    private boolean aesEncryptionEnabled; // Whether AES encryption is enabled for this channel
    private String aesEncryptionPassphrase; // AES encryption passphrase for this channel

    /**
     * Leaves the frequencies, local ID and color code at 0 and both power flags false.
     */
    public Channel(String name, String filename) {
        this.name = name;
        this.filename = filename;
        this.txInterval = 10; // Default TX interval
        this.aesEncryptionEnabled = false; // Default: AES encryption disabled
        this.aesEncryptionPassphrase = ""; // Default: empty passphrase (no encryption)
    }

    /**
     * Removes every occurrence of channel_ and .yml, then turns underscores into spaces, so
     * channel_Team_A.yml becomes Team A. A name that itself contained underscores comes back with
     * spaces, because nameToFilename maps spaces to underscores.
     */
    public static String filenameToName(String filename) {
        return filename.replace("channel_", "")
                .replace(".yml", "")
                .replace("_", " ");
    }

    /**
     * Reverse mapping: Team A becomes channel_Team_A.yml.
     */
    public static String nameToFilename(String name) {
        return "channel_" + name.replace(" ", "_") + ".yml";
    }
    
    public String getFrequencyDisplay() {
        // Formats with the default locale, so the decimal separator may be a comma: 401025000
        // gives 401.025 or 401,025.
        return String.format("TX: %.3f | RX: %.3f", (double)txFreq / 1000000, (double)rxFreq / 1000000);
    }

    public Channel(String name, String filename, int txFreq, int rxFreq, int localId, int colorCode, boolean txPower, boolean powerSave) {
        this.name = name;
        this.filename = filename;
        this.txFreq = txFreq;
        this.rxFreq = rxFreq;
        this.localId = localId;
        this.colorCode = colorCode;
        this.txPower = txPower;
        this.powerSave = powerSave;
        this.txInterval = 10; // Default TX interval
        this.aesEncryptionEnabled = false; // Default: AES encryption disabled
        this.aesEncryptionPassphrase = ""; // Default: empty passphrase (no encryption)
    }
    
    public Channel(String name, String filename, int txFreq, int rxFreq, int localId, int colorCode, boolean txPower, boolean powerSave, boolean aesEncryptionEnabled, String aesEncryptionPassphrase) {
        this.name = name;
        this.filename = filename;
        this.txFreq = txFreq;
        this.rxFreq = rxFreq;
        this.localId = localId;
        this.colorCode = colorCode;
        this.txPower = txPower;
        this.powerSave = powerSave;
        this.txInterval = 10; // Default TX interval
        this.aesEncryptionEnabled = aesEncryptionEnabled; // Use provided value
        this.aesEncryptionPassphrase = aesEncryptionPassphrase != null ? aesEncryptionPassphrase : ""; // Use provided value or default to empty
    }
    
    /**
     * Only constructor that takes a TX interval; the other three set it to 10.
     */
    public Channel(String name, String filename, int txFreq, int rxFreq, int localId, int colorCode, boolean txPower, boolean powerSave, int txInterval, boolean aesEncryptionEnabled, String aesEncryptionPassphrase) {
        this.name = name;
        this.filename = filename;
        this.txFreq = txFreq;
        this.rxFreq = rxFreq;
        this.localId = localId;
        this.colorCode = colorCode;
        this.txPower = txPower;
        this.powerSave = powerSave;
        this.txInterval = txInterval;
        this.aesEncryptionEnabled = aesEncryptionEnabled; // Use provided value
        this.aesEncryptionPassphrase = aesEncryptionPassphrase != null ? aesEncryptionPassphrase : ""; // Use provided value or default to empty
    }

    public int getColorCode() {
        return colorCode;
    }

    public String getFilename() {
        return filename;
    }

    public int getLocalId() {
        return localId;
    }

    public String getName() {
        return name;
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

    public boolean isPowerSave() {
        return powerSave;
    }

    public boolean isTxPower() {
        return txPower;
    }
    
    public boolean isAesEncryptionEnabled() {
        return aesEncryptionEnabled;
    }
    
    public String getAesEncryptionPassphrase() {
        // Returns an empty string rather than null when there is no passphrase, so callers can
        // test isEmpty directly.
        return aesEncryptionPassphrase != null ? aesEncryptionPassphrase : "";
    }

    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPowerSave(boolean powerSave) {
        this.powerSave = powerSave;
    }

    public void setRxFreq(int rxFreq) {
        this.rxFreq = rxFreq;
    }

    public void setTxFreq(int txFreq) {
        this.txFreq = txFreq;
    }
    
    /**
     * Stored as given, with no range check.
     */
    public void setTxInterval(int txInterval) {
        this.txInterval = txInterval;
    }

    public void setTxPower(boolean txPower) {
        this.txPower = txPower;
    }
    
    public void setAesEncryptionEnabled(boolean aesEncryptionEnabled) {
        this.aesEncryptionEnabled = aesEncryptionEnabled;
    }
    
    /**
     * Null becomes an empty string, which keeps the getter's non-null rule.
     */
    public void setAesEncryptionPassphrase(String aesEncryptionPassphrase) {
        this.aesEncryptionPassphrase = aesEncryptionPassphrase != null ? aesEncryptionPassphrase : "";
    }
}
