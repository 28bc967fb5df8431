/*
 * Serves the device's image store to code under test. register replaces a static file list and
 * installs this provider with Robolectric under the "media" authority. query then builds a
 * MatrixCursor with one row per file, filling only the requested columns and reading each file
 * with ImageIO for its width and height. insert, delete and update change nothing. query ignores
 * the selection and sort order.
 */
package com.miradex.mynote;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

/**
 * The device's media store, which Robolectric lacks: answers image queries under the "media"
 * authority with the photo files a run made, newest first, a bucket per folder.
 */
public class DeviceMediaStore extends ContentProvider {
    /**
     * Static so that the provider instance Robolectric creates sees the files the test registered;
     * the registration order serves as the date order.
     */
    private static final List<File> photos = new ArrayList<>();

    public static void register(File... files) {
        photos.clear();
        photos.addAll(Arrays.asList(files));
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Walks the list from last to first, so the last file registered is the first row.
        // DATE_TAKEN is set to the list index, so it agrees with that order.
        for (int i = photos.size() - 1; i >= 0; i--) {
            File file = photos.get(i);
            BufferedImage image;
            try {
                // A file that cannot be read fails the whole query.
                image = ImageIO.read(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                switch (projection[c]) {
                    // _ID is the 1-based list position. BUCKET_ID is the hashCode of the parent
                    // path, so files in one folder share a bucket, as BUCKET_DISPLAY_NAME does by
                    // folder name.
                    case MediaStore.Images.Media._ID: row[c] = i + 1; break;
                    case MediaStore.Images.Media.DATA: row[c] = file.getAbsolutePath(); break;
                    case MediaStore.Images.Media.BUCKET_ID: row[c] = file.getParent().hashCode(); break;
                    case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[c] = file.getParentFile().getName(); break;
                    case MediaStore.Images.Media.DATE_TAKEN: row[c] = i; break;
                    case MediaStore.Images.Media.SIZE: row[c] = file.length(); break;
                    case MediaStore.Images.Media.WIDTH: row[c] = image.getWidth(); break;
                    case MediaStore.Images.Media.HEIGHT: row[c] = image.getHeight(); break;
                    case MediaStore.Images.Media.MIME_TYPE: row[c] = "image/jpeg"; break;
                    // Requested columns not named here stay null in the row.
                    default: break;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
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
