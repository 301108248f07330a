/*
 * Runs the service's USB accessory path with the same client interface as for Bluetooth. The
 * accessory is either attached before the service starts and opened at bind, or announced later
 * through UsbAccessoryDetectorActivity with the attach intent; either way a CONNECTED broadcast is
 * awaited. Frames sent to it land in BluetoothSoundDevice's received list and are answered from
 * its reply table, so the tests for packet merging, timeouts, blocking and the cache match those
 * over Bluetooth. A detach broadcast or UsbAccessoryFarEnd.detach ends the connection.
 */
package svc.creative.aidlservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static svc.creative.aidlservice.Host.callback;
import static svc.creative.aidlservice.Host.connectionEvent;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.BluetoothSoundDevice;
import standin.UsbAccessoryFarEnd;
import svc.creative.deviceimage.DeviceCacheContentProvider;

@RunWith(RobolectricTestRunner.class)
public class UsbAccessoryTest {
    /**
     * Built from the accessory's manufacturer, model and serial below; with the Java escapes
     * removed it reads USB\Vendor\SB1590\0001.
     */
    static final String ADDRESS = "USB\\Vendor\\SB1590\\0001";
    static final UsbAccessory ACCESSORY = new UsbAccessory("Vendor", "SB1590", "USB sound device", "1.0", null, "0001");

    Host host;
    UsbManager usbManager;

    @Before
    public void setUp() {
        BluetoothSoundDevice.reset();
        host = new Host();
        usbManager = (UsbManager) host.app.getSystemService(Context.USB_SERVICE);
    }

    private IConnectionInterface attachedAtBind() throws Exception {
        // The accessory is attached before startService so that it is found at bind, and the
        // helper waits up to 2 s for CONNECTED.
        shadowOf(usbManager).setAttachedUsbAccessory(ACCESSORY);
        host.startService();
        IConnectionInterface client = host.bind();
        assertNotNull(host.await(connectionEvent("CONNECTED"), 2000));
        return client;
    }

    private void send(IConnectionInterface client, String line, String address) throws Exception {
        host.run(() -> client.send(line, address));
    }

    @Test
    public void anAccessoryAttachedAtBindIsOpenedOncePermissionIsGranted() throws Exception {
        // no permission yet: it is asked for, and the accessory opened once granted
        assertFalse(usbManager.hasPermission(ACCESSORY));
        IConnectionInterface client = attachedAtBind();

        Intent connected = host.await(connectionEvent("CONNECTED"), 0);
        assertEquals(ADDRESS, connected.getStringExtra("ADDRESS"));
        // The INFO text ends with the accessory's description.
        assertNotNull(host.await(i -> "USB device connected: USB sound device".equals(i.getStringExtra("INFO")), 0));
        assertTrue(host.call(client::isConnected));
        assertEquals("12860", deviceId());
    }

    private String deviceId() {
        Cursor cursor = host.app.getContentResolver().query(DeviceCacheContentProvider.CONTENT_URI_DEVICE_ID,
                new String[]{"device_id"}, "bluetooth_address = ?", new String[]{ADDRESS}, null);
        String id = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return id;
    }

    @Test
    public void anAccessoryAttachedLaterIsOpenedFromTheAttachIntent() throws Exception {
        host.startService();
        IConnectionInterface client = host.bind();
        assertFalse(host.call(client::isConnected));

        shadowOf(usbManager).setAttachedUsbAccessory(ACCESSORY);
        // Here permission is granted up front, and the activity created with the attach intent
        // carrying the accessory is what opens it.
        shadowOf(usbManager).grantPermission(ACCESSORY);
        Robolectric.buildActivity(UsbAccessoryDetectorActivity.class,
                new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, ACCESSORY)).create();

        assertNotNull(host.await(connectionEvent("CONNECTED"), 2000));
        assertTrue(host.call(client::isConnected));
    }

    @Test
    public void sendWritesTheFrameAndWaitsForTheReply() throws Exception {
        // The same two packets as over Bluetooth; the merged reply 5A11056500B1B2C1 must arrive
        // within a second, with no TIMEOUT.
        BluetoothSoundDevice.reply("5A1100", "5A1104AA01B1B2", "5A1103BB00C1");
        IConnectionInterface client = attachedAtBind();
        send(client, "015A1100", ADDRESS);

        assertNotNull(host.await(callback("RECEIVED", "5A11056500B1B2C1"), 1000));
        assertEquals(0, host.broadcasts.stream().filter(callback("TIMEOUT", null)).count());
    }

    @Test
    public void repliesWithARunningOffsetKeepTheFirstPacketsHeader() throws Exception {
        // Both replies merge by the same rule as over Bluetooth: the first packet's bytes, the
        // last packet's 00 where the first had 01, and the extra data appended.
        BluetoothSoundDevice.reply("5A2500", "5A2507AA01BB0200D1D2", "5A2506AA00BB0102D3");
        BluetoothSoundDevice.reply("5A380101", "5A3808AABB01CC0200D1D2", "5A3807AABB00CC0102D3");
        IConnectionInterface client = attachedAtBind();
        send(client, "015A2500", ADDRESS);
        send(client, "015A380101", ADDRESS);

        assertNotNull(host.await(callback("RECEIVED", "5A2508AA00BB0200D1D2D3"), 1000));
        assertNotNull(host.await(callback("RECEIVED", "5A3809AABB00CC0200D1D2D3"), 1000));
    }

    @Test
    public void silenceGivesTimeoutAfterTheLastTry() throws Exception {
        IConnectionInterface client = attachedAtBind();
        // Silence is switched on after CONNECTED, so opening is unaffected; 025A0300 is then
        // written twice before the TIMEOUT.
        BluetoothSoundDevice.sSilent = true;
        send(client, "025A0300", ADDRESS);

        assertEquals(2, Collections.frequency(BluetoothSoundDevice.sReceived, "5A0300"));
        assertNotNull(host.await(callback("TIMEOUT", "025A0300"), 0));
    }

    @Test
    public void aBlockedCommandOrAnotherAddressWritesNothing() throws Exception {
        IConnectionInterface client = attachedAtBind();
        // 5A350100 is refused by the block list, and a send to another accessory's address is not
        // written either; 200 ms are passed so that a late write would show.
        send(client, "015A350100", ADDRESS);
        send(client, "015A0300", "USB\\Vendor\\SB1580\\0002");
        host.pass(200);

        assertNotNull(host.await(callback("NOT_PERMITTED", "015A350100"), 0));
        assertTrue(BluetoothSoundDevice.sReceived.isEmpty());
    }

    @Test
    public void aCachedAnswerEndsTheWaitWithoutWriting() throws Exception {
        BluetoothSoundDevice.reply("5A0300", "5A030101");
        IConnectionInterface client = attachedAtBind();
        send(client, "015A0300", ADDRESS);
        // The 300 ms let the first answer be cached, so the repeat must come back from the cache
        // within 500 ms and without a second write.
        host.pass(300);

        long start = System.currentTimeMillis();
        send(client, "015A0300", ADDRESS);
        assertTrue(System.currentTimeMillis() - start < 500);
        assertEquals(2, host.broadcasts.stream().filter(callback("RECEIVED", "5A030101")).count());
        assertEquals(1, Collections.frequency(BluetoothSoundDevice.sReceived, "5A0300"));
    }

    @Test
    public void detachClosesTheAccessory() throws Exception {
        IConnectionInterface client = attachedAtBind();
        // The detach broadcast carries the accessory; the service then reports DISCONNECTED for
        // its address along with the USB device disconnected info.
        host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, ACCESSORY));

        Intent disconnected = host.await(connectionEvent("DISCONNECTED"), 2000);
        assertEquals(ADDRESS, disconnected.getStringExtra("ADDRESS"));
        assertNotNull(host.await(i -> "USB device disconnected".equals(i.getStringExtra("INFO")), 0));
        assertFalse(host.call(client::isConnected));
    }

    @Test
    public void theFarEndClosingClosesTheAccessory() throws Exception {
        IConnectionInterface client = attachedAtBind();
        // Closing from the far end instead of a detach broadcast also ends in DISCONNECTED.
        UsbAccessoryFarEnd.detach();

        assertNotNull(host.await(connectionEvent("DISCONNECTED"), 2000));
        assertFalse(host.call(client::isConnected));
    }
}
