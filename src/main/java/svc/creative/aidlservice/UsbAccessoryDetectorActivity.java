/*
 * Receives the platform's USB-accessory-attached intent in a short-lived activity, passes the
 * accessory to registered observers, then closes. One static observable is shared by every
 * instance of the activity, so an observer added through addUsbAccessoryAttachObserver hears each
 * attach that arrives while it stays registered. onCreate publishes and then calls finish in the
 * same pass.
 */
package svc.creative.aidlservice;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.Observable;
import java.util.Observer;

public class UsbAccessoryDetectorActivity extends Activity {
    final static private String TAG = "UsbAccessoryDetectorActivity";

    /**
     * Static so that observers registered before any activity instance exists still receive the
     * events later instances publish.
     */
    static private AccessoryObservable sObservable = new AccessoryObservable();

    public UsbAccessoryDetectorActivity() {
        Log.v(TAG, "UsbAccessoryDetectorActivity()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CtUtilityLogger.v(TAG, "onCreate()");

        Intent intent = getIntent();
        if (intent != null) {
            CtUtilityLogger.v(TAG, "onCreate() - intent action: " + intent.getAction());
            // Only the accessory-attached action is forwarded; any other action just falls through
            // to finish.
            if (intent.getAction().equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
                Parcelable p = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                sObservable.usbAccessoryDetected((UsbAccessory)p);
            }
        } else {
            CtUtilityLogger.v(TAG, "onCreate() - no intent");
        }

        // Called on every path, so the activity never stays on screen.
        finish();
    }

    static void addUsbAccessoryAttachObserver(Observer o) {
        sObservable.addObserver(o);
    }

    static void removeUsbAccessoryAttachObserver(Observer o) {
        sObservable.deleteObserver(o);
    }

    private static class AccessoryObservable extends Observable {
        void usbAccessoryDetected(UsbAccessory accessory) {
            CtUtilityLogger.v(TAG, "usbAccessoryDetected()");
            // java.util.Observable skips notifyObservers unless the changed flag is set, so it has
            // to be set before each publish.
            setChanged();
            notifyObservers(accessory);
        }
    }
}
