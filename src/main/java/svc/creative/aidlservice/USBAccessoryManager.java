/*
 * Connects to an attached USB accessory. enable takes the first accessory and asks for permission
 * if needed; once the permission is held, it opens the accessory. A read thread then appends
 * incoming bytes to a buffer shared under mReadLock and posts READ for each chunk. Callers drain
 * the buffer with available and read and write straight to the accessory. READY and DISCONNECTED
 * reach them through the handler, with the what value given at construction.
 */
package svc.creative.aidlservice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Opens the attached USB accessory, reads from it on its own thread and posts READ, READY and
 * DISCONNECTED events to the handler it was given, with the given what.
 */
public class USBAccessoryManager {
    private static final String TAG = "USBAccessoryManager";
    /**
     * Action of the broadcast that brings the user's permission answer back to
     * mPermissionReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "svc.creative.aidlservice.USB_PERMISSION";

    public enum RETURN_CODES {
        SUCCESS, ACCESSORIES_LIST_IS_EMPTY, PERMISSION_PENDING, FILE_DESCRIPTOR_WOULD_NOT_OPEN
    }

    private Handler mHandler;
    private int mWhat;
    private Context mContext;
    private boolean mEnabled = false;
    private volatile boolean mConnected = false;
    /**
     * Keeps a second enable, while an answer is pending, from asking again and registering the
     * receiver twice.
     */
    private boolean mPermissionRequested = false;
    private UsbAccessory mAccessory;
    private ParcelFileDescriptor mParcelFileDescriptor;
    private FileOutputStream mOutputStream;
    private ReadThread mReadThread;
    private final Object mReadLock = new Object();
    /**
     * Bytes read but not yet taken by read, touched only under mReadLock.
     */
    private byte[] mReceived = new byte[0];

    public USBAccessoryManager(Handler handler, int what) {
        mHandler = handler;
        mWhat = what;
    }

    public RETURN_CODES enable(Context context) {
        mContext = context;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        if (accessories == null || accessories.length == 0) {
            return RETURN_CODES.ACCESSORIES_LIST_IS_EMPTY;
        }

        // Only the first accessory in the list is used.
        UsbAccessory accessory = accessories[0];
        if (!usbManager.hasPermission(accessory)) {
            // While an answer is pending, later calls return PERMISSION_PENDING without asking
            // again.
            if (!mPermissionRequested) {
                CtUtilityLogger.v(TAG, "enable() - requesting permission");
                mPermissionRequested = true;
                context.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                // Setting the package sends the permission broadcast only to this app.
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                usbManager.requestPermission(accessory, PendingIntent.getBroadcast(context, 0, intent, 0));
            }
            return RETURN_CODES.PERMISSION_PENDING;
        }
        return open(usbManager, accessory);
    }

    private RETURN_CODES open(UsbManager usbManager, UsbAccessory accessory) {
        ParcelFileDescriptor pfd = usbManager.openAccessory(accessory);
        if (pfd == null) {
            return RETURN_CODES.FILE_DESCRIPTOR_WOULD_NOT_OPEN;
        }
        mAccessory = accessory;
        mParcelFileDescriptor = pfd;
        mOutputStream = new FileOutputStream(pfd.getFileDescriptor());
        synchronized (mReadLock) {
            mReceived = new byte[0];
        }
        mEnabled = true;
        // Set before the read thread starts, so a read that ends at once still reports
        // DISCONNECTED.
        mConnected = true;
        mContext.registerReceiver(mDetachReceiver, new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        mReadThread = new ReadThread(new FileInputStream(pfd.getFileDescriptor()));
        mReadThread.start();
        // READY is posted after the read thread has started, so a READ may come before it.
        post(USBAccessoryManagerMessage.MessageType.READY);
        return RETURN_CODES.SUCCESS;
    }

    public void disable(Context context) {
        boolean wasOpen = mEnabled;
        mEnabled = false;
        mConnected = false;
        // With the reference cleared, the old read thread no longer equals mReadThread, so when
        // its reading ends it posts no DISCONNECTED.
        mReadThread = null;
        // A pending permission receiver is still registered, so it is dropped here.
        if (mPermissionRequested) {
            mPermissionRequested = false;
            context.unregisterReceiver(mPermissionReceiver);
        }
        // Only an opened accessory has a detach receiver and a descriptor to release.
        if (wasOpen) {
            context.unregisterReceiver(mDetachReceiver);
            try {
                mParcelFileDescriptor.close();
            } catch (IOException e) {
                CtUtilityLogger.e(TAG, "disable() - " + e.getMessage());
            }
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public int available() {
        synchronized (mReadLock) {
            return mReceived.length;
        }
    }

    public int read(byte[] data) {
        synchronized (mReadLock) {
            // Copies at most data.length bytes and keeps the rest: with 5 bytes buffered and a
            // 3-byte array, 3 are copied, 3 is returned and 2 remain.
            int count = Math.min(data.length, mReceived.length);
            System.arraycopy(mReceived, 0, data, 0, count);
            mReceived = Arrays.copyOfRange(mReceived, count, mReceived.length);
            return count;
        }
    }

    public void write(byte[] data) {
        try {
            mOutputStream.write(data);
        } catch (IOException e) {
            CtUtilityLogger.e(TAG, "write() - " + e.getMessage());
        }
    }

    public String getAccessoryManufacturer() {
        // These getters read the accessory stored by open.
        return mAccessory.getManufacturer();
    }

    public String getAccessoryModel() {
        return mAccessory.getModel();
    }

    public String getAccessorySerialNumber() {
        return mAccessory.getSerial();
    }

    public String getAccessoryName() {
        return mAccessory.getDescription();
    }

    private void post(USBAccessoryManagerMessage.MessageType type) {
        mHandler.obtainMessage(mWhat, new USBAccessoryManagerMessage(type)).sendToTarget();
    }

    private void closedByAccessory() {
        // The check makes DISCONNECTED post once, whichever comes first: the detach broadcast or
        // the end of reading.
        if (mConnected) {
            mConnected = false;
            post(USBAccessoryManagerMessage.MessageType.DISCONNECTED);
        }
    }

    private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            CtUtilityLogger.v(TAG, "permission granted: " + granted);
            // The receiver removes itself and clears the flag, so disable will not unregister it a
            // second time.
            mPermissionRequested = false;
            context.unregisterReceiver(this);
            if (granted && !mEnabled) {
                // Granted and not yet open: enable runs again and, with the permission held, opens
                // the accessory.
                enable(mContext);
            }
        }
    };

    private final BroadcastReceiver mDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CtUtilityLogger.v(TAG, "accessory detached");
            closedByAccessory();
        }
    };

    private class ReadThread extends Thread {
        private final FileInputStream mInputStream;

        ReadThread(FileInputStream inputStream) {
            mInputStream = inputStream;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                int count;
                // Reading stops at end of stream (-1) or on an I/O error.
                while ((count = mInputStream.read(buffer)) >= 0) {
                    synchronized (mReadLock) {
                        int old = mReceived.length;
                        // Grows the buffer by count and appends the chunk: 2 bytes held plus a
                        // 3-byte read give a 5-byte buffer with the new bytes at 2..4.
                        mReceived = Arrays.copyOf(mReceived, old + count);
                        System.arraycopy(buffer, 0, mReceived, old, count);
                    }
                    // Posted outside the lock, once per chunk. A reader may find several chunks
                    // behind one READ, or none behind a later one.
                    post(USBAccessoryManagerMessage.MessageType.READ);
                }
            } catch (IOException e) {
                CtUtilityLogger.d(TAG, "read ended: " + e.getMessage());
            }
            // A thread that disable dropped or a later open replaced reports nothing.
            if (mReadThread == this) {
                closedByAccessory();
            }
        }
    }
}
