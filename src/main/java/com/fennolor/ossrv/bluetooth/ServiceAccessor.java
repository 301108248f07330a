/*
 * Keeps one process-wide binding to the remote connection service and hands out its
 * IConnectionInterface proxy. initConnection resolves the service action to an explicit intent and
 * binds. The static ServiceConnection callbacks then set or clear mService and mCurrentState, and
 * unbind clears both itself. All state is static, so every caller shares the same binding, and
 * getService returns null until the connection callback has run.
 */
package com.fennolor.ossrv.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.List;

import svc.creative.aidlservice.IConnectionInterface;

public class ServiceAccessor {
    static final String TAG = "ServiceAccessor";

    public static final String CONNECTION_SERVICE_ACTION =
            "com.central.aidlservice.CONNECTION_SERVICE";

    /**
     * Only read for logging; initConnection decides whether to bind by checking mService, not this
     * value.
     */
    private static SERVICE_CONNECTION_STATE mCurrentState = SERVICE_CONNECTION_STATE.DISCONNECTED;

    protected static IConnectionInterface mService;

    public enum SERVICE_CONNECTION_STATE {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    /**
     * The system delivers these callbacks on the main thread. onServiceDisconnected fires when the
     * service's process is lost, not on a deliberate unbind.
     */
    static final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mCurrentState = SERVICE_CONNECTION_STATE.DISCONNECTED;
            CtUtilityLogger.i(TAG, "Binding - Service disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IConnectionInterface.Stub.asInterface(service);
            mCurrentState = SERVICE_CONNECTION_STATE.CONNECTED;
            CtUtilityLogger.i(TAG, "Binding is done - Service connected");
        }
    };

    /**
     * Returns an intent aimed at the single service that answers the implicit intent, or null when
     * none or more than one match. For example, two installed services declaring the action give a
     * list of size 2 and a null result. The new intent is built from the original, so it keeps its
     * action.
     */
    public static Intent convertImplicitIntentToExplicitIntent(Intent implicitIntent,
            Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentServices(implicitIntent, 0);

        if (resolveInfoList == null || resolveInfoList.size() != 1) {
            return null;
        }

        ResolveInfo serviceInfo = resolveInfoList.get(0);
        ComponentName component = new ComponentName(serviceInfo.serviceInfo.packageName,
                serviceInfo.serviceInfo.name);

        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    /**
     *
     * @param context - @Context to make the bind call. If the service is already bound, this will
     *        be ignored.
     */
    public static void initConnection(Context context) {
        CtUtilityLogger.i(TAG, "Inside initConnection current connection state: " + mCurrentState.name());

        if (mService == null) {
            CtUtilityLogger.i(TAG, "Initializing connection");

            Intent i = new Intent();
            i.setAction(CONNECTION_SERVICE_ACTION);
            // Set before resolution and put back to DISCONNECTED when no unique service is found,
            // so a failed lookup does not leave the state at CONNECTING.
            mCurrentState = SERVICE_CONNECTION_STATE.CONNECTING;
            //convertImplicitIntentToExplicitIntent
            Intent eIntent = ServiceAccessor.convertImplicitIntentToExplicitIntent(i, context);
            if (eIntent != null) {
                // BIND_AUTO_CREATE starts the service if it is not running, and BIND_ABOVE_CLIENT
                // ranks the service's process above this client's. The return value is not
                // checked, so success is only seen through onServiceConnected.
                context.bindService(eIntent, mServiceConnection,
                        Context.BIND_AUTO_CREATE
                                | Context.BIND_ABOVE_CLIENT);
            } else {
                mCurrentState = SERVICE_CONNECTION_STATE.DISCONNECTED;
            }
        }
    }

    public static IConnectionInterface getService() {
        return mService;
    }

    public static void unbind(Context context ){
        context.getApplicationContext().unbindService(mServiceConnection);
        /* force the current state as disconnected */
        mCurrentState = SERVICE_CONNECTION_STATE.DISCONNECTED;
        // Cleared here because onServiceDisconnected is not called for a deliberate unbind;
        // without this, getService would keep returning the old proxy.
        mService = null;
    }
}
