// Stand-in for the USB sound accessory's far end (not rebuilt): a Robolectric shadow of
// UsbManager gives the app, from openAccessory, one end of a real AF_UNIX socket and keeps the
// other end here. Frames the app writes are answered as BluetoothSoundDevice answers them;
// detach() closes the far end. requestPermission grants at once, as a user tapping OK.
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.StandardProtocolFamily;

public class UsbAccessoryFarEnd {
    private static SocketChannel sFarEnd;
    private static SocketChannel sAppEnd;

    /** Closes the accessory's end: the app's reads end. */
    public static void detach() throws IOException {
        if (sFarEnd != null) {
            sFarEnd.close();
        }
    }

    static ParcelFileDescriptor open() throws IOException, ReflectiveOperationException {
        Path path = Files.createTempDirectory("accessory").resolve("socket");
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(path);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            sAppEnd = SocketChannel.open(address);
            sFarEnd = server.accept();
        }
        Files.delete(path);
        Field fd = sAppEnd.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        SocketChannel farEnd = sFarEnd;
        Thread thread = new Thread(() -> serve(farEnd), "USB accessory stand-in");
        thread.setDaemon(true);
        thread.start();
        return new ParcelFileDescriptor((FileDescriptor) fd.get(sAppEnd));
    }

    private static void serve(SocketChannel farEnd) {
        OutputStream toApp = Channels.newOutputStream(farEnd);
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        try {
            while (farEnd.read(buffer) >= 0) {
                pending.write(buffer.array(), 0, buffer.position());
                buffer.clear();
                byte[] data = pending.toByteArray();
                int pos = BluetoothSoundDevice.answer(data, toApp);
                pending.reset();
                pending.write(data, pos, data.length - pos);
            }
        } catch (IOException | InterruptedException e) {
            // detached
        }
    }

    /** Lets UsbManager open the stand-in. Registered in robolectric.properties. */
    @Implements(UsbManager.class)
    public static class ShadowAccessoryUsbManager extends ShadowUsbManager {
        /**
         * This stub ignores the accessory argument, checks no permission, and opens a new socket
         * pair on every call. A failure to open throws IllegalStateException, whereas UsbManager
         * returns null for an accessory that cannot be opened.
         */
        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            try {
                return open();
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void requestPermission(UsbAccessory accessory, PendingIntent pi) {
            grantPermission(accessory);
            Context context = RuntimeEnvironment.getApplication();
            try {
                pi.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
