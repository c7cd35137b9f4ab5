/*
 * Stand-in for the app-store client, another program on the device: its content providers, as
 * Robolectric installs them for a test (Robolectric.setupContentProvider). It is a licence server,
 * so the licence authority always refuses and answers every query with no rows. The device-info
 * and package-usage authorities keep what is inserted into them in an in-memory SQLite table and
 * answer queries on it.
 */
package net.smart.appstore.client;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class StoreClientProvider extends ContentProvider {
  public static final String LICENSE = "net.peltarel.android.license.provider";
  public static final String DEVICE_INFO = "net.peltarel.android.appstore.client.provider.DeviceInfo";
  public static final String PACKAGE_USAGE =
      "net.peltarel.android.appstore.client.provider.PackageUsage";

  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE device_infos (name TEXT, value TEXT)");
    db.execSQL("CREATE TABLE package_usages (PackageName TEXT, Usages INTEGER)");
    return true;
  }

  @Override
  public Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    if (LICENSE.equals(uri.getAuthority())) {
      return new MatrixCursor(projection);
    }
    return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null,
        sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
