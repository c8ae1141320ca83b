package com.zalvenia.re4;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the zip files LogShare wrote into cache/share as read-only content:// URIs for
 * the share sheet.
 */
public final class LogShareProvider extends ContentProvider {

    /**
     * LogShare.send builds every share URI from this value.
     */
    static String authority() {
        return "com.zalvenia.re4.logs";
    }

    static File dir(Context context) {
        // Created on demand, so the writer and the provider can both call this before any zip
        // exists.
        File dir = new File(context.getCacheDir(), "share");
        dir.mkdirs();
        return dir;
    }

    private File file(Uri uri) throws FileNotFoundException {
        // Only the last segment is used; any earlier segments in the URI are ignored.
        String name = uri.getLastPathSegment();
        // A bare name, nothing else served from cache/share.
        if (name == null || name.contains("/") || name.startsWith(".")) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File file = new File(dir(getContext()), name);
        // Missing files and folders both give FileNotFoundException.
        if (!file.isFile()) throw new FileNotFoundException(String.valueOf(uri));
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "w" or "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            File file = file(uri);
            // Always the name and size columns, whatever the projection or selection asks for.
            MatrixCursor cursor = new MatrixCursor(
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            // A bad or missing file gives a null cursor instead of an exception.
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the zip type that LogShare.send sets on its intent.
        return "application/zip";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: insert returns null, and delete and update report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
