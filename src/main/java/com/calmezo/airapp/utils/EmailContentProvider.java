/*
 * A content provider that only opens files. openFile maps the URI's last path segment to a file in
 * the cache directory and returns a read-only descriptor. The query, type and write methods return
 * null or 0 and change nothing.
 */
package com.calmezo.airapp.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves content://com.calmezo.airapp.email.provider/<file> read-only from the app's cache
 * folder, where MainActivity.sendExportedDataToEmail writes the export, so a mail app can attach
 * it.
 */
public class EmailContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // There is no state to set up; returning true reports that the provider loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment is used, so earlier segments of the URI play no part in
        // finding the file.
        File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
        // The descriptor is always read-only, whatever mode is requested; a missing file makes
        // open throw FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
