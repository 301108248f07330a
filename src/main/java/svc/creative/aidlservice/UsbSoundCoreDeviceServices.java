/*
 * Connects USB accessory events to the connection service and keeps at most one UsbSoundCoreDevice
 * alive for an attached accessory. Attach events from the detector activity, onBind and
 * connectDevice all enable the accessory manager. The manager reports back through EventHandler as
 * messages tagged USBAccessoryWhat: READY and DISCONNECTED run updateConnectedDevice, which
 * creates or tears down the device and tells the UI, and READ hands incoming data to the device.
 * The constructor registers with a static observable, so onDestroy must be called to unregister
 * this instance.
 */
package svc.creative.aidlservice;

import android.hardware.usb.UsbAccessory;
import android.os.Handler;
import android.os.Message;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class UsbSoundCoreDeviceServices {

    private static final String TAG = "UsbSoundCoreDeviceServices";

    /**
     * Message `what` the manager is given for its events; EventHandler ignores messages with any
     * other `what`.
     */
    private static final int USBAccessoryWhat = 0;

    private ConnectionService mService;
    private USBAccessoryManager mAccessoryManager;
    private EventHandler mHandler;
    /**
     * Null whenever no device is active; only updateConnectedDevice assigns it.
     */
    private UsbSoundCoreDevice mConnectedDevice = null;

    UsbSoundCoreDeviceServices(ConnectionService service) {
        CtUtilityLogger.v(TAG, "UsbSoundCoreDeviceServices()");

        mService = service;

        // The handler has to exist before the manager, because the manager is built around it.
        mHandler = new EventHandler(this);
        mAccessoryManager = new USBAccessoryManager(mHandler, USBAccessoryWhat);

        // The static observable keeps a strong reference to this observer, and so to this object,
        // until onDestroy removes it.
        UsbAccessoryDetectorActivity.addUsbAccessoryAttachObserver(mAccessoryAttachedObserver);
    }

    void onBind() {
        CtUtilityLogger.v(TAG, "onBind()");

        enableAccessoryManager();

        CtUtilityLogger.v(TAG, "onBind() - isEnabled(): " + mAccessoryManager.isEnabled());

        // If the accessory is already connected when a client binds, the device is created and
        // announced straight away.
        updateConnectedDevice();
    }

    void onUnbind() {
        CtUtilityLogger.v(TAG, "onUnbind()");

        disableAccessoryManager();

        CtUtilityLogger.v(TAG, "onUnbind() - isEnabled(): " + mAccessoryManager.isEnabled());

        // Once disabled, if the manager no longer reports a connection, the device is torn down
        // and a disconnect is broadcast.
        updateConnectedDevice();
    }

    void onDestroy() {
        CtUtilityLogger.v(TAG, "onDestroy()");

        UsbAccessoryDetectorActivity.removeUsbAccessoryAttachObserver(mAccessoryAttachedObserver);
    }

    void connectDevice(String address) {
        CtUtilityLogger.v(TAG, "connectDevice()");

        CtUtilityLogger.d(TAG, "connectDevice() - connected: " + mAccessoryManager.isConnected());

        // The address is not used; this only makes sure the manager is enabled, and the device
        // appears later when READY arrives.
        enableAccessoryManager();
    }

    void disconnectDevice() {
        CtUtilityLogger.v(TAG, "disconnectDevice()");

        CtUtilityLogger.d(TAG, "disconnectDevice() - connected: " + mAccessoryManager.isConnected());
    }

    boolean isConnected() {
        CtUtilityLogger.v(TAG, "isConnected()");
        CtUtilityLogger.v(TAG, "isConnected() - isEnabled(): " + mAccessoryManager.isEnabled());

        return mAccessoryManager.isConnected();
    }

    void send(String message, Integer pid, String address) {
        CtUtilityLogger.v(TAG, "send() - calling PID: " + pid + ", address: " + address + ", " +
                "message: " + message);
        CtUtilityLogger.v(TAG, "send() - isEnabled(): " + mAccessoryManager.isEnabled());

        if (isConnected()) {
            // A message is delivered only when the address matches the active device's address;
            // otherwise it is logged and dropped.
            if (mConnectedDevice.getAddress().equals(address)) {
                mConnectedDevice.sendCommand(message, pid);
            } else {
                CtUtilityLogger.d(TAG, "send() - USB device address does not match, " +
                        "getAddress():" + mConnectedDevice.getAddress() + ", address: " + address);
            }
        } else {
            CtUtilityLogger.v(TAG, "send() - not connected");
        }
    }

    private Observer mAccessoryAttachedObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {

            // Ignores notifications whose argument is not an accessory.
            if (arg instanceof UsbAccessory) {
                usbAccessoryDetected((UsbAccessory)arg);
            }
        }
    };

    private void usbAccessoryDetected(UsbAccessory accessory) {
        CtUtilityLogger.v(TAG, "usbAccessoryDetected() - name: " + accessory.getDescription());
        CtUtilityLogger.v(TAG, "manufacturer: " + accessory.getManufacturer() +
                            ", model: " + accessory.getModel() +
                            ", serial: " + accessory.getSerial());

        enableAccessoryManager();
    }


    private void enableAccessoryManager() {
        // Enables only when disabled, so repeated attach events and binds do nothing extra. A
        // failing return code is logged, and the manager stays disabled.
        if (!mAccessoryManager.isEnabled()) {

            CtUtilityLogger.v(TAG, "enableAccessoryManager() - enabling USB accessory services");

            USBAccessoryManager.RETURN_CODES retCode = mAccessoryManager.enable(mService);

            if (retCode != USBAccessoryManager.RETURN_CODES.SUCCESS) {
                CtUtilityLogger.d(TAG, "unable to enable USB accessory services: "+ retCode);
            }
        }
    }

    private void disableAccessoryManager() {
        if (mAccessoryManager.isEnabled()) {

            CtUtilityLogger.v(TAG, "disableAccessoryManager() - disabling USB accessory services");

            mAccessoryManager.disable(mService);
        }
    }

    private void updateConnectedDevice() {
        // Acts only on a change of state: it creates a device when the manager is connected and
        // none exists, and removes it when the manager is disconnected and one exists. Calls with
        // no change have no effect.
        if (mAccessoryManager.isConnected()) {
            if (mConnectedDevice == null) {
                CtUtilityLogger.d(TAG, "updateConnectedDevice() - device added");

                mConnectedDevice = new UsbSoundCoreDevice(mAccessoryManager, mService);
                mConnectedDevice.init();

                // Publishes the new device as the service's selected device; the removal path
                // clears it by passing null.
                ConnectionService.setSelectedDevice(mConnectedDevice);

                mService.getBroadcaster().broadcastToUI("INFO", "USB device connected: " +
                                mConnectedDevice.getName());

                mService.getBroadcaster().broadcastConnectionEventToUI
                        (BtConnectThread.CONNECTION_STATE.CONNECTED.name(),
                                mConnectedDevice.getAddress());
            }
        } else {
            if (mConnectedDevice != null) {
                CtUtilityLogger.d(TAG, "updateConnectedDevice() - device removed");

                // The address is read before uninit and the reset to null, so the disconnect
                // broadcast can still include it.
                String connectedDeviceAddress = mConnectedDevice.getAddress();

                mConnectedDevice.uninit();
                mConnectedDevice = null;

                ConnectionService.setSelectedDevice(mConnectedDevice);

                mService.getBroadcaster().broadcastToUI("INFO", "USB device disconnected");

                mService.getBroadcaster().broadcastConnectionEventToUI
                        (BtConnectThread.CONNECTION_STATE.DISCONNECTED.name(), connectedDeviceAddress);
            }
        }
    }

    private void handleConnected(){
        CtUtilityLogger.v(TAG, "handleConnected()");
    }

    private void handleDisconnected(){
        CtUtilityLogger.v(TAG, "handleDisconnected()");

        // Disables the manager so that a later attach or bind goes through enable again; the
        // device is then removed.
        disableAccessoryManager();


        updateConnectedDevice();
    }

    private void handleReady(){
        CtUtilityLogger.v(TAG, "handleReady()");

        // The device is created on READY, not on CONNECTED, which only logs.
        updateConnectedDevice();
    }

    private void handleRead(){
        CtUtilityLogger.v(TAG, "handleRead()");

        if (mConnectedDevice != null) {
            mConnectedDevice.dataReceived();
        } else {
            CtUtilityLogger.d(TAG, "handleRead() - data received, but no connected device");
        }
    }

    /**
     * Event handler for handling events sent from the connected devices. This prevents
     * cross thread calls if the callback call is called directly from the device layer.
     */
    static class EventHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep the services object alive; if it has
         * been collected, messages are dropped.
         */
        WeakReference<UsbSoundCoreDeviceServices> mTarget;

        EventHandler(UsbSoundCoreDeviceServices target) {
            mTarget = new WeakReference<UsbSoundCoreDeviceServices>(target);
        }

        @Override
        public void handleMessage(Message msg) {

            final UsbSoundCoreDeviceServices t = mTarget.get();

            if (t != null) {
                if (msg.what == USBAccessoryWhat) {
                    // event
                    USBAccessoryManagerMessage event = (USBAccessoryManagerMessage)msg.obj;
                    USBAccessoryManagerMessage.MessageType type = event.type;

                    CtUtilityLogger.v(TAG, "EventHandler.handleMessage() - type: " + type);
                    switch(type){
                        case READ :
                            t.handleRead();
                            break;

                        case CONNECTED :
                            t.handleConnected();
                            break;

                        case READY :
                            t.handleReady();
                            break;

                        case DISCONNECTED:
                            t.handleDisconnected();
                            break;

                        default: break;
                    }
                }
            }
        }
    }
}
