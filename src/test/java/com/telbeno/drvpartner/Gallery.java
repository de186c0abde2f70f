/*
 * A fake device gallery for Robolectric tests. It keeps a list of picture files and registers
 * itself as the MediaStore content provider, so each picture's item URI ends in its index in that
 * list. `query` answers such a URI with a single row giving the file's path and name. `answer`
 * replies to an ACTION_PICK with the URI of the last picture added. `install` must run before the
 * app resolves any media URI; `add` and `photo` can be called by tests to put more pictures on the
 * device.
 */
package com.telbeno.drvpartner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device's pictures as MediaStore serves them (content://media/external/images/media/<n>, whose DATA
 * column is the file's path), and the gallery app answering a pick with the newest one. The device starts
 * with one camera photo.
 */
public final class Gallery extends ContentProvider {
    /**
     * The position in this list is the number at the end of the picture's URI. Entries are never
     * removed, so URIs already handed out keep pointing at the same picture. Null entries are
     * allowed.
     */
    private final List<File> pictures = new ArrayList<>();

    void install() throws IOException {
        // Registering under MediaStore.AUTHORITY sends the app's content resolver queries for
        // media URIs to this object instead of the platform.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, this);
        add(photo("IMG_0001.jpg", 640, 480, ExifInterface.ORIENTATION_NORMAL));
    }

    /** A picture the device has taken or saved: it becomes the newest in the gallery (null: an item with no file, as in the cloud). */
    public Uri add(File picture) {
        pictures.add(picture);
        // The new picture's index is the last one. For example, after the seeded photo at 0, the
        // next add returns the URI ending in /1.
        return uri(pictures.size() - 1);
    }

    private static Uri uri(int index) {
        return Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/" + index);
    }

    /** A camera photo of the given size, saved with the given EXIF orientation (or another image type by its extension). */
    public static File photo(String name, int width, int height, int orientation) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File file = new File(dir, name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1565C0));
        // Only the top half is painted. For 640x480 that is rows 0 to 239; the rest stays the
        // image's initial black.
        g.fillRect(0, 0, width, height / 2);
        g.dispose();
        // The format name is the text after the last dot, with "jpg" turned into "jpeg" for
        // ImageIO. For example, "IMG_0001.jpg" is written as "jpeg" and "a.png" as "png".
        ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1).replace("jpg", "jpeg"), file);
        // Only .jpg files get the EXIF orientation tag. For other types the orientation argument
        // is ignored.
        if (name.endsWith(".jpg")) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /** As the gallery app answers ACTION_PICK: the driver picks the newest picture. */
    boolean answer(Activity requester, Intent pick) {
        // Returns false for any other intent, or when the gallery has no pictures, so the caller
        // can handle the request some other way.
        if (!Intent.ACTION_PICK.equals(pick.getAction()) || pictures.isEmpty()) return false;
        // The Robolectric shadow delivers RESULT_OK with the newest picture's URI to the requester
        // as if the pick had returned from another app.
        shadowOf(requester).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri(pictures.size() - 1)));
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The last path segment is parsed as the list index. A segment that is not a number, or is
        // out of range, makes this call throw.
        File picture = pictures.get(Integer.parseInt(uri.getLastPathSegment()));
        // With no projection, only the DATA column is returned.
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns.DATA};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // A null picture leaves every column null, but a row is still added.
            if (picture == null) continue;
            if (MediaStore.MediaColumns.DATA.equals(columns[i])) row[i] = picture.getPath();
            else if (MediaStore.MediaColumns.DISPLAY_NAME.equals(columns[i])) row[i] = picture.getName();
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        // The cursor always holds exactly one row, whatever the selection or sort order.
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the same wildcard image type.
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are ignored; pictures enter the gallery only through add.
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
