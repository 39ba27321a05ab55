// Stand-in for the TAK host's file-system helpers: only the string check the plug-in calls.
package com.atakmap.coremap.filesystem;

public final class FileSystemUtils {
    private FileSystemUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
