/*
 * Answers content resolver calls for the media store authority from memory. Type and display name
 * come from the last path segment, inserts append a copy of their values to a static list whose
 * index becomes the new item's ID, updates merge into that entry, and each ID maps to its own
 * cache file opened for reading and writing.
 */
package com.zalvovan.monster;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's media store, played for the tests: items 1 and 2 are a screenshot and a video, item 4
 * a camera photo; inserted items keep their values and a file of their own.
 */
public class MediaStoreProvider extends ContentProvider {

    public static final List<ContentValues> items = new ArrayList<>();

    @Override
    public boolean onCreate() {
        // The list is static, so clearing it whenever the provider is created gives each setUp an
        // empty store.
        items.clear();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (uri.getLastPathSegment()) {
            case "1": case "4": return "image/png";
            case "2": return "video/mp4";
            default: return "text/plain";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String id = uri.getLastPathSegment();
        // The row holds a single value, the display name, so the projection must name exactly one
        // column or MatrixCursor rejects the row; ID 4 gives IMG_4.png and ID 2 gives Screen_2.
        cursor.addRow(new Object[] { id.equals("1") ? "Screenshot_1.png" : id.equals("4") ? "IMG_4.png" : "Screen_" + id });
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        items.add(new ContentValues(values));
        // The first insert returns the base URI with /0 appended, the second with /1.
        return Uri.withAppendedPath(uri, String.valueOf(items.size() - 1));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri.getLastPathSegment());
        // The file is created on first open and opened read-write whatever mode was asked for, so
        // bytes written through one descriptor can be read through a later one.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The ID is read as an index into items, so only URIs returned by insert can be updated;
        // any other ID throws.
        items.get(Integer.parseInt(uri.getLastPathSegment())).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    public File file(String id) {
        return new File(getContext().getCacheDir(), "media-" + id);
    }

    public static MediaStoreProvider setUp() {
        return org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }
}
