/*
 * Runs an Android bound service that routes client connect, disconnect and send requests to a
 * Bluetooth or a USB device backend, choosing the backend from the address prefix. onCreate builds
 * the broadcaster, command filter, trusted-apps manager and both backends, so it has to run before
 * onBind, onUnbind and the request methods use them. Binding starts a keep-alive thread once and
 * tells the backends; unbinding down to zero clears the client list and tells them again. Requests
 * are serialized on one static lock. The selected device and the bind count are static, so every
 * instance of the class shares them.
 */
package svc.creative.aidlservice;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.util.PackageManagerWrapper;

import svc.creative.deviceimage.CommandFilter;

public class ConnectionService extends Service {
    /**
     * Intent action strings; ServiceBroadcaster sets the last three as the actions of its
     * broadcasts.
     */
    public static final String CONNECTION_SERVICE_ACTION = "com.central.aidlservice.CONNECTION_SERVICE";
    public static final String GENERAL_INFO_ACTION = "com.central.aidlservice.GENERAL_INFO";
    public static final String CALLBACK_BROADCAST_ACTION = "com.central.aidlservice.BROADCAST_CALLBACK";
    public static final String CONNECTION_EVENT_ACTION = "com.central.aidlservice.CONNECTION_EVENT";
    public static HashMap<String, String> sFirmwareVersionMap = new HashMap<>();
    static final String TAG = "ConnectionService";
    /**
     * The keep-alive thread wakes only when this monitor is notified, or spuriously, so a change
     * to mNullObject is seen after a notify on this object.
     */
    public static final Object sWaitObj = new Object();
    /**
     * Static lock that serializes connect, disconnect and send across all instances, so only one
     * of these requests reaches a backend at a time.
     */
    private static Object sConnectSyncObj = new Object();
    /**
     * onBind calls minus onUnbind calls; it is static, so it lasts for the process and is shared
     * by all instances.
     */
    private static int sBindCount;
    /**
     * Set through setSelectedDevice; isConnected uses its runtime class to pick which backend to
     * ask.
     */
    private static SoundCoreDevice sSelectedDevice;
    /**
     * mClientLock makes the contains-then-add and contains-then-remove steps atomic, while the
     * copy-on-write list lets readers iterate without the lock. Readers include the Bluetooth
     * backend, which is handed this same list.
     */
    private Object mClientLock = new Object();
    private CopyOnWriteArrayList<String> mClients = new CopyOnWriteArrayList<>();
    /**
     * Created on the first onBind of this instance and never reset in this class, so later binds
     * reuse it.
     */
    private KeepAliveThread mKeepAliveThread = null;
    /**
     * The keep-alive loop reads this public field and keeps waiting while it is null.
     */
    public Object mNullObject = null;
    private ServiceBroadcaster mBroadcaster = null;
    private CommandFilter mCommandFilter = null;
    private TrustedAppsManager mTrustedAppsManager = null;
    /**
     * The same binder is returned to every binding client; ConnectionInterface extends the Stub
     * and is given this service.
     */
    private final IConnectionInterface.Stub mBinder = new ConnectionInterface(this);
    private BtSoundCoreDeviceServices mBtDevServices = null;
    /**
     * Stays null below Jelly Bean, so the USB paths in bind, unbind, destroy, connect, disconnect
     * and send check it first.
     */
    private UsbSoundCoreDeviceServices mUsbDevServices = null;

    @Override
    public IBinder onBind(Intent intent) {
        // onUnbind decrements this counter and tears down only when it reaches zero or below.
        sBindCount++;
        CtUtilityLogger.v(TAG, "Bind count incremented: " + sBindCount);
        // Only the first bind on this instance starts the thread and notifies the backends; later
        // binds just return the same binder. mBtDevServices is already set because the platform
        // runs onCreate before onBind.
        if (mKeepAliveThread == null) {
            mKeepAliveThread = new KeepAliveThread();
            mKeepAliveThread.start();
            mBtDevServices.onBind();
            if (mUsbDevServices != null) {
                mUsbDevServices.onBind();
            }
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // At zero or below, the client list is emptied without taking mClientLock and both
        // backends are told. Example: two binds then one unbind leave 1, so nothing is torn down.
        sBindCount--;
        if (sBindCount <= 0) {
            CtUtilityLogger.d(TAG, "Bind count " + sBindCount + " disconnecting immediately");
            mClients.clear();
            mBtDevServices.onUnbind();
            if (mUsbDevServices != null) {
                mUsbDevServices.onUnbind();
            }
        } else {
            CtUtilityLogger.d(TAG, "Bind count " + sBindCount + " not disconnecting");
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CtUtilityLogger.v(TAG, "onCreate()");
        // On Oreo and later a channel must exist before startForeground can post its notification.
        // The app name string serves as both the channel id and its name, and the builder below
        // reuses it as the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) {
                mgr.createNotificationChannel(channel);
            } else {
                Log.e(TAG, "ERROR! CreateNotificationChannel FAILED");
            }
            // Foreground id 1 carries an ongoing, minimum-priority service notification;
            // stopForeGroundServiceExplicitly removes it.
            startForeground(1, new NotificationCompat.Builder(this, getString(R.string.app_name)).setOngoing(true).setPriority(NotificationCompat.PRIORITY_MIN).setCategory(NotificationCompat.CATEGORY_SERVICE).build());
        }
        // onBind, onUnbind and the request methods use these collaborators without null checks,
        // apart from the USB backend. The Bluetooth backend gets the live mClients list, so it
        // sees clients registered later.
        mBroadcaster = new ServiceBroadcaster(this);
        mCommandFilter = CommandFilter.instance(getApplicationContext());
        mTrustedAppsManager = new TrustedAppsManager(this);
        mBtDevServices = new BtSoundCoreDeviceServices(this, mClients);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mUsbDevServices = new UsbSoundCoreDeviceServices(this);
        }
        CtUtilityLogger.d("SoundBlasterServices", "Application started.. check permission");
        // Each listed permission that is not granted is collected. If any remain, they go to
        // PermissionHelper in one request with request code 10; when all are granted, nothing is
        // requested.
        List<String> ungrantedPermissions = new ArrayList<>();
        PackageManagerWrapper pm = new PackageManagerWrapper(this);
        if (!pm.hasPermission(Manifest.permission.BLUETOOTH)) {
            ungrantedPermissions.add(Manifest.permission.BLUETOOTH);
        }
        if (!pm.hasPermission(Manifest.permission.BLUETOOTH_ADMIN)) {
            ungrantedPermissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        }
        if (!pm.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ungrantedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!pm.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ungrantedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!pm.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            ungrantedPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!pm.hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
            ungrantedPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (!pm.hasPermission(Manifest.permission.INTERNET)) {
            ungrantedPermissions.add(Manifest.permission.INTERNET);
        }
        if (!pm.hasPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
            ungrantedPermissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        if (!pm.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            ungrantedPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!pm.hasPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
            ungrantedPermissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }
        if (!pm.hasPermission(Manifest.permission.WAKE_LOCK)) {
            ungrantedPermissions.add(Manifest.permission.WAKE_LOCK);
        }
        if (!pm.hasPermission(Manifest.permission.VIBRATE)) {
            ungrantedPermissions.add(Manifest.permission.VIBRATE);
        }
        if (!pm.hasPermission(Manifest.permission.GET_TASKS)) {
            ungrantedPermissions.add(Manifest.permission.GET_TASKS);
        }
        if (!ungrantedPermissions.isEmpty()) {
            CtUtilityLogger.d(TAG, "Application started.. ask permissions for " + ungrantedPermissions);
            PermissionHelper.requestPermissions(this, ungrantedPermissions.toArray(new String[0]), 10, "Request Permission", "Request", R.drawable.ic_launcher);
        }
    }

    @Override
    public void onDestroy() {
        CtUtilityLogger.v(TAG, "onDestroy()");
        // Only the USB backend has a destroy hook called here.
        if (mUsbDevServices != null) {
            mUsbDevServices.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * stopForeground(true) also removes the notification posted in onCreate, but it does not stop
     * the service.
     */
    public void stopForeGroundServiceExplicitly() {
        stopForeground(true);
    }

    ServiceBroadcaster getBroadcaster() {
        return mBroadcaster;
    }

    /**
     * Static, so the selection is shared by all instances and by callers that hold no service
     * reference.
     */
    static SoundCoreDevice getSelectedDevice() {
        return sSelectedDevice;
    }

    static void setSelectedDevice(SoundCoreDevice device) {
        CtUtilityLogger.v(TAG, "setSelectedDevice() - device: " + (device == null ? "none" : device.getName()));
        sSelectedDevice = device;
    }

    /**
     * Answers for the selected device, not for an address: the device's runtime class picks the
     * backend to ask. No selection, or a device of neither class, gives false.
     */
    boolean isConnected() {
        if (sSelectedDevice == null) {
            return false;
        }
        if (sSelectedDevice instanceof BtSoundCoreDevice) {
            return mBtDevServices.isConnected();
        }
        if (sSelectedDevice instanceof UsbSoundCoreDevice) {
            return mUsbDevServices.isConnected();
        }
        return false;
    }

    boolean isCommandPermitted(byte[] command) {
        return mCommandFilter.isCommandPermitted(command);
    }

    /**
     * Registering the same package twice keeps one entry, because the check and the add both run
     * under mClientLock.
     */
    void registerClient(String clientPackageName) {
        CtUtilityLogger.v(TAG, "Registering Client!");
        synchronized (mClientLock) {
            if (!mClients.contains(clientPackageName)) {
                mClients.add(clientPackageName);
            }
        }
    }

    /**
     * Removing a package that is not registered leaves the list unchanged.
     */
    void unregisterClient(String clientPackageName) {
        CtUtilityLogger.v(TAG, "Unregistering Client!");
        synchronized (mClientLock) {
            if (mClients.contains(clientPackageName)) {
                mClients.remove(clientPackageName);
            }
        }
        // This empty check runs after the lock is released. When the last client leaves, the
        // Bluetooth RFCOMM link is dropped with false and the USB backend is not touched;
        // otherwise the remaining clients are only logged.
        if (mClients.isEmpty()) {
            mBtDevServices.doDisconnectRFComm(false);
            return;
        }
        for (int i = 0; i < mClients.size(); i++) {
            CtUtilityLogger.v(TAG, "doDisconnectRFComm() - c" + i + ": " + mClients.get(i));
        }
    }

    /**
     * Only an address longer than three characters that starts with uppercase USB is USB; anything
     * else is Bluetooth, including the bare string USB or a lowercase usb1. Example: USB0 gives
     * USB, while 00:11:22:33:44:55 gives Bluetooth. A null address throws NullPointerException.
     */
    private static ConnectionType getConnectionType(String address) {
        ConnectionType type = ConnectionType.NONE;
        if (address.length() > 3 && address.substring(0, 3).equals("USB")) {
            type = ConnectionType.USB;
        } else {
            type = ConnectionType.BLUETOOTH;
        }
        return type;
    }

    /**
     * The address is classified outside the lock, then the trusted-app refresh and the dispatch
     * run inside sConnectSyncObj, so connects, disconnects and sends do not overlap. A USB address
     * is dropped silently when no USB backend exists.
     */
    public void connectDevice(String address) throws RemoteException {
        CtUtilityLogger.v(TAG, "connect() - address: " + address);
        ConnectionType type = getConnectionType(address);
        synchronized (sConnectSyncObj) {
            mTrustedAppsManager.refreshCreativePids();
            switch (type) {
                case NONE:
                    CtUtilityLogger.d(TAG, "connectDevice() - invalid type");
                    break;
                case BLUETOOTH:
                    mBtDevServices.connectDevice(address);
                    break;
                case USB:
                    if (mUsbDevServices != null) {
                        mUsbDevServices.connectDevice(address);
                    }
                    break;
            }
        }
    }

    /**
     * The address only picks the transport; neither backend's disconnect receives it.
     */
    void disconnectDevice(String address) throws RemoteException {
        ConnectionType type = getConnectionType(address);
        synchronized (sConnectSyncObj) {
            switch (type) {
                case NONE:
                    break;
                case BLUETOOTH:
                    mBtDevServices.disconnectDevice();
                    break;
                case USB:
                    if (mUsbDevServices != null) {
                        mUsbDevServices.disconnectDevice();
                    }
                    break;
            }
        }
    }

    /**
     * The Bluetooth backend gets only the message and caller pid, while the USB backend also gets
     * the address.
     */
    void send(String message, String address, Integer callingPid) throws RemoteException {
        CtUtilityLogger.v(TAG, "send() - callingPid: " + callingPid + ", address: " + address + ", message: " + message);
        ConnectionType type = getConnectionType(address);
        synchronized (sConnectSyncObj) {
            switch (type) {
                case BLUETOOTH:
                    mBtDevServices.send(message, callingPid);
                    break;
                case USB:
                    if (mUsbDevServices != null) {
                        mUsbDevServices.send(message, callingPid, address);
                    }
                    break;
                default:
                    CtUtilityLogger.d(TAG, "send() - connection type is not supported: " + type);
                    break;
            }
        }
    }

    boolean registerAsTrustedApp(String packageName, String appString) throws RemoteException {
        return mTrustedAppsManager.registerAsTrustedApp(packageName, appString);
    }

    /**
     * The trusted-apps manager decides trust per process id; this method only adds a log line for
     * positive results.
     */
    boolean isCallerTrustedApp(Integer pid) {
        CtUtilityLogger.v(TAG, "Calling PID: " + pid);
        boolean isTrusted = mTrustedAppsManager.isTrustedApp(pid);
        if (isTrusted) {
            CtUtilityLogger.d(TAG, "Calling Process is a trusted application");
        }
        return isTrusted;
    }

    // Blocks on sWaitObj for as long as mNullObject stays null.
    class KeepAliveThread extends Thread {
        @Override
        public void run() {
            CtUtilityLogger.v(TAG, "KeepAliveThread Starting...");
            // The while loop re-checks mNullObject after each wake, so a spurious wakeup puts the
            // thread back to wait. An interrupt ends the thread without logging.
            synchronized (sWaitObj) {
                try {
                    while (mNullObject == null) {
                        CtUtilityLogger.v(TAG, "KeepAliveThread is going to sleep!");
                        sWaitObj.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
