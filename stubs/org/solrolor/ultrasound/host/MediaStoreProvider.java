// Stand-in for the device's media store, as a content provider that a run or a test registers
// with Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
// Robolectric's own media provider refuses every insert that sets _data, which ShareUtil's
// media-store URIs need.
package org.solrolor.ultrasound.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The device's media store: one table of _data paths a content URI. */
public class MediaStoreProvider extends ContentProvider {
    private final Map<String, List<String>> tables = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        int row = tables.getOrDefault(uri.getPath(), List.of()).indexOf(args[0]);
        if (row >= 0)
            cursor.addRow(new Object[] {row + 1});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> rows = tables.computeIfAbsent(uri.getPath(), path -> new ArrayList<>());
        rows.add(values.getAsString(MediaStore.MediaColumns.DATA));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
