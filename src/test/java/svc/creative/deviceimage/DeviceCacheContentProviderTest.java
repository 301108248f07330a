/*
 * Checks, through the test application's ContentResolver, that the provider's three content URIs
 * each insert, count, update, read back and delete rows in their own table. It also checks that an
 * update changes only the columns it is given and returns its row count, and that an unknown URI
 * changes no stored row and queries to null. The three private helpers build ContentValues and
 * read back a row count or one column's value, closing every cursor they open. Each test expects
 * the tables to start empty.
 */
package svc.creative.deviceimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceCacheContentProviderTest {
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Queries every row and column and closes the cursor. A null cursor would throw here, so the
     * unknown URI is checked with assertNull directly instead of through this helper.
     */
    private int count(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Builds a one-argument "key = ?" selection and returns the first matching row's value, or
     * null when no row matches. For example, read(uri, "response", "bluetooth_address", "A") gives
     * the response stored for address A.
     */
    private String read(Uri uri, String column, String where, String arg) {
        Cursor cursor = resolver.query(uri, new String[]{column}, where + " = ?", new String[]{arg}, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    /**
     * Takes alternating column names and values, so values("package_name", "A") puts one column.
     * An odd count throws ArrayIndexOutOfBoundsException at pairs[i + 1].
     */
    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    @Test
    public void eachUriReachesItsTable() {
        // These five arrays are parallel: index i gives one table's URI, key column, inserted row,
        // updated column and new value.
        Uri[] uris = {DeviceCacheContentProvider.CONTENT_URI_DEVICE_ID, DeviceCacheContentProvider.CONTENT_URI_COMMAND,
                DeviceCacheContentProvider.CONTENT_URI_SECURE_PACKAGES};
        String[] keys = {"bluetooth_address", "bluetooth_address", "package_name"};
        ContentValues[] rows = {values("bluetooth_address", "A", "device_id", "12485"),
                values("bluetooth_address", "A", "command", "5A0300", "response", "5A030101"),
                values("package_name", "A")};
        String[] columns = {"device_id", "response", "package_name"};
        String[] updated = {"12860", "5A030102", "A"};

        for (int i = 0; i < uris.length; i++) {
            resolver.insert(uris[i], rows[i]);
            assertEquals(1, count(uris[i]));

            // The inserted row is reused with one column replaced, so the update also rewrites the
            // key column to the same "A". For the device-id table, device_id goes from 12485 to
            // 12860.
            rows[i].put(columns[i], updated[i]);
            resolver.update(uris[i], rows[i], keys[i] + " = ?", new String[]{"A"});
            assertEquals(1, count(uris[i]));
            assertEquals(updated[i], read(uris[i], columns[i], keys[i], "A"));

            // Deleting by the same key leaves the table empty again, as it was before the insert.
            resolver.delete(uris[i], keys[i] + " = ?", new String[]{"A"});
            assertEquals(0, count(uris[i]));
        }
    }

    @Test
    public void anUpdateKeepsTheColumnsItDoesNotGiveAndEachChangeCountsItsRows() {
        Uri uri = DeviceCacheContentProvider.CONTENT_URI_COMMAND;
        resolver.insert(uri, values("bluetooth_address", "A", "command", "5A0300", "response", "5A030101"));
        resolver.insert(uri, values("bluetooth_address", "B", "command", "5A0300", "response", "5A030101"));

        // Only response is given and only row A is selected, so 1 is expected even though both
        // rows share the command 5A0300.
        assertEquals(1, resolver.update(uri, values("response", "5A030102"), "bluetooth_address = ?", new String[]{"A"}));
        assertEquals("5A0300", read(uri, "command", "bluetooth_address", "A"));
        assertEquals("5A030102", read(uri, "response", "bluetooth_address", "A"));
        // Row B keeps 5A030101, which shows the selection limited the update.
        assertEquals("5A030101", read(uri, "response", "bluetooth_address", "B"));
        // A null selection deletes every row, here A and B, so the count is 2.
        assertEquals(2, resolver.delete(uri, null, null));
    }

    @Test
    public void anUnknownUriChangesNothing() {
        Uri unknown = Uri.parse("content://svc.creative.devices.contentprovider/other");
        resolver.insert(DeviceCacheContentProvider.CONTENT_URI_SECURE_PACKAGES, values("package_name", "A"));

        // Each change on the unknown URI must leave the secure-packages table untouched; the
        // checks below expect its single row A to survive.
        resolver.insert(unknown, values("package_name", "B"));
        resolver.update(unknown, values("package_name", "B"), null, null);
        resolver.delete(unknown, null, null);

        assertNull(resolver.query(unknown, null, null, null, null));
        assertEquals(1, count(DeviceCacheContentProvider.CONTENT_URI_SECURE_PACKAGES));
        assertEquals("A", read(DeviceCacheContentProvider.CONTENT_URI_SECURE_PACKAGES, "package_name", "package_name", "A"));
    }
}
