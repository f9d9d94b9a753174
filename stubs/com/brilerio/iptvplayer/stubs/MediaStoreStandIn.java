/*
 * Stand-in for Android's MediaStore provider (content://media), which the Android host has and
 * Robolectric replaces with a fake that refuses the MIME type "video/*". It keeps what the download
 * service calls: insert into the Downloads collection (the file is DISPLAY_NAME under RELATIVE_PATH,
 * below the folder named by the setting brilerio.media.dir, default target/media), openFile for
 * "r", "w" and "rw", update of IS_PENDING, and delete.
 */
package com.brilerio.iptvplayer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStoreStandIn extends ContentProvider {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private final Map<Long, File> files = new ConcurrentHashMap<>();
    private final Map<Long, Integer> pending = new ConcurrentHashMap<>();

    /** Registers a new stand-in for the authority "media", in place of Robolectric's fake. */
    public static MediaStoreStandIn register() {
        return Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get();
    }

    public static File root() {
        return new File(System.getProperty("brilerio.media.dir", "target/media")).getAbsoluteFile();
    }

    /** The file behind a content://media URI that this stand-in handed out, or null. */
    public File fileFor(Uri uri) { return files.get(ContentUris.parseId(uri)); }

    public boolean isPending(Uri uri) { return Integer.valueOf(1).equals(pending.get(ContentUris.parseId(uri))); }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        // Only inserts into a Downloads collection are kept; any other collection gives null.
        // MediaStore also accepts images, video and audio collections. MIME_TYPE is never read
        // here, so no type is refused.
        if (name == null || !uri.getPath().endsWith("/downloads")) return null;
        File dir = new File(root(), relative == null ? "Download" : relative);
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        long id = NEXT_ID.getAndIncrement();
        File file = new File(dir, name);
        for (int n = 1; file.exists(); n++) { // Android keeps names unique the same way.
            int dot = name.lastIndexOf('.');
            file = new File(dir, dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")");
        }
        try {
            if (!file.createNewFile()) return null;
        } catch (Exception e) {
            return null;
        }
        files.put(id, file);
        Integer isPending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        pending.put(id, isPending == null ? 0 : isPending);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(uri);
        if (file == null || !file.exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        if (!files.containsKey(id)) return 0;
        Integer isPending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        // Only IS_PENDING is applied. MediaStore would also act on other columns such as
        // DISPLAY_NAME, which here leave the file name unchanged.
        if (isPending != null) pending.put(id, isPending);
        return 1;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        File file = files.remove(id);
        pending.remove(id);
        return file != null && file.delete() ? 1 : 0;
    }

    /**
     * Queries always give null in this stub, whereas MediaStore answers with a cursor over the
     * matching rows.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }

    @Override public String getType(Uri uri) { return null; }
}
