/*
 * Keeps one Bluetooth RFCOMM link to the selected sound device. connectDevice builds that device
 * on a looper thread, then runs a retrying connect thread that reports each state to the UI. send
 * strips a leading retry-count byte from a hex command, writes the command and blocks in 30 ms
 * steps until processIncomingCommand, called from the socket listener, signals a matching reply
 * through mWaitCounter and mResponseWaitObj. Incoming bytes are split into 0x5A-framed packets,
 * patched per product ID, reassembled when a reply spans several packets, then broadcast and
 * cached. Disconnects run on delayed threads held in a static field, and each new connect, send or
 * disconnect cancels or replaces the pending one.
 */
package svc.creative.aidlservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import svc.creative.deviceimage.DevicesQueryManager;
import svc.creative.deviceimage.FirmwareBugPatch;
import svc.creative.deviceimage.InitializationScript;

class BtSoundCoreDeviceServices {
    private static final String TAG = "BtSoundCoreDeviceServices";

    /**
     * Pending delayed disconnect. It is static, so every instance shares it, and
     * cancelExistingDisconnectTask interrupts it so that its run() skips disconnectRFComm.
     */
    private static BtDisconnectTask sBtDisconnectTask;

    /**
     * Current connection thread. BtConnectOperation stores a new one here for every attempt, send
     * writes through its SocketIO, and cancelExistingConnection clears it only when it reports
     * connected.
     */
    private static AtomicReference<BtConnectThread> sBtConnectToServerThread = new AtomicReference<>(null);

    /**
     * Latest connect operation. connectDevice reads its mIsConnecting flag and refuses to start a
     * second attempt while this one is still running.
     */
    private static BtConnectOperation sConnectOperation;

    /**
     * Owning service. It supplies the application context, the broadcaster, the permission checks
     * and the foreground stop used after a disconnect.
     */
    ConnectionService mService;

    /**
     * Replaced on each connect when the selected device is a BtSoundCoreDevice. It answers cached
     * queries, supplies the product ID for firmware patching and stores every complete reply.
     * send, handleIncomingCommands and processIncomingCommand call it directly, so such a connect
     * must have created it first.
     */
    private DevicesQueryManager mDevicesQueryManager = null;

    /**
     * Client list shared with the owner. doDisconnectRFComm schedules a disconnect only while it
     * is empty.
     */
    private CopyOnWriteArrayList<String> mClients;

    /**
     * Serializes doDisconnectRFComm, so concurrent callers cannot both cancel and reschedule the
     * disconnect task at the same time.
     */
    private Object mRFCommLock = new Object();

    /**
     * Set true only by BtConnectOperation after a successful attempt, and reset by
     * cancelExistingConnection. send stops retrying as soon as it turns false.
     */
    private boolean mIsConnected = false;

    private int mDefaultWaitInterval = 30; // default 30ms
    /**
     * Number of 30 ms wait steps for a busy device: 2000 / 30 = 66.7, rounded up to 67 steps,
     * about two seconds. It is also the lower bound for a device-supplied delay.
     */
    private int mDefaultDataPendingWaitCount = (int) Math.ceil((double) 2000 / mDefaultWaitInterval);
    /**
     * Upper bound for a device-supplied busy delay: 600000 / 30 = 20000 steps of 30 ms.
     */
    private int mMaxDataPendingWaitCount = (int) Math.ceil((double) 600000 / mDefaultWaitInterval); // 10 minutes

    /**
     * Remaining 30 ms waits for the current send attempt. send counts it down.
     * processIncomingCommand sets it to -1 on a matching reply, to the delay carried by a busy
     * acknowledge, or back to the default while fragments keep arriving. Reaching 0 means the
     * attempt timed out.
     */
    private int mWaitCounter = 0;
    /**
     * Command ID of the fragments held in mPacketBuf. A packet with any other ID clears the
     * buffer, and the value returns to 0 after a complete reply.
     */
    private int mLastResponseCmdID = 0;
    /**
     * Fragments of one multi-packet reply, in arrival order. The first fragment supplies the
     * header of the merged packet.
     */
    private ArrayList<byte[]> mPacketBuf = new ArrayList<>();
    private int mCalibrationNumPackets = 0;
    /**
     * Wait per attempt: 1000 / 30 = 33.3, rounded up to 34 steps, about one second.
     */
    private int mDefaultWaitCount = (int) Math.ceil((double) 1000 / mDefaultWaitInterval);
    /**
     * When true, only an acknowledge packet naming mLastSentCmdID completes the wait. When false,
     * a reply with that command ID completes it as well.
     */
    private boolean mLastSentResponseAckOnly = false;
    /**
     * ID, taken from byte 1, of the command being sent. Incoming replies are compared against it.
     */
    private int mLastSentCmdID = 0;
    /**
     * Monitor the sender waits on. processIncomingCommand notifies it after every packet that
     * passes its length checks.
     */
    private Object mResponseWaitObj = new Object();

    /**
     * Keeps the client list as given, so additions made by the owner are seen by
     * doDisconnectRFComm.
     */
    BtSoundCoreDeviceServices(ConnectionService service, CopyOnWriteArrayList<String> mClients) {
        this.mService = service;
        this.mClients = mClients;
    }

    /**
     * Listens for adapter state changes on the application context, so the selected device is
     * cleared when Bluetooth goes off.
     */
    void onBind() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        mService.getApplicationContext().registerReceiver(mBluetoothConnectionBroadcastReceiver, filter);
    }

    /**
     * Replaces any pending disconnect with one that fires after 10 ms. Unlike doDisconnectRFComm,
     * it does not check whether clients remain.
     */
    void onUnbind() {
        cancelExistingDisconnectTask();
        sBtDisconnectTask = new BtDisconnectTask(10);
        sBtDisconnectTask.start();
    }

    boolean isConnected() {
        return mIsConnected;
    }

    /**
     * On any state change that leaves the adapter not enabled, including intermediate states, it
     * waits one second on the receiving thread and then clears the selected device.
     */
    BroadcastReceiver mBluetoothConnectionBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            CtUtilityLogger.v(TAG, "onReceive() " + intent.getAction());

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean enabled = bluetoothAdapter.isEnabled();
            if (!enabled) {
                CtUtilityLogger.v(TAG, "Bluetooth turned off, changing selected device to null.");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setSelectedDevice(null);
            }
        }
    };

    /**
     * Blocks the calling thread until the connect attempt ends. It validates the address, drops
     * any pending disconnect and makes sure the selected device matches the address. Then, unless
     * an earlier operation is still connecting, it replaces the query manager and runs
     * doBluetoothConnection. A call for the device that is already connected returns at once.
     */
    void connectDevice(String deviceAddress) {
        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            CtUtilityLogger.e(TAG, "connect() - not a Bluetooth address: " + deviceAddress);
            return;
        }
        try {
            cancelExistingDisconnectTask();

            CtUtilityLogger.v(TAG, "Connect called");

            if (getSelectedDevice() != null && mIsConnected) {
                CtUtilityLogger.v(TAG, "There is a connected device");

                if (getSelectedDevice().getAddress().equalsIgnoreCase(deviceAddress)) {
                    // already connected, no issue
                    CtUtilityLogger.v(TAG, "Already connected, return");
                    return;
                }
            } else {
                CtUtilityLogger.v(TAG, "OK HERE");
            }

            // Setting selected device
            if (getSelectedDevice() == null || !getSelectedDevice().getAddress().equalsIgnoreCase(deviceAddress)) {
                // the selected device is created on a thread running its own looper
                BluetoothInitLooperThread looperThread = new BluetoothInitLooperThread(deviceAddress);
                // Clearing first makes the poll below wait for the device the new thread creates,
                // not the old one.
                setSelectedDevice(null);
                looperThread.start();

                // poll until the selected device has been created
                while (getSelectedDevice() == null) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
                // Quits the init thread's looper once the device exists, which ends its
                // Looper.loop().
                looperThread.cancel();
            }
        } catch (Exception e) {
            // A failure here is only logged. The connect still goes ahead with whatever device is
            // selected.
            CtUtilityLogger.e(TAG, "Connect Error in Block A: " + e.getMessage());
        }

        // trigger the actual bluetooth connection
        boolean continueToConnect = sConnectOperation == null || !sConnectOperation.mIsConnecting;
        if (!continueToConnect) {
            /**
             * Only if a previous connection attempt is finished, a new connection is started.
             * This prevents repeated connect calls from connecting in a loop.
             */
            CtUtilityLogger.v(TAG, "connect() - not continuing, returning");
            return;
        }

        // The old manager's listener is removed, so cached replies for the previous device no
        // longer reach handleIncomingCommands.
        if (mDevicesQueryManager != null) {
            mDevicesQueryManager.removeListener();
        }

        SoundCoreDevice d = getSelectedDevice();

        // For a device of another type the manager is not replaced, and BtConnectOperation stops
        // at its type check without connecting.
        if (d != null && d instanceof BtSoundCoreDevice) {
            mDevicesQueryManager = new DevicesQueryManager(mService.getApplicationContext(), d);
            mDevicesQueryManager.setListener(mDevicesQueryListener);
        }

        // Returns only after the operation thread finishes or is cancelled.
        doBluetoothConnection();

        // The selected device is null when it was cleared before the operation started.
        CtUtilityLogger.i(TAG, "Connect completed properly, device: " + (getSelectedDevice() != null ? getSelectedDevice().getName() : null));
    }

    /*
	Disconnects immediately
	 */
    void disconnectDevice() {
        CtUtilityLogger.i(TAG, "immediate disconnect called");

        cancelExistingDisconnectTask();

        // The 0 ms task still runs on its own thread, so the caller does not wait for the
        // disconnect. It skips the client check that doDisconnectRFComm applies.
        sBtDisconnectTask = new BtDisconnectTask(0); // immediate disconnect
        sBtDisconnectTask.start();

    }

    /**
     * Always cancels any pending disconnect first. It then schedules a new one only while
     * connected with no clients left, so while clients are present the link stays open.
     */
    void doDisconnectRFComm(boolean immediate) {
        synchronized (mRFCommLock) {
            cancelExistingDisconnectTask();
            CtUtilityLogger.v(TAG, "doDisconnectRFComm() - connected: " + mIsConnected + ", clients: " + mClients.size() + ", immediate: " + immediate);

            if (mIsConnected && mClients.isEmpty()) {
                // Wait 30 ms if immediate, otherwise 10 sec for everything to finish.
                sBtDisconnectTask = new BtDisconnectTask(immediate ? 30 : 10000);
                sBtDisconnectTask.start();
            }
        }
    }

    /**
     * Chooses how a reply to the command just sent is recognised, based on mLastSentCmdID and the
     * command bytes. For the IDs that read cmd[3], the command must have at least four bytes.
     */
    private void storeExpectedResponseCode(byte[] cmd) {
        switch (mLastSentCmdID) {
            case 0x06:
            case 0x1A:
            case 0x26:
            case 0x31:
            case 0x1D:
            case 0x23:
            case 0x24:
            case 0x2A:
            case 0x2B:
            case 0x34:
            case 0x36:
            case 0x38:
            case 0x39:
            case 0x3A:
                // Example: cmd 5A 06 01 00 makes the send wait for an acknowledge of 0x06. With 01
                // in place of the last 00, a 0x06 reply also ends the wait.
                mLastSentResponseAckOnly = unsigned(cmd[3]) == 0; // process only on success
                break;
            case 0x08:
            case 0x12:
            case 0x45:
            case 0x1C:
            case 0x47:
            case 0x48:
            case 0x49:
            case 0x4A:
            case 0x4B:
            case 0x4C:
            case 0x4D:
                mLastSentResponseAckOnly = true;
                break;
            case 0x35:
                // Ack-only only when the command has bytes beyond its three-byte header.
                mLastSentResponseAckOnly = cmd.length > 3;
                break;
            case 0x37:
                // Ack-only when bit 7 of cmd[3] is clear. For example, 0x85 lets a 0x37 reply end
                // the wait, while 0x05 does not.
                mLastSentResponseAckOnly = (unsigned(cmd[3]) & 0x80) == 0;
                break;
            default:
                // Any other ID accepts either a reply with the same ID or an acknowledge naming
                // it.
                mLastSentResponseAckOnly = false;
                break;
        }
    }
	
	/**
	 * Synchronized and blocking. It polls every 200 ms until the operation has finished, and
	 * cancels the operation if the adapter is turned off. cancel() only takes effect at the
	 * operation's next loop check. The wait releases the monitor, so the operation can cancel a
	 * timed-out attempt through cancelExistingConnection().
	 */
	private synchronized void doBluetoothConnection() {
        // Flags any earlier operation as cancelled and clears mIsConnected before the new attempt
        // starts.
        cancelExistingConnection();

        // Assigned before start, so connectDevice and cancelExistingConnection already see the new
        // operation while it runs.
        sConnectOperation = new BtConnectOperation();

        sConnectOperation.start();

        while (sConnectOperation.isConnecting()) {
            try {
                wait(200);


                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A missing adapter does not count as disabled, so the loop then just waits for
                // the operation to end.
                boolean disabled = bluetoothAdapter != null && !bluetoothAdapter.isEnabled();

                if (disabled) {
                    sConnectOperation.cancel();
                }
            } catch (InterruptedException interruptedException) {
            }
        }
    }

    /**
     * Only a BtConnectThread that reports connected is cancelled and cleared; mIsConnected is
     * reset in every case. A timed-out attempt is cancelled by the operation itself.
     */
    private synchronized void cancelExistingConnection() {

        if (sConnectOperation != null) {
            sConnectOperation.cancel();
        }

        if (sBtConnectToServerThread.get() != null && sBtConnectToServerThread.get().isConnected()) {
            sBtConnectToServerThread.get().cancel();
            sBtConnectToServerThread.set(null);
        }

        mIsConnected = false;
    }

    /**
     * Static because all instances share the task. Interrupting a sleeping task makes it skip its
     * disconnect. A task whose sleep has already finished still runs its disconnect.
     */
    private static void cancelExistingDisconnectTask() {
        if (sBtDisconnectTask != null) {
            try {
                CtUtilityLogger.w(TAG, "Cancelling the previously scheduled disconnect");
                sBtDisconnectTask.interrupt();
                sBtDisconnectTask = null;
            } catch (Exception e) {

            }
        }
    }

    /**
     * Runs connection attempts on its own thread. Each attempt starts a fresh BtConnectThread and
     * polls its state once a second. On CONNECTED it hooks mSocketIOListener to the socket and
     * sets mIsConnected. At most three attempts are made, and mIsConnecting stays true until run()
     * returns.
     */
    private class BtConnectOperation extends Thread {
        boolean mIsCancelled = false;
        /**
         * Starts true, so the operation counts as connecting from the moment it is created, before
         * run() begins.
         */
        boolean mIsConnecting = true;

        @Override
        public void run() {

            boolean retry = true;
            int count = 0;


            while (retry && !mIsCancelled) {
                count++;

                // The adapter-off receiver can clear the selected device between attempts. Without
                // a device there is nothing to connect, and the broadcast helpers, which read its
                // address, cannot run.
                if (getSelectedDevice() == null) {
                    break;
                }

                if (!(getSelectedDevice() instanceof BtSoundCoreDevice)) {
                    // not bluetooth type, we don't use this connection method for that
                    break;
                }

                broadcastConnectionEventToUI(BtConnectThread.CONNECTION_STATE.CONNECTING.name());

                // Each attempt gets a new thread, and it replaces the previous one in the shared
                // reference.
                sBtConnectToServerThread.set(new BtConnectThread((BtSoundCoreDevice) getSelectedDevice()));
                sBtConnectToServerThread.get().setCurrentConnectionState(BtConnectThread.CONNECTION_STATE.CONNECTING);
                sBtConnectToServerThread.get().start();

                int timeoutMs = 0;

                // Polls once a second while the thread is CONNECTING. A sleep is counted only when
                // it completes, so the attempt gives up after the eleventh full second (11000 >
                // 10000).
                while (sBtConnectToServerThread.get().getCurrentConnectionState() == BtConnectThread.CONNECTION_STATE.CONNECTING) {

                    broadcastToUI("INFO", "Attempting connection to " + getSelectedDevice().getName());

                    try {
                        Thread.sleep(1000);
                        timeoutMs += 1000;
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                    if (timeoutMs > 10000) {
                        sBtConnectToServerThread.get().cancel();
                        // Besides resetting mIsConnected, this cancels sConnectOperation, which is
                        // this operation, so after a timeout the outer loop ends instead of
                        // retrying.
                        cancelExistingConnection();
                        broadcastConnectionEventToUI(BtConnectThread.CONNECTION_STATE.DISCONNECTED.name());
                        break;
                    }
                }
                // The listener is attached before mIsConnected is set. By the time send can write,
                // replies already reach handleIncomingCommands.
                if (sBtConnectToServerThread.get().getCurrentConnectionState() == BtConnectThread.CONNECTION_STATE.CONNECTED) {
                    broadcastToUI("INFO", "You are now CONNECTED to " + getSelectedDevice().getName());
                    broadcastConnectionEventToUI(BtConnectThread.CONNECTION_STATE.CONNECTED.name());

                    // attach the listener which handle response from bluetooth
                    sBtConnectToServerThread.get().getSocketIO().addListener(mSocketIOListener);

                    mIsConnected = true;
                } else {
                    // count is 1 or 2 for the first two failures, and continue skips the retry =
                    // false below. The third failure gives up, so a device that refuses every time
                    // is tried three times.
                    if (count <= 2) {
                        broadcastToUI("INFO", "Failed to connect, retrying ");
                        continue;
                    } else {
                        broadcastToUI("INFO", "Failed to connect, please check if device is not already connected to different phone, aborting ");
                        broadcastConnectionEventToUI(BtConnectThread.CONNECTION_STATE.DISCONNECTED.name());
                        retry = false;
                    }
                }

                // Reached after a success or after the final failure, and ends the loop.
                retry = false;
            }

            // Lets doBluetoothConnection's wait loop end and allows connectDevice to start a new
            // operation.
            mIsConnecting = false;
        }

        public void cancel() {
            mIsCancelled = true;
        }

        public boolean isConnecting() {
            return mIsConnecting;
        }
    }

    /**
     * Sleeps for the given delay, then calls disconnectRFComm unless it is interrupted first.
     */
    private class BtDisconnectTask extends Thread {
        long mWaitTimeMs;

        BtDisconnectTask(long milliseconds) {
            mWaitTimeMs = milliseconds;
        }

        public void run() {
            boolean stopped = false;
            try {
                CtUtilityLogger.i(TAG, "GOING TO DISCONNECT IN " + (mWaitTimeMs / 1000.0) + " secs");
                Thread.sleep(mWaitTimeMs);
            } catch (InterruptedException e) {
                stopped = true;
                CtUtilityLogger.w(TAG, "run() - BtDisconnectTask Interrupted!");
            } finally {
                // An interrupt during the sleep, such as one from cancelExistingDisconnectTask,
                // skips the disconnect.
                if (!stopped) {
                    disconnectRFComm();
                }
            }
        }
    }

    /**
     * Callbacks for data sent to and received from the bluetooth socket
     */
    private final SocketIO.Listener mSocketIOListener = new SocketIO.Listener() {
        @Override
        public void responseReceived(final byte[] data, final int numBytesRead) {
            // The hex string has two characters per byte, so the substring keeps exactly the
            // numBytesRead bytes that were read.
            String eventData = SocketIO.bytesToHex(data).substring(0, numBytesRead * 2);

            broadcastCallbackEventToUI(SocketIO.CALLBACK_EVENT.RECEIVED_RAW, eventData);

            // process incoming data after broadcasting raw data
            handleIncomingCommands(data, numBytesRead);
        }

        @Override
        public void commandSent(final String commandToSend) {
            // Reports each written command to the UI as a SENT event.
            broadcastCallbackEventToUI(SocketIO.CALLBACK_EVENT.SENT, commandToSend);
        }
    };

    /**
     * Cached replies go through the same parsing as socket data. They can therefore end a waiting
     * send, and they are broadcast and cached again like live replies.
     */
    private DevicesQueryManager.Listener mDevicesQueryListener = new DevicesQueryManager.Listener() {
        @Override
        public void sendCachedResponse(byte[] response) {
            handleIncomingCommands(response, response.length);
        }

        @Override
        public void sendAsyncCachedResponse(String response) {
            // String replies skip parsing and are broadcast as RECEIVED directly, without touching
            // mWaitCounter.
            broadcastCallbackEventToUI(SocketIO.CALLBACK_EVENT.RECEIVED, response);
        }
    };

    /**
     * Does nothing unless a connection thread exists. It removes the listener first so no further
     * replies are parsed, then cancelExistingConnection resets the state, and finally the
     * foreground service is stopped.
     */
    private void disconnectRFComm() {
        CtUtilityLogger.v(TAG, "Inside Disconnecting from RFCOMM");

        if (sBtConnectToServerThread.get() != null) {
            if (sBtConnectToServerThread.get().getSocketIO() != null && mSocketIOListener != null) {
                sBtConnectToServerThread.get().getSocketIO().removeListener(mSocketIOListener);
            }

            cancelExistingConnection();

            CtUtilityLogger.w(TAG, "Disconnected from RFCOMM");

            // Explicitly stop the foreground service once disconnected
            if (mService != null) {
                CtUtilityLogger.w(TAG, "Stopping foreground service...");
                mService.stopForeGroundServiceExplicitly();
            } else {
                CtUtilityLogger.w(TAG, "WARNING! Fail to stop foreground service...");
            }
        }
    }

    /**
     * Sends one hex-encoded command and blocks until a matching reply, a timeout or an I/O error.
     * The first byte of the string is the number of attempts. Example: "035A1200" gives 3 attempts
     * of the command 5A 12 00, whose ID is 0x12. After sending it schedules a disconnect: an
     * immediate one after a final timeout, a delayed one otherwise.
     */
    void send(String byteArrString, Integer callingPid) {

        CtUtilityLogger.i(TAG, "send called");
        // Checks the service's connection state. The retry loop below also stops once mIsConnected
        // turns false.
        if (!mService.isConnected()) {
            CtUtilityLogger.i(TAG, "in remote socket write: " + byteArrString + " but the socket is disconnected");
            return;
        }
        try {
            CtUtilityLogger.i(TAG, "in remote socket write: " + byteArrString);

            byte[] commandWithRetry = SocketIO.hexStringToByteArray(byteArrString);

            // First byte is the number of retries, the rest is the command
            int retryCount = unsigned(commandWithRetry[0]);
            byte[] cmd = new byte[commandWithRetry.length - 1];
            System.arraycopy(commandWithRetry, 1, cmd, 0, commandWithRetry.length - 1);

            // Byte 1 of the command is its ID. It is matched against byte 1 of replies, or against
            // byte 3 of an acknowledge.
            mLastSentCmdID = unsigned(cmd[1]);

            // An untrusted caller may still send commands that pass isCommandPermitted. A refused
            // command is reported as NOT_PERMITTED, and nothing is written or scheduled.
            if (!mService.isCallerTrustedApp(callingPid) && !mService.isCommandPermitted(cmd)) {
                broadcastCallbackEventToUI(SocketIO.CALLBACK_EVENT.NOT_PERMITTED, byteArrString);
                return;
            }

            // Must run after mLastSentCmdID is set, because the choice depends on it.
            storeExpectedResponseCode(cmd);

            for (int numSend = 0; numSend < retryCount && mIsConnected; numSend++) {
                // Each attempt starts with about one second (34 x 30 ms) of waiting.
                mWaitCounter = mDefaultWaitCount;

                boolean allowSendCmd = true;
                if (numSend == 0) {
                    // Only the first attempt consults the cache. A false result skips the write
                    // but still waits, so the wait ends early only if a reply arrives some other
                    // way, such as through the cached-reply listener.
                    allowSendCmd = mDevicesQueryManager.queryCachedResponse(cmd);
                }

                if (allowSendCmd) {
                    sBtConnectToServerThread.get().getSocketIO().write(cmd);
                }

                // Every processed packet notifies the monitor, so a wait can return early and
                // still costs one step. A matching reply sets the counter to -1, which ends the
                // loop, and a busy acknowledge raises it to extend the wait.
                while (mWaitCounter > 0) {
                    mWaitCounter--;

                    synchronized (mResponseWaitObj) {
                        try {
                            mResponseWaitObj.wait(mDefaultWaitInterval);
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                    }

                }

                // The loop leaves the counter at 0 only on timeout, while -1 means a reply
                // matched. Example with retryCount 2: attempt 0 times out and retries, then
                // attempt 1 times out and takes this branch.
                if (mWaitCounter == 0 && numSend + 1 == retryCount) {
                    CtUtilityLogger.w(TAG, "Timeout !! Last Command: 0x" + Integer.toHexString(mLastSentCmdID) + " closing RFComm");
                    broadcastCallbackEventToUI(SocketIO.CALLBACK_EVENT.TIMEOUT, byteArrString);

					// set to immediate disconnect if there is a timeout
                    doDisconnectRFComm(true);
                    // Returning here skips the delayed doDisconnectRFComm below, since the 30 ms
                    // one is already scheduled.
                    return;
                } else if (mWaitCounter == 0) {
                    CtUtilityLogger.i(TAG, "Timeout !! Last Command: 0x" + Integer.toHexString(mLastSentCmdID) + " retrying");
                } else {
                    // A matching reply ends all remaining attempts.
                    break;
                }
            }
        } catch (IOException e) {
            // A write failure is reported, and the method falls through to the delayed disconnect.
            broadcastToUI("ERROR", "Exception in sending message to device " + e.getMessage());
            e.printStackTrace();
        }
        // finished sending
        doDisconnectRFComm(false);
    }

    /**
     * Splits a buffer into packets framed as 0x5A, ID, length, then that many payload bytes. Each
     * packet is patched for the device's product ID and passed to processIncomingCommand. Parsing
     * stops at the first byte that is not 0x5A, or at a packet that overruns size. Example: 5A 11
     * 02 AA BB 5A 02 02 11 00 with size 10 yields two five-byte packets.
     */
    void handleIncomingCommands(byte[] readBuf, int size) {
        if (readBuf == null || size < 3) {
            CtUtilityLogger.e(TAG, "[RFCOMM_IN] Error in incomming packet. Length:" + size);
            return;
        }

        CtUtilityLogger.d(TAG, "[RFCOMM_IN] readBuf: " + CtUtilityString.hexConvert(readBuf));

        byte[] readBufSingle;
        byte[] readBufPatched;

        int pos = 0;
        int len = 0;

        // split the buffer into single packets, each starting with 0x5A
        while (pos < size && unsigned(readBuf[pos]) == 0x5A) {
            if ((pos + 3) > size || (pos + 3) > readBuf.length) {
                CtUtilityLogger.e(TAG, "[RFCOMM_IN] Error in incoming packet.");
                break;
            }
            len = unsigned(readBuf[pos + 2]);
            if ((pos + 3 + len) > size) {
                CtUtilityLogger.e(TAG, "[RFCOMM_IN] Error in incoming packet.");
                break;
            } else {
                readBufSingle = new byte[3 + len];
                System.arraycopy(readBuf, pos, readBufSingle, 0, readBufSingle.length);

                // Read for each packet. With no product ID, the patch receives 0.
                String productId = mDevicesQueryManager.deviceIdQuery();
                int productIdNumber = 0;

                if (productId != null) {
                    productIdNumber = Integer.parseInt(productId);
                }

                readBufPatched = FirmwareBugPatch.applyFirmwareBugPatch(readBufSingle, readBufSingle.length, productIdNumber);

                processIncomingCommand(readBufPatched, readBufPatched.length);

                // Advances past the header and payload to where the next frame should start.
                pos += (3 + len);
            }
        }
    }

    /**
     * Validates one framed packet, handles busy acknowledges and reassembles multi-packet replies
     * per command ID into one packet whose length byte covers the merged payload. When a reply is
     * complete, it broadcasts and caches it, and ends the sender's wait if it matches
     * mLastSentCmdID.
     */
    private void processIncomingCommand(byte[] readBuf, int size) {
        if (readBuf == null || readBuf.length < 3 || readBuf.length != size) {
            CtUtilityLogger.e(TAG, "[RFCOMM_IN] Error in response packet");
            return;
        }

        int cmdID = unsigned(readBuf[1]);
        int dataLength = unsigned(readBuf[2]);
        int ackCmdID = 0;

        // Byte 2 must account for every byte after the three-byte header.
        if ((3 + dataLength) != size) {
            CtUtilityLogger.e(TAG, "[RFCOMM_IN] Response length does not match expected length");
            return;
        }

        // Guarantees that the header bytes read by the case for this ID exist. For example, 0x38
        // reads readBuf[8] and so needs 9 bytes.
        if (!hasRequiredLength(readBuf, cmdID)) {
            CtUtilityLogger.e(TAG, "[RFCOMM_IN] Response packet too short for cmd: " + CtUtilityString.hexConvert((byte) cmdID));
            return;
        }

        boolean isPending = false;
        int delayTime = mDefaultDataPendingWaitCount;

        // An acknowledge carries the acknowledged ID in byte 3. With a data length of 2 or 4, a
        // byte 4 equal to 1 marks the device as busy.
        if (cmdID == 0x02) { // acknowledge
            ackCmdID = unsigned(readBuf[3]);

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Acknowledge cmd :" + CtUtilityString.hexConvert((byte) ackCmdID));

            // Check if Device is Busy
            if (dataLength == 2 || dataLength == 4) {
                isPending = unsigned(readBuf[4]) == 1;
                if (dataLength == 4) {
                    // Bytes 5 and 6 hold a little-endian delay in seconds, converted here to 30 ms
                    // steps. For example, 05 00 gives 5000 / 30 = 166.7, rounded up to 167, then
                    // clamped to the range 67..20000.
                    delayTime = (int) Math.ceil((double) (((unsigned(readBuf[5]) | (unsigned(readBuf[6]) << 8)) * 1000)) / mDefaultWaitInterval);

                    if (delayTime > mMaxDataPendingWaitCount) {
                        delayTime = mMaxDataPendingWaitCount;
                    } else if (delayTime < mDefaultDataPendingWaitCount) {
                        delayTime = mDefaultDataPendingWaitCount;
                    }
                }
            }
        }

        byte[] newBuff = null;
        boolean multipleResponse = false;

        // A busy acknowledge leaves the fragment buffer untouched, so collection can resume
        // afterwards.
        if (!isPending) {

            // Only reset this if status is NOT "pending"
            if (cmdID != mLastResponseCmdID) {
                // need to clear the buffer any time there's a change in response cmd
                mPacketBuf.clear();
                mLastResponseCmdID = cmdID;
            }

            switch (cmdID) {
                // Fragments with a two-byte sub-header: byte 3 is summed across fragments, and a
                // non-zero byte 4 means more follow; data starts at byte 5. Example: fragments
                // with lengths 6 and 4 merge to length 2 + 4 + 2 = 8, an 11-byte packet.
                case 0x11:
                case 0x13:
                case 0x22: {
                    multipleResponse = unsigned(readBuf[4]) != 0;
                    mPacketBuf.add(readBuf);
                    if (!multipleResponse && !mPacketBuf.isEmpty()) {
                        int payloadSize = 2;
                        int lrcSum = 0;
                        for (byte[] a : mPacketBuf) {
                            payloadSize += (unsigned(a[2]) - 2);
                            lrcSum += unsigned(a[3]);
                        }

                        newBuff = new byte[payloadSize + 3];
                        newBuff[0] = mPacketBuf.get(0)[0];
                        newBuff[1] = mPacketBuf.get(0)[1];
                        newBuff[2] = (byte) payloadSize;
                        newBuff[3] = (byte) lrcSum;
                        newBuff[4] = 0;

                        int idx = 5;
                        for (byte[] a : mPacketBuf) {
                            System.arraycopy(a, 5, newBuff, idx, a.length - 3 - 2);
                            idx += (a.length - 3 - 2);
                        }
                    }
                    break;
                }

                // Three-byte sub-header: byte 3 is a block ID that must match the first
                // fragment's, byte 4 is summed, and a non-zero byte 5 means more follow. A
                // fragment with another block ID is dropped and completes nothing.
                case 0x14: {
                    boolean isNewMsgBlk = false;
                    if (mPacketBuf.isEmpty() || unsigned(readBuf[3]) == unsigned(mPacketBuf.get(0)[3])) {
                        multipleResponse = unsigned(readBuf[5]) != 0;
                        mPacketBuf.add(readBuf);
                        isNewMsgBlk = true;
                    }
                    if (isNewMsgBlk && !multipleResponse && !mPacketBuf.isEmpty()) {
                        int payloadSize = 3;
                        int lrcSum = 0;
                        for (byte[] a : mPacketBuf) {
                            payloadSize += (unsigned(a[2]) - 3);
                            lrcSum += unsigned(a[4]);
                        }

                        newBuff = new byte[payloadSize + 3];
                        newBuff[0] = mPacketBuf.get(0)[0];
                        newBuff[1] = mPacketBuf.get(0)[1];
                        newBuff[2] = (byte) payloadSize;
                        newBuff[3] = mPacketBuf.get(0)[3];
                        newBuff[4] = (byte) lrcSum;
                        newBuff[5] = 0;

                        int idx = 6;
                        for (byte[] a : mPacketBuf) {
                            System.arraycopy(a, 6, newBuff, idx, a.length - 3 - 3);
                            idx += (a.length - 3 - 3);
                        }
                    }
                    break;
                }

                // Byte 3 holds a block ID in its low four bits, which must match the first
                // fragment's, and a more-follows flag in bit 7. Byte 4 is summed, and the merged
                // byte 3 keeps only the block ID.
                case 0x15: {
                    boolean isNewMsgBlk = false;
                    if (mPacketBuf.isEmpty() || (unsigned(readBuf[3]) & 15) == (unsigned(mPacketBuf.get(0)[3]) & 15)) {
                        multipleResponse = (unsigned(readBuf[3]) & 0x80) != 0;
                        mPacketBuf.add(readBuf);
                        isNewMsgBlk = true;
                    }
                    if (isNewMsgBlk && !multipleResponse && !mPacketBuf.isEmpty()) {
                        int payloadSize = 2;
                        int lrcSum = 0;
                        for (byte[] a : mPacketBuf) {
                            payloadSize += (unsigned(a[2]) - 2);
                            lrcSum += unsigned(a[4]);
                        }

                        newBuff = new byte[payloadSize + 3];
                        newBuff[0] = mPacketBuf.get(0)[0];
                        newBuff[1] = mPacketBuf.get(0)[1];
                        newBuff[2] = (byte) payloadSize;
                        newBuff[3] = (byte) (mPacketBuf.get(0)[3] & 15);
                        newBuff[4] = (byte) lrcSum;

                        int idx = 5;
                        for (byte[] a : mPacketBuf) {
                            System.arraycopy(a, 5, newBuff, idx, a.length - 3 - 2);
                            idx += (a.length - 3 - 2);
                        }
                    }
                    break;
                }

                // Byte 5 of a new fragment must equal byte 6 of the first fragment when only that
                // one is stored, and otherwise byte 4 + byte 5 of the last fragment. The first
                // fragment is always accepted, and bit 7 of byte 3 means more follow.
                case 0x19: {
                    boolean checkSum = true;
                    if (!mPacketBuf.isEmpty()) {
                        int expected;
                        if (mPacketBuf.size() == 1) {
                            expected = unsigned(mPacketBuf.get(0)[6]);
                        } else {
                            expected = unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[4]) + unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[5]);
                        }
                        checkSum = unsigned(readBuf[5]) == expected;
                    }
                    if (checkSum) {
                        multipleResponse = (readBuf[3] & 0x80) != 0;
                        mPacketBuf.add(readBuf);
                    }
                    if (checkSum && !multipleResponse && !mPacketBuf.isEmpty()) {
                        // the first packet carries a 4 byte header, the following ones a 3 byte header
                        int payloadSize = unsigned(mPacketBuf.get(0)[2]);
                        int lrcSum = unsigned(mPacketBuf.get(0)[6]);
                        for (int i = 1; i < mPacketBuf.size(); i++) {
                            payloadSize += (unsigned(mPacketBuf.get(i)[2]) - 3);
                            lrcSum += unsigned(mPacketBuf.get(i)[4]);
                        }

                        newBuff = new byte[payloadSize + 3];
                        newBuff[0] = mPacketBuf.get(0)[0];
                        newBuff[1] = mPacketBuf.get(0)[1];
                        newBuff[2] = (byte) payloadSize;
                        newBuff[3] = 0;
                        newBuff[4] = mPacketBuf.get(0)[4];
                        newBuff[5] = mPacketBuf.get(0)[5];
                        newBuff[6] = (byte) lrcSum;

                        System.arraycopy(mPacketBuf.get(0), 7, newBuff, 7, mPacketBuf.get(0).length - 3 - 4);
                        int idx = 7 + (mPacketBuf.get(0).length - 3 - 4);
                        for (int i = 1; i < mPacketBuf.size(); i++) {
                            System.arraycopy(mPacketBuf.get(i), 6, newBuff, idx, mPacketBuf.get(i).length - 3 - 3);
                            idx += (mPacketBuf.get(i).length - 3 - 3);
                        }
                    }
                    break;
                }

                // Byte 6 acts as a running offset: the first fragment must have 0 there, and each
                // later one the previous fragment's byte 4 + byte 6. Example: a first fragment
                // with byte 4 = 10 and byte 6 = 0 must be followed by one with byte 6 = 10. A
                // non-zero byte 5 means more follow, and byte 4 is summed.
                case 0x21: {
                    boolean checkSum = unsigned(readBuf[6]) ==
                            (!mPacketBuf.isEmpty() ? (unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[4]) + unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[6])) : 0);
                    if (checkSum) {
                        multipleResponse = unsigned(readBuf[5]) != 0;
                        mPacketBuf.add(readBuf);
                    }
                    if (checkSum && !multipleResponse && !mPacketBuf.isEmpty()) {
                        int payloadSize = 4;
                        int lrcSum = 0;
                        for (byte[] a : mPacketBuf) {
                            payloadSize += (unsigned(a[2]) - 4);
                            lrcSum += unsigned(a[4]);
                        }

                        newBuff = new byte[payloadSize + 3];
                        newBuff[0] = mPacketBuf.get(0)[0];
                        newBuff[1] = mPacketBuf.get(0)[1];
                        newBuff[2] = (byte) payloadSize;
                        newBuff[3] = mPacketBuf.get(0)[3];
                        newBuff[4] = (byte) lrcSum;
                        newBuff[5] = 0;
                        newBuff[6] = mPacketBuf.get(0)[6];

                        int idx = 7;
                        for (byte[] a : mPacketBuf) {
                            System.arraycopy(a, 7, newBuff, idx, a.length - 3 - 4);
                            idx += (a.length - 3 - 4);
                        }
                    }
                    break;
                }

                // The same offset check, using bytes 6 and 7 and a five-byte sub-header. A
                // non-zero byte 4 means more follow, and merged bytes 3, 5, 6 and 7 come from the
                // first fragment.
                case 0x25: {
                    boolean checkSum = unsigned(readBuf[7]) ==
                            (!mPacketBuf.isEmpty() ? (unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[6]) + unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[7])) : 0);
                    if (checkSum) {
                        multipleResponse = unsigned(readBuf[4]) != 0;
                        mPacketBuf.add(readBuf);
                    }
                    if (checkSum && !multipleResponse && !mPacketBuf.isEmpty()) {
                        int payloadSize = 5;
                        for (byte[] a : mPacketBuf) {
                            payloadSize += (unsigned(a[2]) - 5);
                        }
                        newBuff = new byte[payloadSize + 3];
                        newBuff[0] = mPacketBuf.get(0)[0];
                        newBuff[1] = mPacketBuf.get(0)[1];
                        newBuff[2] = (byte) payloadSize;
                        newBuff[3] = mPacketBuf.get(0)[3];
                        newBuff[4] = 0;
                        newBuff[5] = mPacketBuf.get(0)[5];
                        newBuff[6] = mPacketBuf.get(0)[6];
                        newBuff[7] = mPacketBuf.get(0)[7];
                        int idx = 8;
                        for (byte[] a : mPacketBuf) {
                            System.arraycopy(a, 8, newBuff, idx, a.length - 3 - 5);
                            idx += (a.length - 3 - 5);
                        }
                    }
                    break;
                }

                // Fragments must share byte 5 with the last stored one, and the first fragment's
                // byte 6 is the expected total data length. A fragment that would push the data
                // past that total is dropped. The reply completes only when the total is reached
                // exactly and byte 4 says no more follow. Example: a total of 20 with data lengths
                // 12 and 8 completes on the second fragment.
                case 0x51: {
                    boolean checkSum = (unsigned(readBuf[5]) == ((!mPacketBuf.isEmpty()) ? unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[5]) : unsigned(readBuf[5])));
                    boolean checkTotalLength = false;
                    if (checkSum) {
                        int prevPktLen = (unsigned(readBuf[2]) - 4);
                        for (byte[] a : mPacketBuf) {
                            prevPktLen += (unsigned(a[2]) - 4);
                        }

                        int totLenEvalue = unsigned(!mPacketBuf.isEmpty() ? mPacketBuf.get(0)[6] : readBuf[6]);

                        if (prevPktLen <= totLenEvalue) {
                            checkTotalLength = prevPktLen == totLenEvalue;
                            multipleResponse = unsigned(readBuf[4]) != 0;
                            mPacketBuf.add(readBuf);
                        }
                    }
                    if (checkSum && checkTotalLength && !multipleResponse && !mPacketBuf.isEmpty()) {
                        int payloadSize = 4;
                        for (byte[] a : mPacketBuf) {
                            payloadSize += (unsigned(a[2]) - 4);
                        }

                        newBuff = new byte[payloadSize + 3];
                        newBuff[0] = mPacketBuf.get(0)[0];
                        newBuff[1] = mPacketBuf.get(0)[1];
                        newBuff[2] = (byte) payloadSize;
                        newBuff[3] = mPacketBuf.get(0)[3];
                        newBuff[4] = 0;
                        newBuff[5] = mPacketBuf.get(0)[5];
                        newBuff[6] = mPacketBuf.get(0)[6];

                        int idx = 7;
                        for (byte[] a : mPacketBuf) {
                            System.arraycopy(a, 7, newBuff, idx, a.length - 3 - 4);
                            idx += (a.length - 3 - 4);
                        }
                    }
                    break;
                }

                // Only a reply with byte 3 equal to 2 is fragmented. For it, a set bit 7 in byte 4
                // marks the last fragment, and the merged byte 4 comes from that last fragment.
                // Any other reply passes through as a copy.
                case 0x2A:
                case 0x2B: {
                    if (unsigned(readBuf[3]) == 2) {
                        multipleResponse = (readBuf[4] & 0x80) != 0x80;
                        mPacketBuf.add(readBuf);
                        if (!multipleResponse && !mPacketBuf.isEmpty()) {
                            int payloadSize = 2;
                            for (byte[] a : mPacketBuf) {
                                payloadSize += (unsigned(a[2]) - 2);
                            }

                            newBuff = new byte[payloadSize + 3];
                            newBuff[0] = mPacketBuf.get(0)[0];
                            newBuff[1] = mPacketBuf.get(0)[1];
                            newBuff[2] = (byte) payloadSize;
                            newBuff[3] = mPacketBuf.get(0)[3];
                            newBuff[4] = mPacketBuf.get(mPacketBuf.size() - 1)[4];

                            int idx = 5;
                            for (byte[] a : mPacketBuf) {
                                System.arraycopy(a, 5, newBuff, idx, a.length - 3 - 2);
                                idx += (a.length - 3 - 2);
                            }
                        }
                    } else {
                        newBuff = readBuf.clone();
                    }
                    break;
                }

                case 0x35: {
                    int packetIndex = unsigned(readBuf[3]) | (unsigned(readBuf[4]) << 8);
                    int expectedIndex = (!mPacketBuf.isEmpty()) ? (unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[3]) | (unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[4]) << 8)) + 1 : 0;
                    if (mCalibrationNumPackets > 0) {
                        boolean indexMatches = packetIndex == expectedIndex;
                        if (indexMatches) {
                            multipleResponse = packetIndex < (mCalibrationNumPackets - 1);
                            mPacketBuf.add(readBuf);
                        }
                        if (indexMatches && !multipleResponse && !mPacketBuf.isEmpty()) {
                            int payloadSize = 3;
                            int lrcCheck = 0;
                            for (byte[] a : mPacketBuf) {
                                payloadSize += (unsigned(a[5]));
                                lrcCheck += unsigned(a[5]);
                            }
                            newBuff = new byte[payloadSize + 3];
                            newBuff[0] = mPacketBuf.get(0)[0];
                            newBuff[1] = mPacketBuf.get(0)[1];
                            newBuff[2] = (byte) payloadSize;
                            newBuff[3] = 0;
                            newBuff[4] = 0;
                            newBuff[5] = (byte) lrcCheck;
                            int idx = 6;
                            for (byte[] a : mPacketBuf) {
                                if (newBuff.length >= (idx + a.length - 3 - 3)) {
                                    System.arraycopy(a, 6, newBuff, idx, a.length - 3 - 3);
                                    idx += (a.length - 3 - 3);
                                }
                            }
                            mCalibrationNumPackets = 0;
                        }
                    }
                    break;
                }

                // With byte 3 equal to 2 the reply is fragmented: byte 7 must equal the last
                // fragment's byte 6 + byte 7 (0 for the first), bit 7 of byte 5 means more follow,
                // and byte 6 is summed. Other replies pass through as a copy.
                case 0x36: {
                    if (unsigned(readBuf[3]) == 2) {
                        boolean checkNumPackets = unsigned(readBuf[7]) == (!mPacketBuf.isEmpty() ? unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[6]) + unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[7]) : 0);
                        if (checkNumPackets) {
                            multipleResponse = (readBuf[5] & 0x80) != 0;
                            mPacketBuf.add(readBuf);
                        }
                        if (checkNumPackets && !multipleResponse && !mPacketBuf.isEmpty()) {
                            int payloadSize = 5;
                            int lrcSum = 0;
                            for (byte[] a : mPacketBuf) {
                                payloadSize += (unsigned(a[2]) - 5);
                                lrcSum += unsigned(a[6]);
                            }

                            newBuff = new byte[payloadSize + 3];
                            newBuff[0] = mPacketBuf.get(0)[0];
                            newBuff[1] = mPacketBuf.get(0)[1];
                            newBuff[2] = (byte) payloadSize;
                            newBuff[3] = mPacketBuf.get(0)[3];
                            newBuff[4] = mPacketBuf.get(0)[4];
                            newBuff[5] = 0;
                            newBuff[6] = (byte) lrcSum;
                            newBuff[7] = mPacketBuf.get(0)[7];

                            int idx = 8;
                            for (byte[] a : mPacketBuf) {
                                System.arraycopy(a, 8, newBuff, idx, a.length - 3 - 5);
                                idx += (a.length - 3 - 5);
                            }
                        }
                    } else {
                        newBuff = readBuf.clone();
                    }
                    break;
                }

                // No continuity check here. Bit 7 of byte 5 means more follow, and only its low
                // seven bits are summed into the merged byte 5.
                case 0x37: {
                    multipleResponse = (readBuf[5] & 0x80) != 0;
                    mPacketBuf.add(readBuf);
                    if (!multipleResponse && !mPacketBuf.isEmpty()) {
                        int payloadSize = 3;
                        int lrcSum = 0;
                        for (byte[] a : mPacketBuf) {
                            payloadSize += (unsigned(a[2]) - 3);
                            lrcSum += unsigned((byte) (a[5] & 0x7f));
                        }

                        newBuff = new byte[payloadSize + 3];
                        newBuff[0] = mPacketBuf.get(0)[0];
                        newBuff[1] = mPacketBuf.get(0)[1];
                        newBuff[2] = (byte) payloadSize;
                        newBuff[3] = mPacketBuf.get(0)[3];
                        newBuff[4] = mPacketBuf.get(0)[4];
                        newBuff[5] = (byte) lrcSum;

                        int idx = 6;
                        for (byte[] a : mPacketBuf) {
                            System.arraycopy(a, 6, newBuff, idx, a.length - 3 - 3);
                            idx += (a.length - 3 - 3);
                        }
                    }
                    break;
                }

                // Offset check on byte 8 against the last fragment's byte 7 + byte 8, with a
                // six-byte sub-header. A non-zero byte 5 means more follow.
                case 0x38: {
                    boolean checkSum = unsigned(readBuf[8]) ==
                            (!mPacketBuf.isEmpty() ? (unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[7]) + unsigned(mPacketBuf.get(mPacketBuf.size() - 1)[8])) : 0);
                    if (checkSum) {
                        multipleResponse = unsigned(readBuf[5]) != 0;
                        mPacketBuf.add(readBuf);
                    }
                    if (checkSum && !multipleResponse && !mPacketBuf.isEmpty()) {
                        int payloadSize = 6;
                        for (byte[] a : mPacketBuf) {
                            payloadSize += (unsigned(a[2]) - 6);
                        }
                        newBuff = new byte[payloadSize + 3];
                        newBuff[0] = mPacketBuf.get(0)[0];
                        newBuff[1] = mPacketBuf.get(0)[1];
                        newBuff[2] = (byte) payloadSize;
                        newBuff[3] = mPacketBuf.get(0)[3];
                        newBuff[4] = mPacketBuf.get(0)[4];
                        newBuff[5] = 0;
                        newBuff[6] = mPacketBuf.get(0)[6];
                        newBuff[7] = mPacketBuf.get(0)[7];
                        newBuff[8] = mPacketBuf.get(0)[8];
                        int idx = 9;
                        for (byte[] a : mPacketBuf) {
                            System.arraycopy(a, 9, newBuff, idx, a.length - 3 - 6);
                            idx += (a.length - 3 - 6);
                        }
                    }
                    break;
                }


                // Single-packet replies, including acknowledges, complete at once as a copy.
                default: {
                    newBuff = (readBuf.clone());
                    break;
                }
            }
        } else {
            multipleResponse = false; // 'pending' is NOT a multiple response - we need to make a retry
        }

        // A busy acknowledge replaces the remaining wait with its delay. A fragment that expects
        // more resets the wait to about one second, so slow multi-packet replies keep the sender
        // waiting.
        if (isPending) {
            mWaitCounter = delayTime;
        } else if (multipleResponse) {
            mWaitCounter = mDefaultWaitCount;
        } else if (newBuff != null) {
            // enough data obtained
            mPacketBuf.clear();
            // Resetting to 0 lets the next fragment of any ID start a fresh buffer.
            mLastResponseCmdID = 0;

            String hexString = SocketIO.bytesToHex(newBuff).substring(0, newBuff.length * 2);

            broadcastCallbackEventToUI(SocketIO.CALLBACK_EVENT.RECEIVED, hexString);
            // Every complete reply is cached, whether or not it matches the command being sent.
            mDevicesQueryManager.cacheResponse(hexString);

            // Example: after sending ID 0x08, which is ack-only, a 0x08 reply is broadcast, but
            // only an acknowledge with byte 3 equal to 0x08 ends the wait.
            if (mLastSentResponseAckOnly) {
                if (ackCmdID == mLastSentCmdID) {
                    mWaitCounter = -1;
                    CtUtilityLogger.i(TAG, "processIncomingCommand() - m_WaitCounter: " + mWaitCounter);
                }
            } else if (cmdID == mLastSentCmdID || ackCmdID == mLastSentCmdID) {
                mWaitCounter = -1;
                CtUtilityLogger.i(TAG, "processIncomingCommand() - m_WaitCounter: " + mWaitCounter);
            }
        }

        // wake up the sender waiting for a response
        synchronized (mResponseWaitObj) {
            mResponseWaitObj.notifyAll();
        }
    }
	
	/**
	 * The tag is passed through unchanged. This class uses "INFO" and "ERROR".
	 */
	private void broadcastToUI(Object tag, String message) {
        mService.getBroadcaster().broadcastToUI(tag, message);
    }

    /**
     * Reads the selected device's address, so a device must be selected when this is called.
     */
    private void broadcastConnectionEventToUI(String event) {
        mService.getBroadcaster().broadcastConnectionEventToUI(event, getSelectedDevice().getAddress());
    }

    /**
     * Has the same requirement: every callback event is tagged with the selected device's address.
     */
    private void broadcastCallbackEventToUI(SocketIO.CALLBACK_EVENT event, String data) {
        mService.getBroadcaster().broadcastCallbackEventToUI(event, data, getSelectedDevice().getAddress());
    }

    private SoundCoreDevice getSelectedDevice() {
        return ConnectionService.getSelectedDevice();
    }

    private void setSelectedDevice(SoundCoreDevice device) {
        ConnectionService.setSelectedDevice(device);
    }

    /**
     * Widens a signed byte to 0..255. For example, (byte) 0xA5 is -91 but yields 165.
     */
    private static int unsigned(byte data) {
        return (data & 0xff);
    }

    /**
     * Minimum packet size for the bytes each reassembly case reads. For 0x2A, 0x2B and 0x36, the
     * fragmented form (byte 3 equal to 2) needs more bytes. Unknown IDs need only the three-byte
     * header.
     */
    private static boolean hasRequiredLength(byte[] readBuf, int cmdID) {
        int minLength;
        switch (cmdID) {
            case 0x02:
                minLength = 4;
                break;
            case 0x11:
            case 0x13:
            case 0x22:
            case 0x15:
                minLength = 5;
                break;
            case 0x14:
            case 0x35:
            case 0x37:
                minLength = 6;
                break;
            case 0x19:
            case 0x21:
            case 0x51:
                minLength = 7;
                break;
            case 0x25:
                minLength = 8;
                break;
            case 0x38:
                minLength = 9;
                break;
            case 0x2A:
            case 0x2B:
                minLength = (readBuf.length > 3 && unsigned(readBuf[3]) == 2) ? 5 : 4;
                break;
            case 0x36:
                minLength = (readBuf.length > 3 && unsigned(readBuf[3]) == 2) ? 8 : 4;
                break;
            default:
                minLength = 3;
                break;
        }
        return readBuf.length >= minLength;
    }

    /**
     * Creates the selected BtSoundCoreDevice and starts its InitializationScript on a thread with
     * its own Looper. Looper.loop() keeps the thread alive until cancel() quits it, and any
     * Handler created during that setup is bound to this thread's queue.
     */
    private class BluetoothInitLooperThread extends Thread {
        Looper mLooper;
        public Boolean mIsRunning = true;
        String mAddress;

        BluetoothInitLooperThread(String address) {
            mAddress = address;
        }

        @Override
        public void run() {

            Looper.prepare();
            mLooper = Looper.myLooper();

            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            // Receives the address that connectDevice already validated with
            // checkBluetoothAddress.
            BluetoothDevice device = adapter.getRemoteDevice(mAddress);

            // create device and run the initialization script
            BtSoundCoreDeviceServices.this.setSelectedDevice(new BtSoundCoreDevice(device));
            // Reads back the device just set, through the static holder in ConnectionService.
            InitializationScript is = new InitializationScript(mService.getApplicationContext(), getSelectedDevice());
            is.start();

            mIsRunning = false;

            Looper.loop();
        }

        /**
         * Ends Looper.loop(), letting run() return.
         */
        public void cancel() {
            mLooper.quit();
        }
    }
}
