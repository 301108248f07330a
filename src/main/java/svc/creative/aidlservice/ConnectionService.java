package svc.creative.aidlservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.util.PackageManagerWrapper;

import svc.creative.deviceimage.CommandFilter;

public class ConnectionService extends Service {
    public static final String CONNECTION_SERVICE_ACTION = "com.central.aidlservice.CONNECTION_SERVICE";
    public static final String GENERAL_INFO_ACTION = "com.central.aidlservice.GENERAL_INFO";
    public static final String CALLBACK_BROADCAST_ACTION = "com.central.aidlservice.BROADCAST_CALLBACK";
    public static final String CONNECTION_EVENT_ACTION = "com.central.aidlservice.CONNECTION_EVENT";
    public static HashMap<String, String> sFirmwareVersionMap = new HashMap();
    static final String TAG = "ConnectionService";
    public static final Object sWaitObj = new Object();
    private static Object sConnectSyncObj = new Object();
    private static int sBindCount;
    private static SoundCoreDevice sSelectedDevice;
    private Object mClientLock = new Object();
    private CopyOnWriteArrayList<String> mClients = new CopyOnWriteArrayList();
    private KeepAliveThread mKeepAliveThread = null;
    public Object mNullObject = null;
    private ServiceBroadcaster mBroadcaster = null;
    private CommandFilter mCommandFilter = null;
    private TrustedAppsManager mTrustedAppsManager = null;
    private final IConnectionInterface.Stub mBinder = new ConnectionInterface(this);
    private BtSoundCoreDeviceServices mBtDevServices = null;
    private UsbSoundCoreDeviceServices mUsbDevServices = null;

    @Override
    public IBinder onBind(Intent intent) {
        sBindCount++;
        CtUtilityLogger.v(TAG, "Bind count incremented: " + sBindCount);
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
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), 3);
            channel.setLockscreenVisibility(0);
            NotificationManager mgr = (NotificationManager) getSystemService("notification");
            if (mgr != null) {
                mgr.createNotificationChannel(channel);
            } else {
                Log.e(TAG, "ERROR! CreateNotificationChannel FAILED");
            }
            startForeground(1, new NotificationCompat.Builder(this, getString(R.string.app_name)).setOngoing(true).setPriority(-2).setCategory("service").build());
        }
        mBroadcaster = new ServiceBroadcaster(this);
        mCommandFilter = CommandFilter.instance(getApplicationContext());
        mTrustedAppsManager = new TrustedAppsManager(this);
        mBtDevServices = new BtSoundCoreDeviceServices(this, mClients);
        if (Build.VERSION.SDK_INT >= 16) {
            mUsbDevServices = new UsbSoundCoreDeviceServices(this);
        }
        CtUtilityLogger.d("SoundBlasterServices", "Application started.. check permission");
        List<String> ungranted_permissions = new ArrayList();
        PackageManagerWrapper pm = new PackageManagerWrapper(this);
        if (!pm.hasPermission("android.permission.BLUETOOTH")) {
            ungranted_permissions.add("android.permission.BLUETOOTH");
        }
        if (!pm.hasPermission("android.permission.BLUETOOTH_ADMIN")) {
            ungranted_permissions.add("android.permission.BLUETOOTH_ADMIN");
        }
        if (!pm.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
            ungranted_permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        if (!pm.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            ungranted_permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        if (!pm.hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
            ungranted_permissions.add("android.permission.ACCESS_NETWORK_STATE");
        }
        if (!pm.hasPermission("android.permission.ACCESS_WIFI_STATE")) {
            ungranted_permissions.add("android.permission.ACCESS_WIFI_STATE");
        }
        if (!pm.hasPermission("android.permission.INTERNET")) {
            ungranted_permissions.add("android.permission.INTERNET");
        }
        if (!pm.hasPermission("android.permission.MODIFY_AUDIO_SETTINGS")) {
            ungranted_permissions.add("android.permission.MODIFY_AUDIO_SETTINGS");
        }
        if (!pm.hasPermission("android.permission.READ_PHONE_STATE")) {
            ungranted_permissions.add("android.permission.READ_PHONE_STATE");
        }
        if (!pm.hasPermission("android.permission.RECEIVE_BOOT_COMPLETED")) {
            ungranted_permissions.add("android.permission.RECEIVE_BOOT_COMPLETED");
        }
        if (!pm.hasPermission("android.permission.WAKE_LOCK")) {
            ungranted_permissions.add("android.permission.WAKE_LOCK");
        }
        if (!pm.hasPermission("android.permission.VIBRATE")) {
            ungranted_permissions.add("android.permission.VIBRATE");
        }
        if (!pm.hasPermission("android.permission.GET_TASKS")) {
            ungranted_permissions.add("android.permission.GET_TASKS");
        }
        if (!ungranted_permissions.isEmpty()) {
            CtUtilityLogger.d(TAG, "Application started.. ask permissions for " + ungranted_permissions);
            PermissionHelper.requestPermissions(this, Arrays.copyOf(ungranted_permissions.toArray(), ungranted_permissions.size(), String[].class), 10, "Request Permission", "Request", R.drawable.ic_launcher);
        }
    }

    @Override
    public void onDestroy() {
        CtUtilityLogger.v(TAG, "onDestroy()");
        if (mUsbDevServices != null) {
            mUsbDevServices.onDestroy();
        }
        super.onDestroy();
    }

    public void stopForeGroundServiceExplicitly() {
        stopForeground(true);
    }

    ServiceBroadcaster getBroadcaster() {
        return mBroadcaster;
    }

    static SoundCoreDevice getSelectedDevice() {
        return sSelectedDevice;
    }

    static void setSelectedDevice(SoundCoreDevice device) {
        CtUtilityLogger.v(TAG, "setSelectedDevice() - device: " + (device == null ? "none" : device.getName()));
        sSelectedDevice = device;
    }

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

    void registerClient(String clientPackageName) {
        CtUtilityLogger.v(TAG, "Registering Client!");
        synchronized (mClientLock) {
            if (!mClients.contains(clientPackageName)) {
                mClients.add(clientPackageName);
            }
        }
    }

    void unregisterClient(String clientPackageName) {
        CtUtilityLogger.v(TAG, "Unregistering Client!");
        synchronized (mClientLock) {
            if (mClients.contains(clientPackageName)) {
                mClients.remove(clientPackageName);
            }
        }
        int i;
        if (mClients.isEmpty()) {
            mBtDevServices.doDisconnectRFComm(false);
            return;
        }
        for (i = 0; i < mClients.size(); i++) {
            CtUtilityLogger.v(TAG, "doDisconnectRFComm() - c" + i + ": " + ((String) mClients.get(i)));
        }
    }

    private static ConnectionType getConnectionType(String address) {
        ConnectionType type = ConnectionType.NONE;
        if (address.length() > 3 && address.substring(0, 3).equals("USB")) {
            type = ConnectionType.USB;
        } else {
            type = ConnectionType.BLUETOOTH;
        }
        return type;
    }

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
                        break;
                    }
                    break;
            }
        }
    }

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
                        break;
                    }
                    break;
            }
        }
    }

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
                        break;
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
        KeepAliveThread() {
        }

        @Override
        public void run() {
            CtUtilityLogger.v(ConnectionService.TAG, "KeepAliveThread Starting...");
            synchronized (ConnectionService.sWaitObj) {
                try {
                    while (ConnectionService.this.mNullObject == null) {
                        CtUtilityLogger.v(ConnectionService.TAG, "KeepAliveThread is going to sleep!");
                        ConnectionService.sWaitObj.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
