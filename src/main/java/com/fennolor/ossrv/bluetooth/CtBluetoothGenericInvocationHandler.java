package com.fennolor.ossrv.bluetooth;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * The one handler behind the service-listener proxies of the reflective profile helpers. The
 * listener callbacks are only logged; Object's own methods answer as for any object.
 */
public class CtBluetoothGenericInvocationHandler implements InvocationHandler {
    private static final String TAG = "CtBluetoothGenericInvocationHandler";
    private static CtBluetoothGenericInvocationHandler sInstance;

    public static synchronized CtBluetoothGenericInvocationHandler instance() {
        if (sInstance == null) {
            sInstance = new CtBluetoothGenericInvocationHandler();
        }
        return sInstance;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return TAG + "@" + Integer.toHexString(System.identityHashCode(proxy));
            default:
                CtUtilityLogger.v(TAG, "invoke() - " + method.getName());
                return null;
        }
    }
}
