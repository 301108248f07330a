package svc.creative.deviceimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static svc.creative.aidlservice.Host.callback;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fennolor.ossrv.bluetooth.ServiceAccessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.BluetoothSoundDevice;
import svc.creative.aidlservice.Host;
import svc.creative.aidlservice.IConnectionInterface;

@RunWith(RobolectricTestRunner.class)
public class InitializationScriptTest {
    /**
     * Every cached row and every query uses this address, the one passed to connect.
     */
    static final String ADDRESS = "00:11:22:33:44:66";
    /** Device info of an SB E5 (id 0x323C = 12860) with two firmware queries. */
    static final String E5_INFO = "5A07063C3200020000";

    Host host;
    IConnectionInterface client;

    @Before
    public void setUp() {
        BluetoothSoundDevice.reset();
        host = new Host();
        host.startService();
        client = host.bind();
    }

    /**
     * Preloads one stored command/response pair for ADDRESS in the command table before the test
     * connects.
     */
    private void cache(String command, String response) {
        ContentValues values = new ContentValues();
        values.put("bluetooth_address", ADDRESS);
        values.put("command", command);
        values.put("response", response);
        host.app.getContentResolver().insert(DeviceCacheContentProvider.CONTENT_URI_COMMAND, values);
    }

    /**
     * With a command, the selection matches address and command. With null, it matches the address
     * alone, as used for the device-id table; for example, the selection is "bluetooth_address =
     * ?" with args {ADDRESS}.
     */
    private String read(Uri uri, String column, String command) {
        String where = "bluetooth_address = ?" + (command != null ? " AND command = ?" : "");
        String[] args = command != null ? new String[]{ADDRESS, command} : new String[]{ADDRESS};
        Cursor cursor = host.app.getContentResolver().query(uri, new String[]{column}, where, args, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    /** Connects with ServiceAccessor bound, as the service's own script finds it, and lets the script run. */
    private void connectWithTheServiceBound() throws Exception {
        ServiceAccessor.initConnection(host.app);
        host.idle();
        host.run(() -> client.connect(ADDRESS));
        // Tests assert only after this wait, so they see what the scripts stored and sent.
        host.awaitInitializationScripts();
    }

    @Test
    public void aCachedDeviceInfoStoresTheIdAndAChangedFirmwareReplyDropsTheCache() throws Exception {
        cache("5A070100", E5_INFO);
        cache("5A07020100", "5A070201AA");
        cache("5A07020101", "5A07020101");
        // The device now answers the first firmware query with BB where the cache holds AA.
        BluetoothSoundDevice.reply("5A07020100", "5A070201BB");
        connectWithTheServiceBound();

        // Each firmware query reaches the device exactly once.
        assertEquals(1, Collections.frequency(BluetoothSoundDevice.sReceived, "5A07020100"));
        assertEquals(1, Collections.frequency(BluetoothSoundDevice.sReceived, "5A07020101"));
        // The AA/BB mismatch is expected to remove the stored device-info reply, while the next
        // line expects the id 12860 taken from it to be stored.
        assertNull(read(DeviceCacheContentProvider.CONTENT_URI_COMMAND, "response", "5A070100"));
        assertEquals("12860", read(DeviceCacheContentProvider.CONTENT_URI_DEVICE_ID, "device_id", null));
    }

    @Test
    public void unchangedFirmwareRepliesKeepTheCache() throws Exception {
        cache("5A070100", BluetoothSoundDevice.DEVICE_INFO);
        cache("5A07020100", "5A07020100");
        connectWithTheServiceBound();

        assertEquals("12485", read(DeviceCacheContentProvider.CONTENT_URI_DEVICE_ID, "device_id", null));
        // Only one frame reaches the device, and the stored device-info reply is still there
        // afterwards.
        assertEquals(1, BluetoothSoundDevice.sReceived.size());
        assertEquals(BluetoothSoundDevice.DEVICE_INFO, read(DeviceCacheContentProvider.CONTENT_URI_COMMAND, "response", "5A070100"));
    }

    @Test
    public void anUncachedDeviceIsAskedForItsInfo() throws Exception {
        BluetoothSoundDevice.reply("5A070100", E5_INFO);
        connectWithTheServiceBound();

        // Only the device-info query is sent, although the E5 info announces two firmware queries.
        assertEquals(Collections.singletonList("5A070100"), BluetoothSoundDevice.sReceived);
        assertNotNull(host.await(callback("RECEIVED", null), 0));
        // the script registered its own app as trusted
        Cursor cursor = host.app.getContentResolver().query(DeviceCacheContentProvider.CONTENT_URI_SECURE_PACKAGES,
                new String[]{"package_name"}, null, null, null);
        // The secure-packages table's first row is expected to hold the app's own package name.
        assertTrue(cursor.moveToFirst());
        assertEquals(host.app.getPackageName(), cursor.getString(0));
        cursor.close();
    }

    @Test
    public void theCachedDeviceIdChoosesTheFirmwarePatches() throws Exception {
        // a device whose own info names no patched model
        BluetoothSoundDevice.reply("5A070100", "5A0706010000010000");
        BluetoothSoundDevice.reply("5A1000", "5A100401000000");
        BluetoothSoundDevice.reply("5A0500", "5A050401000000");
        BluetoothSoundDevice.reply("5A070101", E5_INFO);
        BluetoothSoundDevice.reply("5A280101", "5A28020155");
        // Unlike the other tests, this one connects without calling ServiceAccessor.initConnection
        // first.
        host.run(() -> client.connect(ADDRESS));
        host.awaitInitializationScripts();

        // no device id yet: the SBX 10 masks are left alone
        host.run(() -> client.send("015A1000", ADDRESS));
        // With no id stored, the 5A1000 reply reaches the client unchanged.
        assertNotNull(host.await(callback("RECEIVED", "5A100401000000"), 0));

        ContentValues values = new ContentValues();
        values.put("bluetooth_address", ADDRESS);
        values.put("device_id", "12485");
        host.app.getContentResolver().update(DeviceCacheContentProvider.CONTENT_URI_DEVICE_ID, values,
                "bluetooth_address = ?", new String[]{ADDRESS});
        host.run(() -> client.send("015A0500", ADDRESS));
        // With the id stored, the scripted 5A050401000000 arrives as 5A05040D000000; only the byte
        // after the length byte changes, from 01 to 0D.
        assertNotNull(host.await(callback("RECEIVED", "5A05040D000000"), 0));

        // the SB E5's six-byte device info grows to sixteen, the battery status byte to four
        host.run(() -> client.send("015A070101", ADDRESS));
        // The length byte goes from 06 to 10 hex (16): the six payload bytes 3C3200020000 are kept
        // and ten zero bytes are appended.
        assertNotNull(host.await(callback("RECEIVED", "5A07103C3200020000" + "00000000000000000000"), 0));
        host.run(() -> client.send("015A280101", ADDRESS));
        // The length byte goes from 02 to 05: 01 is kept and the byte 55 is followed by three zero
        // bytes.
        assertNotNull(host.await(callback("RECEIVED", "5A28050155000000"), 0));
    }
}
