/*
 * Periodically reads position rows from another app's content provider and turns each valid row
 * into a Cursor on Target contact event that is dispatched on the map's internal CoT dispatcher. A
 * shared preference switches the relay on and off: the change listener and the constructor both go
 * through updatePollingState, which starts or stops a single-thread scheduler that runs
 * pollContentProvider every ten seconds. Each poll queries the location_map table, hands the
 * cursor to processCursorResults, which validates and parses the row fields, then calls
 * generateAndDispatchCoT once per accepted row. Every UID that is sent is remembered so
 * clearMarkers can later send delete events for them, and pollOnce runs the same poll on a
 * separate executor.
 */
package com.garvoto.dmrcot;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.atakmap.android.cot.CotMapComponent;
import com.atakmap.android.maps.MapView;
import com.atakmap.comms.CotDispatcher;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;
import com.atakmap.coremap.filesystem.FileSystemUtils;
import com.atakmap.coremap.log.Log;
import com.atakmap.coremap.maps.time.CoordinatedTime;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Polls ContentProvider tables for GPS position data.
 */
public class LocationDbPoller implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "LocationDbPoller";
    /**
     * Content URI prefix that both table URIs are built from; only LOCATION_MAP_URI is queried by
     * the polling path.
     */
    public static final String BTECH_PROVIDER_URI_BASE = "content://com.benshikj.ht.btech.provider.Data/";
    public static final String LOCATION_MAP_URI = BTECH_PROVIDER_URI_BASE + "location_map";
    public static final String SESSIONS_URI = BTECH_PROVIDER_URI_BASE + "sessions";

    /**
     * Period between scheduled polls; the first poll runs with no initial delay.
     */
    private static final long POLLING_INTERVAL_SECONDS = 10;
    /**
     * Split on commas to form the query projection, so column names must not carry spaces because
     * split does not trim them.
     */
    private static final String LOCATION_MAP_PROJECTION = "latitude,longitude,course,speed,symbol,text,_from,date,freq";
    private static final String SESSIONS_PROJECTION = "latitude,longitude,rx_latitude,rx_longitude,course,speed,text,_from,date";

    private final Context pluginContext;
    private final ContentResolver contentResolver;

    /**
     * Records whether the scheduler was started; updatePollingState compares the preference
     * against this flag to decide between starting, stopping or doing nothing.
     */
    private boolean isPollingEnabled = false;
    private final SharedPreferences prefs;
    private final Handler mainHandler;
    /**
     * Holds every UID that has been dispatched as a contact, for clearMarkers to delete. It is a
     * concurrent set because polls add to it on executor threads while clearMarkers iterates and
     * removes on the caller's thread.
     */
    private final Set<String> managedContactUids = ConcurrentHashMap.newKeySet();
    private ScheduledExecutorService scheduler;
    /**
     * Runs manual polls from pollOnce; this thread is separate from the scheduler's, so a manual
     * poll can overlap a scheduled one.
     */
    private final java.util.concurrent.ExecutorService taskExecutor = java.util.concurrent.Executors
            .newSingleThreadExecutor();

    private static final Pattern ROW_PATTERN = Pattern.compile("Row: \\d+ (.*)");
    private static final Pattern KEY_VALUE_PATTERN = Pattern.compile("([^=]+)=([^,]*)(?:,|$)");

    /**
     * Builds the poller and, if the relay preference is already true, starts polling straight away
     * through updatePollingState.
     */
    public LocationDbPoller(Context context, SharedPreferences sharedPreferences) {
        Log.i(TAG, "Constructor - Initializing...");
        this.pluginContext = context;
        this.contentResolver = context.getContentResolver();
        this.prefs = sharedPreferences;
        this.mainHandler = new Handler(Looper.getMainLooper());

        // The listener is registered before the first state check, so a preference change made
        // after construction still reaches updatePollingState.
        prefs.registerOnSharedPreferenceChangeListener(this);
        Log.i(TAG, "Constructor - Calling updatePollingState.");
        updatePollingState();
        Log.i(TAG, "Constructor - Initialization complete.");
    }

    /**
     * Only the relay-enabled key triggers a refresh; a null key, which Android passes when
     * preferences are cleared, is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Listen for changes to the main "Enable BTECH Relay" checkbox
        if (key == null || !key.equals("plugin_dmrcot_btech_relay_enabled")) {
            return;
        }
        Log.i(TAG, "Preference changed: " + key + ", refreshing polling state.");
        updatePollingState();
    }

    /**
     * Reconciles the scheduler with the preference. Repeated calls with an unchanged preference
     * fall into the no-change branch, so calling it more than once never creates a second
     * scheduler.
     */
    private void updatePollingState() {
        boolean shouldPollLocationMap = prefs.getBoolean("plugin_dmrcot_btech_relay_enabled", false);

        // Enable polling if the BTECH relay feature is enabled (specifically its
        // location map part)
        boolean shouldPollAnything = shouldPollLocationMap;

        Log.i(TAG, "updatePollingState - Location Map Relay Enabled: " + shouldPollLocationMap);
        Log.i(TAG, "updatePollingState - Current polling state (isPollingEnabled): " + isPollingEnabled);

        // Start only on an off-to-on transition and stop only on an on-to-off transition.
        if (shouldPollAnything && !isPollingEnabled) {
            Log.i(TAG, "updatePollingState - Condition met: Starting polling.");
            Log.d(TAG, "updatePollingState - Calling startPolling()...");
            startPolling();
        } else if (!shouldPollAnything && isPollingEnabled) {
            Log.i(TAG, "updatePollingState - Condition met: Stopping polling.");
            Log.d(TAG, "updatePollingState - Calling stopPolling()...");
            stopPolling();
        } else {
            Log.i(TAG, "updatePollingState - No state change needed.");
        }
    }

    /**
     * Returns early while a live scheduler exists. Because stopPolling sets the field to null, a
     * restart after stopping always creates a fresh executor.
     */
    public void startPolling() {
        Log.d(TAG, "startPolling - Entered method.");
        Log.i(TAG, "startPolling - Attempting to start polling...");
        if (scheduler != null && !scheduler.isShutdown()) {
            Log.w(TAG, "startPolling - Scheduler already running or shutting down.");
            return;
        }
        Log.i(TAG, "startPolling - Initializing scheduler...");
        try {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            Log.d(TAG, "startPolling - Scheduler created: " + (scheduler != null));
            Log.d(TAG, "startPolling - Scheduling polling task with interval: " + POLLING_INTERVAL_SECONDS + " seconds.");
            Log.d(TAG, "startPolling - Attempting to schedule pollContentProvider...");
            // A fixed-rate executor never runs the same task concurrently with itself, so a slow
            // poll delays the next one. An exception escaping pollContentProvider would cancel all
            // later runs, which is why the query and per-row work catch their own errors.
            scheduler.scheduleAtFixedRate(this::pollContentProvider, 0, POLLING_INTERVAL_SECONDS, TimeUnit.SECONDS); // Start immediately
            isPollingEnabled = true;
            Log.i(TAG, "startPolling - Polling successfully started.");
        } catch (Exception e) {
            Log.e(TAG, "startPolling - Error initializing or scheduling task", e);
            // Leaving the flag false lets a later preference change retry the start.
            isPollingEnabled = false;
        }
    }

    /**
     * Shuts the scheduler down, lets an in-flight poll finish for up to five seconds, then
     * interrupts it. The caller blocks for that wait.
     */
    public void stopPolling() {
        Log.d(TAG, "stopPolling - Entered method.");
        Log.i(TAG, "Stopping location content provider polling");
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                // Restores the interrupt status that awaitTermination cleared, so callers can
                // still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
        // Clearing the reference makes startPolling's guard pass on the next start.
        scheduler = null;
        isPollingEnabled = false;
    }

    private void pollContentProvider() {
        Log.d(TAG, "Executing content provider polling task");
        // The preference is read again on every run, so disabling it takes effect at the next
        // tick, and pollOnce is also skipped while the preference is off.
        boolean pollLocationMap = prefs.getBoolean("plugin_dmrcot_btech_relay_enabled", false);

        if (pollLocationMap) {
            Log.d(TAG, "Querying location_map via ContentResolver...");
            Cursor cursor = executeContentResolverQuery(LOCATION_MAP_URI, LOCATION_MAP_PROJECTION);
            // Ownership of the cursor passes here; it is closed in processCursorResults' finally
            // block, including the null case, which is handled there.
            processCursorResults(cursor); // processCursorResults will handle closing the cursor
        } else {
            Log.d(TAG, "Skipping location_map query as preference is disabled.");
        }

    }

    /**
     * Returns an open cursor that the caller must close, or null when the query throws, with
     * permission errors logged separately from other failures.
     */
    private Cursor executeContentResolverQuery(String uriString, String projectionString) {
        Uri uri = Uri.parse(uriString);
        String[] projection = projectionString.split(",");
        Cursor cursor = null;

        try {
            Log.d(TAG, "Executing ContentResolver query for " + uriString);
            // Null selection, arguments and sort order request every row in the provider's default
            // order; the resolver can itself return null, which the caller treats the same as a
            // failure.
            cursor = contentResolver.query(uri, projection, null, null, null);
            return cursor; // Return the cursor for processing
        } catch (SecurityException se) {
            Log.e(TAG, "Permission denied querying ContentProvider: " + uriString, se);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error querying ContentProvider: " + uriString, e);
            return null;
        }
        // Note: The cursor is closed in processCursorResults
    }

    /**
     * Walks every row, keeps only rows with usable coordinates, fills the other fields with
     * defaults when they are absent or unparsable, and dispatches one event per kept row.
     */
    private void processCursorResults(Cursor cursor) {
        try {
            if (cursor == null) {
                Log.w(TAG, "Cursor is null, cannot process results for location_map");
                return;
            }

            Log.i(TAG, "Processing " + cursor.getCount() + " records from location_map cursor.");
            int processedCount = 0; // Keep track of processed records

            // Get column indices
            int latIndex = cursor.getColumnIndex("latitude"); int freqIndex = cursor.getColumnIndex("freq");
            // getColumnIndex returns -1 for a column the provider did not return, and every field
            // read below checks for -1 before reading.
            int lonIndex = cursor.getColumnIndex("longitude");
            int courseIndex = cursor.getColumnIndex("course");
            int speedIndex = cursor.getColumnIndex("speed");
            int symbolIndex = cursor.getColumnIndex("symbol");
            int textIndex = cursor.getColumnIndex("text");
            int fromIndex = cursor.getColumnIndex("_from");
            int dateIndex = cursor.getColumnIndex("date");

            // Each row has its own try block, so an exception in one row skips only that row and
            // the loop continues.
            while (cursor.moveToNext()) {
                try {
                    // Sentinel that marks the coordinate as still unset; any row still holding it
                    // after parsing is rejected.
                    double latitude = -9999999.0; // Default invalid
                    double longitude = -9999999.0; // Default invalid
                    String sourceId = null;
                    long timestamp = 0;
                    double speed = 0.0;
                    double course = 0.0;
                    String originalRemarks = "";
                    String frequencyStr = null; // To store frequency if present

                    // Extract data using indices
                    String latStr = (latIndex != -1) ? cursor.getString(latIndex) : null;

                    String lonStr = (lonIndex != -1) ? cursor.getString(lonIndex) : null;

                    // Parse coordinates
                    if (latStr != null && lonStr != null) {
                        try {
                            latitude = Double.parseDouble(latStr);
                            longitude = Double.parseDouble(lonStr);
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Could not parse coordinates: " + latStr + "," + lonStr);
                        }
                    }

                    // Reject missing or unparsed coordinates and 0,0
                    if (latitude == -9999999.0 || longitude == -9999999.0 || (latitude == 0.0 && longitude == 0.0)) {
                        Log.w(TAG, "Skipping record with invalid coordinates: lat=" + (latStr) + ", lon=" + (lonStr));
                        continue;
                    }

                    // Extract other fields
                    sourceId = fromIndex != -1 ? cursor.getString(fromIndex) : "UNKNOWN-CR";
                    sourceId = sourceId != null ? sourceId : "UNKNOWN-CR";

                    // The date column is parsed as a whole number and later treated as epoch
                    // milliseconds; if it is missing or not numeric, the time of processing is
                    // used instead.
                    timestamp = System.currentTimeMillis(); // Default to current time
                    if (dateIndex != -1) {
                        String dateStr = cursor.getString(dateIndex);
                        if (dateStr != null) {
                            try {
                                timestamp = Long.parseLong(dateStr);
                            } catch (NumberFormatException e) {
                                Log.w(TAG, "Could not parse date: " + dateStr);
                                // Keep default timestamp
                            }
                        }
                    }

                    // Speed and course silently stay 0.0 when they are absent or not numeric.
                    if (speedIndex != -1) {
                        String speedStr = cursor.getString(speedIndex);
                        if (speedStr != null) {
                            try {
                                speed = Double.parseDouble(speedStr);
                            } catch (NumberFormatException e) {
                                /* Ignore */ }
                        }
                    }

                    if (courseIndex != -1) {
                        String courseStr = cursor.getString(courseIndex);
                        if (courseStr != null) {
                            try {
                                course = Double.parseDouble(courseStr);
                            } catch (NumberFormatException e) {
                                /* Ignore */ }
                        }
                    }

                    // Normalised to an empty string so the emptiness check in
                    // generateAndDispatchCoT skips the Info suffix.
                    if (textIndex != -1) {
                        originalRemarks = cursor.getString(textIndex);
                        originalRemarks = originalRemarks != null ? originalRemarks : "";
                    }


                    // Left null when the column is missing or the value is null;
                    // generateAndDispatchCoT then omits the frequency.
                    if (freqIndex != -1) {
                        frequencyStr = cursor.getString(freqIndex);
                    }


                    // Log extracted data
                    Log.d(TAG, String.format(
                            "processCursorResults - Attempting CoT Generation: lat=%.6f, lon=%.6f, callsign=%s, time=%d, speed=%.2f, course=%.1f, remarks='%s', freq=%s",
                            latitude, longitude, sourceId, timestamp, speed, course, originalRemarks, frequencyStr));

                    // Generate CoT event
                    generateAndDispatchCoT(latitude, longitude, sourceId, timestamp, speed, course, originalRemarks, frequencyStr);
                    // Counts rows handed to generateAndDispatchCoT without an exception, including
                    // rows that method drops early when no MapView exists.
                    processedCount++;

                } catch (Exception e) {
                    Log.e(TAG, "Error processing cursor row", e);
                }
            }
            Log.i(TAG, "Processed " + processedCount + " records from content query.");

        } finally {
            // Ensure cursor is closed
            if (cursor != null) {
                // Runs on every exit path, including exceptions outside the per-row catch.
                cursor.close();
            }
        }
    }

    /**
     * Builds a friendly ground contact event whose time and start are the row's timestamp, adds
     * the contact, group, track and remarks details, and dispatches it internally.
     */
    private void generateAndDispatchCoT(double latitude, double longitude, String sourceId, long timestamp, double speed,
            double course, String originalRemarks, String frequencyStr) {
        if (MapView.getMapView() == null) {
            Log.e(TAG, "MapView instance is null, cannot dispatch CoT");
            return;
        }

        // Generate dispatch time and stale time
        CoordinatedTime time = new CoordinatedTime(timestamp);
        // Stale time is thirty seconds after the row's own timestamp, not after the time of
        // dispatch.
        CoordinatedTime stale = time.addSeconds(30);

        // Use a consistent UID based on the sourceId
        String uid = sourceId;
        // The UID is recorded before dispatch, so it is kept for clearMarkers even when dispatch
        // fails below because the component is missing.
        managedContactUids.add(uid); 

        // Standard Friendly Unit - Ground 
        String cotType = "a-f-G-U-C";

        // Create CoT event
        CotEvent cotEvent = new CotEvent();
        cotEvent.setUID(uid);
        cotEvent.setType(cotType);
        cotEvent.setHow("m-g");
        cotEvent.setTime(time);
        cotEvent.setStart(time);
        cotEvent.setStale(stale);
        // Height is fixed at 0; only latitude and longitude come from the row.
        cotEvent.setPoint(new CotPoint(latitude, longitude, 0, 9999999, 9999999));

        // Create and populate detail node
        CotDetail detail = new CotDetail("detail");
        cotEvent.setDetail(detail);

        // Add contact information
        CotDetail contact = new CotDetail("contact");
        // The callsign shown on the map is the raw sender value.
        contact.setAttribute("callsign", sourceId);
        contact.setAttribute("endpoint", "0.0.0.0:4242:tcp");
        detail.addChild(contact);

        // Add uid element only
        CotDetail uidDetail = new CotDetail("uid");
        uidDetail.setAttribute("Droid", sourceId);
        detail.addChild(uidDetail);

        // Add takv information
        CotDetail takv = new CotDetail("takv");
        takv.setAttribute("platform", "DMRCOT");
        takv.setAttribute("version", "2.0");
        takv.setAttribute("device", "BTECHCP-Contact");
        takv.setAttribute("os", "1");
        detail.addChild(takv);

        // Add __group information (Cyan team)
        CotDetail group = new CotDetail("__group");
        group.setAttribute("name", "Cyan");
        group.setAttribute("role", "Team Member");
        detail.addChild(group);

        // Add status with 99% battery by default
        CotDetail status = new CotDetail("status");
        status.setAttribute("battery", "99");
        detail.addChild(status);

        // Add track information
        CotDetail track = new CotDetail("track");
        // Locale.US keeps a dot as the decimal separator, so a speed of 1.5 becomes "1.50" and a
        // course of 270 becomes "270.0".
        track.setAttribute("speed", String.format(Locale.US, "%.2f", speed));
        track.setAttribute("course", String.format(Locale.US, "%.1f", course));
        detail.addChild(track);

        // Add precisionlocation
        CotDetail precisionLocation = new CotDetail("precisionlocation");
        precisionLocation.setAttribute("altsrc", "GPS");
        precisionLocation.setAttribute("geopointsrc", "GPS");
        detail.addChild(precisionLocation);

        // Add remarks including time elapsed since the specific 'timestamp' (last movement change)
        long currentTime = System.currentTimeMillis();
        // The result is negative when the row's date lies in the future, and that case falls into
        // the "just now" branch.
        long timeElapsedMillis = currentTime - timestamp; // 'timestamp' is the input parameter for movement time

        String elapsedString;
        // Each unit is only used below 60 of itself: 45000 ms gives "45s ago", 125000 ms gives 125
        // s, then 2 minutes and "2m ago", and 3700000 ms gives 61 minutes, then "1h ago".
        if (timeElapsedMillis <= 0) {
            elapsedString = "Last movement change just now";
        } else {
            long seconds = TimeUnit.MILLISECONDS.toSeconds(timeElapsedMillis);
            if (seconds < 60) {
                elapsedString = "Last movement change " + seconds + "s ago";
            } else {
                long minutes = TimeUnit.MILLISECONDS.toMinutes(timeElapsedMillis);
                if (minutes < 60) {
                    elapsedString = "Last movement change " + minutes + "m ago";
                } else {
                    long hours = TimeUnit.MILLISECONDS.toHours(timeElapsedMillis);
                    elapsedString = "Last movement change " + hours + "h ago";
                }
            }
        }

        // Begin building remarks
        String remarksText = elapsedString;
        // The frequency is read as whole hertz, so "146520000" becomes 146.520 MHz; a value that
        // is not numeric is appended as it stands.
        if (!FileSystemUtils.isEmpty(frequencyStr)) {
            try {
                long freqHz = Long.parseLong(frequencyStr);
                double freqMHz = freqHz / 1_000_000.0;
                // Append frequency if available
                remarksText += String.format(" | Freq: %.3f MHz", freqMHz);
            } catch (NumberFormatException e) {
                remarksText += " | Freq: " + frequencyStr; // Append unparsed string if error
            }
        }

        // Append course and speed
        remarksText += String.format(" | Crs: %.0f°, Spd: %.1f m/s", course, speed);

        // Append original remarks if they exist
        if (!FileSystemUtils.isEmpty(originalRemarks)) {
            // Free text from the row comes last, after the elapsed time, frequency, course and
            // speed.
            remarksText += " | Info: " + originalRemarks;
        }

        CotDetail remarks = new CotDetail("remarks");
        remarks.setInnerText(remarksText);
        detail.addChild(remarks);

        // Dispatch the CoT event to the internal CotDispatcher instance
        CotMapComponent mapComponent = CotMapComponent.getInstance();
        if (mapComponent != null) {
            Log.d(TAG, "Dispatching CoT event: " + cotEvent.getUID() + " Type: " + cotEvent.getType() + " Callsign: " + sourceId); // Dispatching log
            CotMapComponent.getInternalDispatcher().dispatch(cotEvent);
        } else {
            Log.e(TAG, "CotMapComponent is null, cannot dispatch CoT"); // Dispatch failure log
        }
    }

    /**
     * Sends "delete" events for all contact markers managed by this relay.
     */
    public void clearMarkers() {
        // Sends a delete event for every recorded UID and removes each UID once it has been sent.
        Log.i(TAG, "Clearing contact markers...");
        CotMapComponent mapComponent = CotMapComponent.getInstance();
        if (mapComponent == null) {
            Log.e(TAG, "Cannot clear markers, CotMapComponent is null");
            return;
        }

        // Both lookups return early without touching the set, so the UIDs remain for a later
        // attempt.
        CotDispatcher dispatcher = CotMapComponent.getInternalDispatcher();
        if (dispatcher == null) {
            Log.e(TAG, "Cannot clear markers, CotDispatcher is null");
            return;
        }

        // A single timestamp is shared by every delete event in this pass.
        CoordinatedTime deleteTime = new CoordinatedTime();

        // Create and dispatch delete event for each managed UID
        for (String uid : managedContactUids) {
            // The concurrent set's iterator allows the removal at the end of each pass, and a UID
            // added by a poll running at the same time may or may not be visited in this loop.
            Log.d(TAG, "Sending delete CoT for contact UID: " + uid);

            // Create a delete CoT event
            CotEvent deleteEvent = new CotEvent();
            deleteEvent.setUID(uid);
            // Standard delete type
            deleteEvent.setType("t-x-d-d");
            // The delete event carries the contact's UID with the delete type, so it targets the
            // marker created earlier under that UID.
            deleteEvent.setHow("m-g");

            // Set times
            deleteEvent.setTime(deleteTime);
            deleteEvent.setStart(deleteTime);
            // The delete event goes stale five seconds after it is sent.
            deleteEvent.setStale(deleteTime.addSeconds(5)); // Stale shortly after

            // Set point (doesn't really matter for delete)
            deleteEvent.setPoint(CotPoint.ZERO);

            // Dispatch the delete event
            dispatcher.dispatch(deleteEvent);
            // Remove UID from set after dispatching
            managedContactUids.remove(uid);
        }
        Log.i(TAG, "Finished clearing markers.");
    }

    /**
     * Triggers a single poll operation immediately.
     * Intended to be called from the UI thread or another background thread.
     */
    public void pollOnce() {
        // Queues one poll on taskExecutor and returns at once; several calls run one after another
        // in call order. After dispose has shut the executor down, execute rejects new tasks with
        // an exception.
        Log.i(TAG, "Manual poll triggered.");
        // Execute the polling logic on our background thread
        taskExecutor.execute(() -> {
            Log.d(TAG, "Executing manual poll in background thread.");
            try {
                // The preference still gates the query, so a manual poll with the relay disabled
                // only logs that it skipped.
                pollContentProvider();
            } catch (Exception e) {
                Log.e(TAG, "Error during manual poll execution", e);
            }
        });
    }

    /**
     * Disposes of resources used by the poller.
     */
    public void dispose() {
        // Stops the scheduler first, which can block for up to five seconds, then shuts the
        // manual-poll executor while letting queued polls finish, and finally unregisters the
        // listener so later preference changes cannot restart polling.
        Log.d(TAG, "Disposing LocationDbPoller");
        stopPolling();
        taskExecutor.shutdown();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
