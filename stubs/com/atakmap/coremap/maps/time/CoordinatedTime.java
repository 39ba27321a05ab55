// Stand-in for the TAK host's CoT time: milliseconds since the epoch, written as ISO-8601 UTC.
package com.atakmap.coremap.maps.time;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class CoordinatedTime {
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final long milliseconds;

    public CoordinatedTime() {
        this(System.currentTimeMillis());
    }

    public CoordinatedTime(long milliseconds) {
        this.milliseconds = milliseconds;
    }

    public long getMilliseconds() {
        return milliseconds;
    }

    public CoordinatedTime addSeconds(int seconds) {
        return new CoordinatedTime(milliseconds + seconds * 1000L);
    }

    public CoordinatedTime addMinutes(int minutes) {
        return addSeconds(minutes * 60);
    }

    @Override
    public String toString() {
        return FORMAT.format(Instant.ofEpochMilli(milliseconds));
    }
}
