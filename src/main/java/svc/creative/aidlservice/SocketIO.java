/*
 * Wraps a connected Bluetooth socket. run reads the socket on this thread until end of stream or
 * an error and hands each chunk to every listener. write sends bytes from the caller's thread and
 * reports them to the listeners as a hex string. Listeners sit in a copy-on-write list, so they
 * may be added or removed from any thread during a dispatch.
 */
package svc.creative.aidlservice;

import android.bluetooth.BluetoothSocket;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads from a connected bluetooth socket on its own thread and hands each read to the
 * listeners; writes go to the same socket.
 */
public class SocketIO extends Thread {
    private static final String TAG = "SocketIO";

    public enum CALLBACK_EVENT {
        SENT, RECEIVED_RAW, RECEIVED, NOT_PERMITTED, TIMEOUT
    }

    public interface Listener {
        void responseReceived(byte[] data, int numBytesRead);

        void commandSent(String commandToSend);
    }

    private final BluetoothSocket mSocket;
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mIsRunning = true;

    public SocketIO(BluetoothSocket socket) {
        mSocket = socket;
    }

    public void addListener(Listener listener) {
        // A listener already present is not added twice.
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void run() {
        try {
            InputStream in = mSocket.getInputStream();
            while (mIsRunning) {
                // Each read gets a fresh array, so a listener that keeps it does not see it
                // overwritten by the next read; only the first numBytesRead bytes are valid.
                byte[] buffer = new byte[1024];
                int numBytesRead = in.read(buffer);
                // -1 marks the end of the stream, so the loop ends.
                if (numBytesRead < 0) {
                    break;
                }
                for (Listener listener : mListeners) {
                    listener.responseReceived(buffer, numBytesRead);
                }
            }
        } catch (IOException e) {
            CtUtilityLogger.d(TAG, "run() - read ended: " + e.getMessage());
        }
    }

    public void write(byte[] data) throws IOException {
        OutputStream out = mSocket.getOutputStream();
        out.write(data);
        out.flush();
        String hex = bytesToHex(data);
        for (Listener listener : mListeners) {
            listener.commandSent(hex);
        }
    }

    public void cancel() {
        // The loop checks the flag only between reads, so it stops after the current read returns.
        mIsRunning = false;
        interrupt();
    }

    public static String bytesToHex(byte[] bytes) {
        char[] digits = "0123456789ABCDEF".toCharArray();
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff keeps a negative byte from sign-extending into a negative index:
            // for 0xA5, the high nibble 10 gives 'A' and the low nibble 5 gives '5'.
            hex[i * 2] = digits[(bytes[i] & 0xff) >> 4];
            hex[i * 2 + 1] = digits[bytes[i] & 0x0f];
        }
        return new String(hex);
    }

    public static byte[] hexStringToByteArray(String s) {
        // Two characters make one byte, and an odd length drops the last character; "A5" gives (10
        // << 4) + 5 = 165, stored as the byte -91.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(i * 2), 16) << 4)
                    + Character.digit(s.charAt(i * 2 + 1), 16));
        }
        return data;
    }
}
