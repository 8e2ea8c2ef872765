package com.garsavio.circuitcalculator;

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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lends other apps read access to a file of TheApp.getFilesDirectory(), as a content URI that a
 * send intent grants with FLAG_GRANT_READ_URI_PERMISSION. The manifest declares it with the
 * authority package name + ".files", not exported and with grantUriPermissions. A URI whose
 * name leads out of that folder is refused.
 */
public final class SharedFileProvider extends ContentProvider
{
    public static Uri getUri(Context context, String fileName)
    {
        return new Uri.Builder()
            .scheme("content")
            .authority(context.getPackageName() + ".files")
            .appendPath(fileName)
            .build();
    }

    // Returns the file the URI names, or null if the name is not a plain file of the folder.
    private static File getFile(Uri uri)
    {
        if (uri.getPathSegments().size() != 1) {
            return null;
        }
        try {
            final File dir;
            dir = TheApp.getFilesDirectory().getCanonicalFile();
            final File file;
            file = new File(dir, uri.getLastPathSegment()).getCanonicalFile();
            return dir.equals(file.getParentFile()) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        final File file;
        file = getFile(uri);
        if (file == null || !"r".equals(mode)) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri)
    {
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder)
    {
        final File file;
        file = getFile(uri);
        if (file == null) {
            return null;
        }
        if (projection == null) {
            projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        }
        // Only the two openable columns are known; other requested columns are left out.
        final List<String> columns;
        columns = new ArrayList<>();
        final List<Object> values;
        values = new ArrayList<>();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(column);
                values.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(column);
                values.add(file.length());
            }
        }
        final MatrixCursor cursor;
        cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("read-only");
    }
}
