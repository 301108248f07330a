// Stand-in for the Bluetooth sound device at the far end of the app's RFCOMM socket (not
// rebuilt): a Robolectric shadow of BluetoothDevice hands each socket the app creates to this
// class, which answers every frame the app writes with the reply frames scripted for that
// command, else echoes the frame; the device info query 5A070100 has its reply scripted from the
// start. It can refuse the connect, leave connects hanging until the app closes the socket, or
// stay silent.
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BluetoothSoundDevice {
    /** Reply frames (hex) scripted per command frame (hex, upper case). */
    public static final Map<String, List<String>> sReplies = new ConcurrentHashMap<>();
    /** Every frame the app wrote, in hex. */
    public static final List<String> sReceived = Collections.synchronizedList(new ArrayList<>());
    public static volatile boolean sRefuseConnect = false;
    public static volatile boolean sSilent = false;
    /** How many of the next connects hang until the app closes the socket. */
    public static final AtomicInteger sHangingConnects = new AtomicInteger();

    /** The device's own info: an SBX 10 (id 0x30C5) with one firmware query. */
    public static final String DEVICE_INFO = "5A0706C53000010000";

    public static void reset() {
        sReplies.clear();
        reply("5A070100", DEVICE_INFO);
        sReceived.clear();
        sRefuseConnect = false;
        sSilent = false;
        sHangingConnects.set(0);
    }

    /**
     * Scripts the replies to a command: each reply is one packet the device sends, or "wait<ms>",
     * a pause before the next.
     */
    public static void reply(String command, String... frames) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, frames);
        sReplies.put(command.toUpperCase(), list);
    }

    static void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        if (sRefuseConnect) {
            shadow.setConnectException(new IOException("connection refused by the device"));
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            return;
        }
        if (sHangingConnects.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            shadow.blockConnect();
        }
        InputStream fromApp = shadow.getOutputStreamSink();
        OutputStream toApp = shadow.getInputStreamFeeder();
        Thread farEnd = new Thread(() -> {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            try {
                while (!socket.isConnected()) {
                    Thread.sleep(5);
                }
                while (socket.isConnected()) {
                    int available = fromApp.available();
                    if (available == 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    byte[] buffer = new byte[available];
                    pending.write(buffer, 0, fromApp.read(buffer));
                    byte[] data = pending.toByteArray();
                    int pos = answer(data, toApp);
                    pending.reset();
                    pending.write(data, pos, data.length - pos);
                }
            } catch (IOException | InterruptedException e) {
                // the app closed its end
            }
        }, "Bluetooth device stand-in");
        farEnd.setDaemon(true);
        farEnd.start();
    }

    /**
     * Answers each whole frame in data, by the script or with an echo; returns the bytes used.
     */
    static int answer(byte[] data, OutputStream toApp) throws IOException, InterruptedException {
        int pos = 0;
        while (data.length - pos >= 3 && data.length - pos >= 3 + (data[pos + 2] & 0xff)) {
            int length = 3 + (data[pos + 2] & 0xff);
            String frame = hex(data, pos, length);
            pos += length;
            sReceived.add(frame);
            if (sSilent) {
                continue;
            }
            List<String> replies = sReplies.get(frame);
            for (String reply : replies != null ? replies : Collections.singletonList(frame)) {
                if (reply.startsWith("wait")) {
                    Thread.sleep(Long.parseLong(reply.substring(4)));
                    continue;
                }
                toApp.write(bytes(reply));
                toApp.flush();
                Thread.sleep(20);
            }
        }
        return pos;
    }

    static String hex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /** Lets the app's RFCOMM socket reach the stand-in. Registered in robolectric.properties. */
    @Implements(BluetoothDevice.class)
    public static class ShadowSoundBluetoothDevice extends ShadowBluetoothDevice {
        @org.robolectric.annotation.RealObject
        private BluetoothDevice mRealDevice;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = reflector(DeviceReflector.class, mRealDevice).createInsecureRfcommSocketToServiceRecord(uuid);
            serve(socket);
            return socket;
        }

        @Implementation
        protected String getName() {
            return "Bluetooth sound device";
        }
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}
