/*
 * Keeps media rows as ContentValues in a list; each row has an _ID and a "uri" column holding its
 * full content Uri. Each row's bytes are stored in a cache-dir file named from the Uri's second
 * path segment and its id. add is how a test puts media in place. The activity reaches the same
 * rows through query, openFile, insert and update, while delete and getType do nothing.
 */
package com.melrotec.audiolab;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media provider (authority "media"), not the app's: it lives among
 * the tests. It keeps rows and their files for external/audio/media and external/video/media.
 */
public class MediaStoreStandIn extends ContentProvider {
  /**
   * Columns returned when a query passes no projection.
   */
  private static final String[] COLUMNS = {
    MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
    MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH,
    MediaStore.MediaColumns.IS_PENDING
  };
  /**
   * Package-visible so that tests can read what the activity inserted and updated, in insertion
   * order.
   */
  final List<ContentValues> rows = new ArrayList<>();
  private File dir;

  @Override
  public boolean onCreate() {
    return true;
  }

  /** Puts a file on the "device", as a user's recording or download would be. */
  Uri add(Uri table, File src, long durationMs) throws Exception {
    ContentValues v = new ContentValues();
    v.put(MediaStore.MediaColumns.DISPLAY_NAME, src.getName());
    v.put(MediaStore.MediaColumns.DURATION, durationMs);
    Uri uri = insert(table, v);
    // The row is inserted first to get its Uri; the file is then copied, and only then is the size
    // written into the row.
    Files.copy(src.toPath(), file(uri).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    row(uri).put(MediaStore.MediaColumns.SIZE, src.length());
    return uri;
  }

  ContentValues row(Uri uri) {
    for (ContentValues v : rows) if (uri.toString().equals(v.getAsString("uri"))) return v;
    return null;
  }

  File file(Uri uri) {
    if (dir == null) dir = new File(getContext().getCacheDir(), "media-store");
    dir.mkdirs();
    return new File(dir, uri.getPathSegments().get(1) + "-" + uri.getLastPathSegment());
  }

  @Override
  public Uri insert(Uri table, ContentValues values) {
    ContentValues v = new ContentValues(values);
    // Ids count rows across both tables, so a video added after one audio row gets id 2.
    v.put(MediaStore.MediaColumns._ID, rows.size() + 1);
    Uri uri = Uri.withAppendedPath(table, String.valueOf(rows.size() + 1));
    v.put("uri", uri.toString());
    rows.add(v);
    return uri;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
    // Returns the newest rows first. A row matches when its Uri equals the query Uri or lies under
    // it; selection, arguments and sort order are ignored, and missing columns come back null.
    for (int i = rows.size() - 1; i >= 0; i--) {
      ContentValues v = rows.get(i);
      if (!v.getAsString("uri").equals(uri.toString()) && !v.getAsString("uri").startsWith(uri + "/")) continue;
      Object[] out = new Object[c.getColumnCount()];
      for (int k = 0; k < out.length; k++) out[k] = v.get(c.getColumnName(k));
      c.addRow(out);
    }
    return c;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only known rows can be opened; any other Uri fails before a file is touched.
    if (row(uri) == null) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    ContentValues v = row(uri);
    if (v == null) return 0;
    // Merges the values into the row, which is how IS_PENDING returns to 0 after a save.
    v.putAll(values);
    return 1;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
