package com.fennolor.ossrv.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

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

        // before binding the calls are refused without throwing
        assertFalse(VirtualBluetoothSocket.isBinded());
        socket.connect();
        socket.write("015A0300");
        assertFalse(socket.isConnected());

        assertEquals("5A030101", ClientExample.roundTrip(host, socket, "015A0300"));
        assertEquals(1, BluetoothSoundDevice.sReceived.stream().filter("5A0300"::equals).count());
        assertTrue(host.call(socket::isConnected));
        host.run(socket::close);
        host.pass(300);
        assertFalse(host.call(socket::isConnected));
    }
}
