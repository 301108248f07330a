package svc.creative.aidlservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BluetoothSoundDevice;

/**
 * Starts the app as Android does for a client: binds ConnectionService by its action, connects to
 * the device, sends the command lines and prints every broadcast the client receives.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dproperty=value ...]
 * Properties:
 *   transport bluetooth, or usb: an accessory (SB1590) is attached when the client binds, and
 *             detached at the end (default bluetooth)
 *   address   Bluetooth address (default 00:11:22:33:44:55); for usb, the accessory's
 *             USB\Vendor\SB1590\0001
 *   commands  command lines, comma separated; the first byte is the number of tries
 *             (default 015A070100)
 *   replies   replies of the device stand-in: COMMAND=FRAME[+FRAME...][;...]; a command without
 *             one is echoed, but the device info query 5A070100 (default none)
 *   device    normal, refuse (the connect is refused) or silent (no replies) (default normal)
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        boolean usb = System.getProperty("transport", "bluetooth").equals("usb");
        String address = usb ? "USB\\Vendor\\SB1590\\0001" : System.getProperty("address", "00:11:22:33:44:55");
        String commands = System.getProperty("commands", "015A070100");
        String replies = System.getProperty("replies", "");
        String device = System.getProperty("device", "normal");

        BluetoothSoundDevice.reset();
        BluetoothSoundDevice.sRefuseConnect = device.equals("refuse");
        BluetoothSoundDevice.sSilent = device.equals("silent");
        for (String reply : replies.split(";")) {
            if (reply.contains("=")) {
                String[] parts = reply.split("=");
                BluetoothSoundDevice.reply(parts[0].trim(), parts[1].trim().split("\\+"));
            }
        }

        Host host = new Host() {
            @Override
            protected void onBroadcast(Intent intent) {
                System.out.println("BROADCAST " + describe(intent));
            }
        };
        UsbAccessory accessory = new UsbAccessory("Vendor", "SB1590", "USB sound device", "1.0", null, "0001");
        if (usb) {
            shadowOf((UsbManager) host.app.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(accessory);
        }
        host.startService();
        IConnectionInterface client = host.bind();
        System.out.println("bound: " + (client != null));

        if (usb) {
            host.await(Host.connectionEvent("CONNECTED"), 2000);
        } else {
            host.run(() -> client.connect(address));
        }
        for (String line : commands.split(",")) {
            host.run(() -> client.send(line.trim(), address));
        }
        host.pass(300);
        System.out.println("isConnected: " + host.call(client::isConnected));
        if (usb) {
            host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
                    .putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
            host.await(Host.connectionEvent("DISCONNECTED"), 2000);
            System.out.println("after detach, isConnected: " + host.call(client::isConnected));
        }
    }
}
