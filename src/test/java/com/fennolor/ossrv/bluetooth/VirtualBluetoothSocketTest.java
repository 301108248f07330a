/*
 * Exercises VirtualBluetoothSocket against the service started through Host. The first test checks
 * that connect and write fail with IOException before binding, that a command line then makes the
 * full round trip through ClientExample, and that close ends the connection. The second test holds
 * the socket's shared waitObj so that a reply is added just before a reader starts waiting, and
 * expects the reply to be read.
 */
package com.fennolor.ossrv.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.BluetoothSoundDevice;
import svc.creative.aidlservice.Host;

@RunWith(RobolectricTestRunner.class)
public class VirtualBluetoothSocketTest {

    @Test
    public void aCommandLineMakesTheRoundTripThroughTheService() throws Exception {
        BluetoothSoundDevice.reset();
        BluetoothSoundDevice.reply("5A0300", "5A030101");
        Host host = new Host();
        host.startService();
        VirtualBluetoothSocket socket = new VirtualBluetoothSocket(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ClientExample.ADDRESS), UUID.randomUUID(), host.app);

        // before binding, connect and write fail and the device is not connected
        assertFalse(VirtualBluetoothSocket.isBinded());
        assertThrows(IOException.class, socket::connect);
        assertThrows(IOException.class, () -> socket.write("015A0300"));
        assertFalse(socket.isConnected());

        assertEquals("5A030101", ClientExample.roundTrip(host, socket, "015A0300"));
        assertEquals(1, BluetoothSoundDevice.sReceived.stream().filter("5A0300"::equals).count());
        assertTrue(host.call(socket::isConnected));
        host.run(socket::close);
        // 300 ms are passed on the host so the close can complete before isConnected is read
        // again.
        host.pass(300);
        assertFalse(host.call(socket::isConnected));
    }

    @Test
    public void aReplyAddedWhileTheReaderIsOnItsWayToWaitIsRead() throws Exception {
        VirtualBluetoothSocket socket = new VirtualBluetoothSocket(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"), UUID.randomUUID(),
                RuntimeEnvironment.getApplication());
        FutureTask<String> read = new FutureTask<>(socket::read);
        Thread reader = new Thread(read);
        // While the test holds waitObj, the reader stops as BLOCKED at a monitor before it can
        // wait; the reply is added under the lock, so the read has to find it on entry, or the 2 s
        // limit on get fails the test.
        synchronized (VirtualBluetoothSocket.waitObj) {
            reader.start();
            while (reader.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            VirtualBluetoothSocket.add("00:11:22:33:44:77", "5A030101");
        }
        assertEquals("5A030101", read.get(2, TimeUnit.SECONDS));
    }
}
