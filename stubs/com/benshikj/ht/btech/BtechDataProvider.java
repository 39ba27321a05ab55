// Stand-in for the BTECH radio app's content provider (authority
// com.benshikj.ht.btech.provider.Data). The host's part puts rows in (a row replaces the one with
// the same _from); a query on location_map returns them as a MatrixCursor with the columns the
// projection asks for, null where a row has no value. Nothing else is called.
package com.benshikj.ht.btech;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BtechDataProvider extends ContentProvider {
    private static final Map<Object, Map<String, Object>> locationMap = new ConcurrentHashMap<>();

    /** Puts the row (column name to value) in place of any row with the same _from. */
    public static void put(Map<String, Object> row) {
        locationMap.put(row.get("_from"), row);
    }

    public static void clear() {
        locationMap.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!"location_map".equals(uri.getLastPathSegment())) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : locationMap.values()) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
