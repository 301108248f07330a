/*
 * Serves three tables of the device SQLite database through content URIs under one authority. Each
 * of query, insert, delete and update uses the UriMatcher to turn the URI path into a table name.
 * For a path that does not match, query returns null, insert does nothing, and delete and update
 * return 0. onCreate opens the database once and every operation uses that handle.
 */
package svc.creative.deviceimage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DeviceCacheContentProvider extends ContentProvider {
    private static final String AUTHORITY = "svc.creative.devices.contentprovider";

    private static final String DEVICE_ID_PATH = "device_id";
    private static final String COMMAND_PATH = "command";
    private static final String SECURE_PACKAGES_PATH = "secure_packages";

    /**
     * Clients use these URIs; each one ends in a path that is registered with the matcher below.
     */
    public static Uri CONTENT_URI_DEVICE_ID = Uri.parse("content://" + AUTHORITY + "/" + DEVICE_ID_PATH);
    public static Uri CONTENT_URI_COMMAND = Uri.parse("content://" + AUTHORITY + "/" + COMMAND_PATH);
    public static Uri CONTENT_URI_SECURE_PACKAGES = Uri.parse("content://" + AUTHORITY + "/" +
            SECURE_PACKAGES_PATH);

    /**
     * Match codes only need to be distinct from one another and from NO_MATCH.
     */
    private static final int DEVICE_IDS = 10;
    private static final int DEVICE_FEATURES = 20;
    private static final int SECURE_PACKAGES = 30;
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, DEVICE_ID_PATH, DEVICE_IDS);
        // The "command" path maps to the feature table.
        sURIMatcher.addURI(AUTHORITY, COMMAND_PATH, DEVICE_FEATURES);
        sURIMatcher.addURI(AUTHORITY, SECURE_PACKAGES_PATH, SECURE_PACKAGES);
    }

    private SQLiteDatabase mDb;
    private DevicesSqliteOpenHelper mDevicesSqliteOpenHelper;

    @Override
    public boolean onCreate() {

        mDevicesSqliteOpenHelper = new DevicesSqliteOpenHelper(getContext());

        // Opened once and kept for the provider's lifetime; the helper creates or upgrades the
        // schema as needed.
        mDb = mDevicesSqliteOpenHelper.getWritableDatabase();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (sURIMatcher.match(uri)) {
            case DEVICE_IDS:
                // Group-by and having are passed as null; the caller's projection, selection and
                // sort order go through unchanged.
                return mDb.query(DevicesSqliteOpenHelper.TABLE_DEVICE_ID, projection, selection,
                        selectionArgs, null,null, sortOrder);
            case DEVICE_FEATURES:
                return mDb.query(DevicesSqliteOpenHelper.TABLE_FEATURE, projection, selection,
                        selectionArgs, null,null, sortOrder);
            case SECURE_PACKAGES:
                return mDb.query(DevicesSqliteOpenHelper.TABLE_PACKAGE_NAMES, projection, selection,
                        selectionArgs, null, null, sortOrder);
        }

        // Null for any URI the matcher does not recognise.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        switch (sURIMatcher.match(uri)) {
            case DEVICE_IDS:
                 // The new row id is discarded; the method returns null whether or not the insert
                 // succeeded.
                 mDb.insert(DevicesSqliteOpenHelper.TABLE_DEVICE_ID,
                        null, values);

                break;
            case DEVICE_FEATURES:
                 mDb.insert(DevicesSqliteOpenHelper.TABLE_FEATURE,
                        null, values);

                break;
            case SECURE_PACKAGES:
                 mDb.insert(DevicesSqliteOpenHelper.TABLE_PACKAGE_NAMES,
                        null, values);

                break;
        }

        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays 0 for an unmatched URI.
        int count = 0;

        switch (sURIMatcher.match(uri)) {
            case DEVICE_IDS:
                count = mDb.delete(DevicesSqliteOpenHelper.TABLE_DEVICE_ID, selection, selectionArgs);
                break;
            case DEVICE_FEATURES:
                count = mDb.delete(DevicesSqliteOpenHelper.TABLE_FEATURE, selection, selectionArgs);
                break;
            case SECURE_PACKAGES:
                count = mDb.delete(DevicesSqliteOpenHelper.TABLE_PACKAGE_NAMES, selection, selectionArgs);
                break;
        }

        return count;
    }

    /**
     * Updates the matching rows; when none matches, the values are inserted as a new row, since
     * the callers cache through update. Returns the number of rows changed or inserted.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;

        switch (sURIMatcher.match(uri)) {
            case DEVICE_IDS:
                count = mDb.update(DevicesSqliteOpenHelper.TABLE_DEVICE_ID, values, selection, selectionArgs);
                // The insert ignores the selection, so values must hold the full row; for example,
                // an update whose selection matches no row inserts values and returns 1, or 0 if
                // insert returns -1.
                if (count == 0)
                    count = (mDb.insert(DevicesSqliteOpenHelper.TABLE_DEVICE_ID, null, values) != -1) ? 1 : 0;
                break;
            case DEVICE_FEATURES:
                count = mDb.update(DevicesSqliteOpenHelper.TABLE_FEATURE, values, selection, selectionArgs);
                if (count == 0)
                    count = (mDb.insert(DevicesSqliteOpenHelper.TABLE_FEATURE, null, values) != -1) ? 1 : 0;
                break;
            case SECURE_PACKAGES:
                count = mDb.update(DevicesSqliteOpenHelper.TABLE_PACKAGE_NAMES, values, selection, selectionArgs);
                if (count == 0)
                    count = (mDb.insert(DevicesSqliteOpenHelper.TABLE_PACKAGE_NAMES, null, values) != -1) ? 1 : 0;
                break;
        }

        return count;
    }
}
