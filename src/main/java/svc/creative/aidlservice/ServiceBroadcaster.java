/*
 * Turns service events into broadcast Intents sent through the owning Service, with one action per
 * kind of event: general info, callback events and connection events. Each method builds a fresh
 * Intent, fills its extras and sends it at once. No state is kept beyond the service reference.
 */
package svc.creative.aidlservice;

import android.app.Service;
import android.content.Intent;

import com.fennolor.lib.utility.CtUtilityLogger;

public class ServiceBroadcaster {
    private static final String TAG = "ServiceBroadcaster";
    private Service mService;

    ServiceBroadcaster(Service service) {
        this.mService = service;
    }

    /**
     * The extra key is type.toString() and its value is message.toString(); a null message throws
     * in the log line before anything is sent.
     */
    void broadcastToUI(Object type, Object message) {
        CtUtilityLogger.v(TAG, "broadcastToUI() - message: " + message.toString());
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ConnectionService.GENERAL_INFO_ACTION);
        broadcastIntent.putExtra(type.toString(), message.toString());
        this.mService.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries three fixed extras: CALLBACK_EVENT, TYPE holding the enum constant's name, and
     * ADDRESS.
     */
    void broadcastCallbackEventToUI(SocketIO.CALLBACK_EVENT type, Object message, String address) {
        CtUtilityLogger.v(TAG, "broadcastCallbackEventToUI() - type: " + type.name() + ", message: " + message.toString());
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ConnectionService.CALLBACK_BROADCAST_ACTION);
        broadcastIntent.putExtra("CALLBACK_EVENT", message.toString());
        broadcastIntent.putExtra("TYPE", type.name());
        broadcastIntent.putExtra("ADDRESS", address);
        this.mService.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same ADDRESS key as callback events, with the message under CONNECTION_EVENT.
     */
    void broadcastConnectionEventToUI(String message, String address) {
        CtUtilityLogger.v(TAG, "Broadcast connection event, address: " + address + ", message: " + message.toString());
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ConnectionService.CONNECTION_EVENT_ACTION);
        broadcastIntent.putExtra("CONNECTION_EVENT", message);
        broadcastIntent.putExtra("ADDRESS", address);
        this.mService.sendBroadcast(broadcastIntent);
    }
}
