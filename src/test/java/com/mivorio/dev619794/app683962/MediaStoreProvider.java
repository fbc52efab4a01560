/*
 * Stands in for the media store with an in-memory map from numeric ids to files. insert() creates
 * the folder named by the relative path under external storage, records a file with the display
 * name, and returns the given uri with the new id appended. openFile() and delete() look the file
 * up by the id parsed from that uri. Query, type and update do nothing, and ids last only as long
 * as this provider instance.
 */
package com.mivorio.dev619794.app683962;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media store, as far as the app uses it: a new item is a file in the shared folder
 * its relative path names, opened for writing through its content uri.
 */
public class MediaStoreProvider extends ContentProvider {

    private final Map<Long, File> files = new HashMap<>();
    private long lastId;

    File file(Uri uri) {
        // Returns null for an id that was never inserted or has been deleted.
        return files.get(ContentUris.parseId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the folder is created here; the file appears when openFile opens it in a mode that
        // creates it.
        File folder = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        folder.mkdirs();
        // Pre-increment, so the first id handed out is 1.
        files.put(++lastId, new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = files.remove(ContentUris.parseId(uri));
        // Reports one row only when the id was known and the file was actually removed; an unknown
        // id gives 0.
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
