/*
 * Drives ConnectionService end to end through its bound IConnectionInterface against
 * BluetoothSoundDevice, whose reply table, received-frame list and failure switches each test
 * sets. setUp resets that device, starts the service through Host and binds a client; the tests
 * then call the client through host.run or host.call and check the broadcasts Host records, the
 * frames the device received and isConnected. Covered are connect events, merging multi-packet
 * replies, retries and timeouts, busy acknowledgements, the response cache, the delayed close
 * after the last client or binding goes, Bluetooth being switched off, and refused, hanging or
 * malformed connects.
 */
package svc.creative.aidlservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static svc.creative.aidlservice.Host.callback;
import static svc.creative.aidlservice.Host.connectionEvent;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import standin.BluetoothSoundDevice;
import svc.creative.deviceimage.DeviceCacheContentProvider;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The one device address every test connects and sends to; broadcasts and cache rows are
     * checked against it.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    Host host;
    IConnectionInterface client;

    @Before
    public void setUp() {
        BluetoothSoundDevice.reset();
        host = new Host();
        host.startService();
        client = host.bind();
    }

    /** Connects, and lets the service's own initialization script end. */
    private void connect() throws Exception {
        host.run(() -> client.connect(ADDRESS));
        host.awaitInitializationScripts();
    }

    private void send(String line) throws Exception {
        host.run(() -> client.send(line, ADDRESS));
    }

    private boolean isConnected() throws Exception {
        return host.call(client::isConnected);
    }

    /**
     * Locks host.broadcasts while streaming it, because the service can record broadcasts from
     * other threads during a count.
     */
    private int count(Predicate<Intent> match) {
        synchronized (host.broadcasts) {
            return (int) host.broadcasts.stream().filter(match).count();
        }
    }

    /**
     * Counts exact matches in the device's received list, so a frame written on two tries counts
     * 2.
     */
    private int writes(String frame) {
        return Collections.frequency(BluetoothSoundDevice.sReceived, frame);
    }

    @Test
    public void connectAndSendReachConnectedAndTheDevicesReply() throws Exception {
        // The device answers the frame 5A0300 with 5A030101; the client's line carries 01 before
        // that frame.
        BluetoothSoundDevice.reply("5A0300", "5A030101");
        connect();
        send("015A0300");

        assertNotNull(host.await(connectionEvent("CONNECTING"), 0));
        Intent connected = host.await(connectionEvent("CONNECTED"), 0);
        assertEquals(ADDRESS, connected.getStringExtra("ADDRESS"));
        // SENT carries the frame without the line's leading 01, while RECEIVED carries the reply
        // and the device address.
        assertNotNull(host.await(callback("SENT", "5A0300"), 0));
        Intent received = host.await(callback("RECEIVED", "5A030101"), 1000);
        assertEquals(ADDRESS, received.getStringExtra("ADDRESS"));
        assertTrue(isConnected());
    }

    @Test
    public void aReplyInTwoPacketsComesOutAsOneFrame() throws Exception {
        // In the merged 5A11056500B1B2C1, 65 is the low byte of 0xAA + 0xBB = 0x165. The length
        // byte 05 counts the five bytes after it, as 04 and 03 count those in the two packets.
        BluetoothSoundDevice.reply("5A1100", "5A1104AA01B1B2", "5A1103BB00C1");
        connect();
        send("015A1100");

        // byte 3 is the sum of the packets' byte 3, then each packet's data in order
        assertNotNull(host.await(callback("RECEIVED", "5A11056500B1B2C1"), 1000));
        // Each packet is still broadcast on its own as RECEIVED_RAW but never as RECEIVED, and the
        // merge ends the wait without a TIMEOUT.
        assertNotNull(host.await(callback("RECEIVED_RAW", "5A1104AA01B1B2"), 0));
        assertEquals(0, count(callback("RECEIVED", "5A1104AA01B1B2")));
        assertEquals(0, count(callback("TIMEOUT", null)));
    }

    @Test
    public void repliesWithARunningOffsetKeepTheFirstPacketsHeader() throws Exception {
        // For 5A25 the merged 5A2508AA00BB0200D1D2D3 keeps the first packet's bytes, takes 00 from
        // the last packet where the first had 01, and appends D3, so the length goes from 07 to
        // 08. 5A38 follows the same rule with one more header byte, going from 08 to 09.
        BluetoothSoundDevice.reply("5A2500", "5A2507AA01BB0200D1D2", "5A2506AA00BB0102D3");
        BluetoothSoundDevice.reply("5A380101", "5A3808AABB01CC0200D1D2", "5A3807AABB00CC0102D3");
        connect();
        send("015A2500");
        send("015A380101");

        assertNotNull(host.await(callback("RECEIVED", "5A2508AA00BB0200D1D2D3"), 1000));
        assertNotNull(host.await(callback("RECEIVED", "5A3809AABB00CC0200D1D2D3"), 1000));
    }

    @Test
    public void eachTryWaitsAboutASecondThenTimeoutClosesTheLinkAtOnce() throws Exception {
        // The device goes silent only after connect, so the connection itself still succeeds.
        connect();
        BluetoothSoundDevice.sSilent = true;
        long start = System.currentTimeMillis();
        send("025A0300");
        long elapsed = System.currentTimeMillis() - start;

        assertEquals(2, writes("5A0300"));
        assertTrue("took " + elapsed, elapsed >= 1800 && elapsed < 4000);
        assertNotNull(host.await(callback("TIMEOUT", "025A0300"), 0));
        // The link closes right after the timeout; 300 ms are enough to see it disconnected.
        host.pass(300);
        assertFalse(isConnected());
    }

    @Test
    public void aBusyAcknowledgementLengthensTheWait() throws Exception {
        // busy for 2 seconds, then the reply 1.5 s later: past the usual 1 s wait
        BluetoothSoundDevice.reply("5A1000", "5A020410010200", "wait1500", "5A100100");
        connect();
        send("015A1000");

        // Although the reply comes well past the usual second, it arrives as RECEIVED with no
        // TIMEOUT and no retry write.
        assertNotNull(host.await(callback("RECEIVED", "5A100100"), 0));
        assertEquals(0, count(callback("TIMEOUT", null)));
        assertEquals(1, writes("5A1000"));
    }

    @Test
    public void anAcknowledgeOnlyCommandWaitsForItsAcknowledgement() throws Exception {
        host.run(() -> client.registerClient("client"));
        connect();
        // Echoing the same frame back is not taken as the acknowledgement, so this send ends in
        // TIMEOUT.
        BluetoothSoundDevice.reply("5A080100", "5A080100");
        send("015A080100");
        assertNotNull(host.await(callback("TIMEOUT", "015A080100"), 0));

        // The device now answers 5A02020800 instead, which ends the second send with RECEIVED; the
        // TIMEOUT count stays at the first one.
        BluetoothSoundDevice.reply("5A080100", "5A02020800");
        send("015A080100");
        assertNotNull(host.await(callback("RECEIVED", "5A02020800"), 0));
        assertEquals(1, count(callback("TIMEOUT", null)));
    }

    @Test
    public void aCacheableQueryIsAnsweredFromTheCacheTheSecondTime() throws Exception {
        BluetoothSoundDevice.reply("5A0300", "5A030101");
        connect();
        send("015A0300");
        // Polls the cache provider in 20 ms steps for up to two seconds, because the stored answer
        // can appear after the send returns.
        long end = System.currentTimeMillis() + 2000;
        while (!cached("5A0300") && System.currentTimeMillis() < end) {
            host.pass(20);
        }
        assertTrue(cached("5A0300"));

        // The repeat is answered from the cache: RECEIVED is broadcast a second time, but the
        // device still holds only one write.
        send("015A0300");
        host.pass(100);
        assertEquals(2, count(callback("RECEIVED", "5A030101")));
        assertEquals(1, writes("5A0300"));
        assertEquals(0, count(callback("TIMEOUT", null)));
    }

    private boolean cached(String command) {
        // A row for this address and command in the command table means the answer is cached; only
        // whether the row exists is checked.
        Cursor cursor = host.app.getContentResolver().query(DeviceCacheContentProvider.CONTENT_URI_COMMAND,
                new String[]{"response"}, "bluetooth_address = ? AND command = ?", new String[]{ADDRESS, command}, null);
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    @Test
    public void disconnectClosesTheLinkAtOnce() throws Exception {
        connect();
        host.run(() -> client.disconnect(ADDRESS));
        host.pass(300);
        assertFalse(isConnected());
    }

    @Test
    public void theLastClientUnregisteringClosesTheLinkAfterItsDelay() throws Exception {
        connect();
        host.run(() -> client.registerClient("client"));
        host.run(() -> client.unRegisterClient("client"));
        // The last client's unregister starts a delayed close: the link is still up after 1 s and
        // down by 10.5 s in all.
        host.pass(1000);
        assertTrue(isConnected());
        host.pass(9500);
        assertFalse(isConnected());
    }

    @Test
    public void aConnectCancelsThePendingClose() throws Exception {
        connect();
        host.run(() -> client.registerClient("client"));
        host.run(() -> client.unRegisterClient("client"));
        // Connecting again after the unregister keeps the link open past the 10.5 s at which it
        // would otherwise have closed.
        connect();
        host.pass(10500);
        assertTrue(isConnected());
    }

    @Test
    public void theLastUnbindClosesTheLinkAfterItsDelay() throws Exception {
        connect();
        // onUnbind is called directly with the service action intent, as the framework does when
        // the last binding goes.
        host.service.onUnbind(new Intent(ConnectionService.CONNECTION_SERVICE_ACTION));
        host.pass(300);
        assertFalse(isConnected());
    }

    @Test
    public void bluetoothTurnedOffClearsTheSelectedDevice() throws Exception {
        connect();
        assertNotNull(ConnectionService.getSelectedDevice());
        // The adapter is disabled and the STATE_OFF broadcast is sent; host.idle lets the
        // service's receiver run before the checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.idle();

        assertNull(ConnectionService.getSelectedDevice());
        assertFalse(isConnected());
    }

    @Test
    public void aConnectWhileBluetoothIsOffEndsWithoutWaitingForTheTimeout() throws Exception {
        // With Bluetooth disabled before connect, the call has to return in under 5 s rather than
        // run to a connect timeout.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        long start = System.currentTimeMillis();
        host.run(() -> client.connect(ADDRESS));

        assertTrue(System.currentTimeMillis() - start < 5000);
        assertFalse(isConnected());
    }

    @Test
    public void aRefusedConnectIsRetriedTwiceThenAborted() throws Exception {
        BluetoothSoundDevice.sRefuseConnect = true;
        connect();

        // the client's connect, before the script may try its own
        List<Intent> first = host.broadcasts.subList(0, host.broadcasts.indexOf(host.await(connectionEvent("DISCONNECTED"), 0)));
        // Up to the first DISCONNECTED there are three CONNECTING events and two retrying infos,
        // that is one try plus two retries. The INFO strings end in a space, which the matches
        // need.
        assertEquals(3, first.stream().filter(connectionEvent("CONNECTING")).count());
        assertEquals(2, first.stream().filter(i -> "Failed to connect, retrying ".equals(i.getStringExtra("INFO"))).count());
        assertNotNull(host.await(i -> String.valueOf(i.getStringExtra("INFO")).endsWith("aborting "), 0));
        assertFalse(isConnected());
    }

    @Test
    public void aConnectHangingPastItsTimeoutEndsDisconnectedAndTheNextOneConnects() throws Exception {
        // Only the first connect hangs, so it runs on its own thread; it must end DISCONNECTED
        // within 20 s and return within 5 s more.
        BluetoothSoundDevice.sHangingConnects.set(1);
        FutureTask<Void> hanging = new FutureTask<>(() -> {
            client.connect(ADDRESS);
            return null;
        });
        new Thread(hanging).start();

        assertNotNull(host.await(connectionEvent("DISCONNECTED"), 20000));
        host.call(() -> hanging.get(5, TimeUnit.SECONDS));
        // The next connect succeeds once the hung one is over.
        connect();
        assertTrue(isConnected());
    }

    @Test
    public void aMalformedAddressReturnsWithoutConnecting() throws Exception {
        // Runs on its own thread so that a hang shows up as a 5 s failure of get rather than a
        // stuck test.
        FutureTask<Void> connect = new FutureTask<>(() -> {
            client.connect("00-11-22");
            return null;
        });
        new Thread(connect).start();

        connect.get(5, TimeUnit.SECONDS);
        assertEquals(0, count(connectionEvent("CONNECTING")));
        assertFalse(isConnected());
    }

    @Test
    public void connectingToTheConnectedAddressReturnsAtOnce() throws Exception {
        connect();
        // A second connect to the connected address returns in under 500 ms and broadcasts no new
        // CONNECTING.
        long start = System.currentTimeMillis();
        connect();

        assertTrue(System.currentTimeMillis() - start < 500);
        assertEquals(1, count(connectionEvent("CONNECTING")));
    }
}
