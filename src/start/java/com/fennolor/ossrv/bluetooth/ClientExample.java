package com.fennolor.ossrv.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import standin.BluetoothSoundDevice;
import svc.creative.aidlservice.ConnectionService;
import svc.creative.aidlservice.Host;

/**
 * The client library in use: binds the service with ServiceAccessor, then connects, writes and
 * reads through a VirtualBluetoothSocket.
 * Run: mvn -B test -Dtest=ClientExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ClientExample {
    static final String ADDRESS = "00:11:22:33:44:77";

    @Test
    public void run() throws Exception {
        BluetoothSoundDevice.reset();
        BluetoothSoundDevice.reply("5A0300", "5A030101");
        Host host = new Host();
        host.startService();
        VirtualBluetoothSocket socket = new VirtualBluetoothSocket(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), UUID.randomUUID(), host.app);
        // Printed before any binding, to compare with the state after roundTrip.
        System.out.println("before binding, isBinded: " + VirtualBluetoothSocket.isBinded());

        String reply = roundTrip(host, socket, "015A0300");
        System.out.println("read: " + reply);
        System.out.println("isConnected: " + host.call(socket::isConnected));
        host.run(socket::close);
        // Gives the main thread 300 ms to handle what the close set off before the state is read
        // again.
        host.pass(300);
        System.out.println("after close, isConnected: " + host.call(socket::isConnected));
        // Drops the callback registration made under the same name in roundTrip.
        socket.unRegisterClientForCallback("example");
    }

    /** Binds, connects, registers for callbacks, writes the command line and reads the reply. */
    public static String roundTrip(Host host, VirtualBluetoothSocket socket, String commandLine) throws Exception {
        // Binds before connecting; idle lets the main thread deliver the connection.
        ServiceAccessor.initConnection(host.app);
        host.idle();
        host.run(socket::connect);
        // the service's own script shares ServiceAccessor here, and unbinds it when it ends
        host.awaitInitializationScripts();
        // The binding is made again for the calls that follow.
        ServiceAccessor.initConnection(host.app);
        host.idle();

        // RECEIVED callback broadcasts go to VirtualBluetoothSocket.add, with the device address
        // and the event data.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("RECEIVED".equals(intent.getStringExtra("TYPE"))) {
                    VirtualBluetoothSocket.add(intent.getStringExtra("ADDRESS"), intent.getStringExtra("CALLBACK_EVENT"));
                }
            }
        }, new IntentFilter(ConnectionService.CALLBACK_BROADCAST_ACTION));
        socket.registerClientForCallback("example");
        // Writing and reading run on a client thread while the main looper turns, as Host.call
        // arranges.
        host.run(() -> socket.write(commandLine));
        return host.call(socket::read);
    }
}
