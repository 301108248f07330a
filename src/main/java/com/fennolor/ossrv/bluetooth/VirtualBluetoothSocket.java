/*
 * Gives callers a socket-like view of one remote device, identified by its Bluetooth address, over
 * the shared binding in ServiceAccessor. Commands such as connect, write, close and isConnected go
 * straight to the remote IConnectionInterface under the static syncObj lock. Replies arrive
 * separately through the static add method and are queued per address. read blocks on waitObj
 * until its device's queue has an entry, so add is the producer and read the consumer, and
 * instances for the same address share one queue.
 */
package com.fennolor.ossrv.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.RemoteException;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class VirtualBluetoothSocket
{
    //================================================
    // private fields
    private BluetoothDevice mDevice;
    private UUID mUuid;
    private Context mContext;
    //================================================
    // public fields
    public static final String CONNECTION_SERVICE_ACTION =
            "com.central.aidlservice.CONNECTION_SERVICE";
    //================================================
    // constructor
    public VirtualBluetoothSocket(BluetoothDevice device, UUID uuid, Context context)
    {
        this.mDevice = device;
        this.mUuid = uuid;
        // Holding the application context rather than the given one keeps a short-lived context
        // from being retained by this object.
        this.mContext = context.getApplicationContext();
        // Static fields are initialized before any constructor runs, so waitObj and sResponseMap
        // exist here even though they are declared below. The queue is created only if absent, so
        // a second socket for the same address keeps any pending replies.
        synchronized (waitObj) {
            if(sResponseMap.get(mDevice.getAddress()) == null) {
                sResponseMap.put(mDevice.getAddress(), new LinkedList<String>());
            }
        }
    }
    //================================================
    // static fields
    private static final String TAG = "VirtualBluetoothSocket";
    // Guarded by waitObj
    private static Map<String, Queue<String>> sResponseMap =
            new HashMap<String, Queue<String>>();
    /**
     * waitObj guards sResponseMap and is the monitor readers wait on. syncObj serializes every
     * remote command across all instances.
     */
    public static final Object waitObj = new Object();
    public static final Object syncObj = new Object();
    //================================================
    // Methods
    
    public void close() 
    {
        synchronized (syncObj) {
            // Closing while unbound returns silently, whereas connect and write throw.
            if (isBinded() == false)
                return;
            try {
                ServiceAccessor.getService().disconnect(this.mDevice.getAddress());
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public void connect() throws IOException 
    {
        synchronized (syncObj) {
            if (isBinded() == false)
                throw new IOException("Not bound to the connection service");
            try {
                CtUtilityLogger.i(TAG, "Send connect command to device at: " + this.mDevice.getAddress());
                ServiceAccessor.getService().connect(this.mDevice.getAddress());
            } catch (RemoteException e) {
                // A binder failure is turned into IOException so callers handle it like a socket
                // error. A NullPointerException is only logged, and the call returns normally.
                throw new IOException("Unable to connect through remote socket");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
    
    boolean tryOnce = false;

    public boolean isConnected()  
    {
        synchronized (syncObj) {
            if (isBinded() == false)
                return false;
            try {
                // Asks the service about its connection as a whole; no address is passed, so every
                // instance gets the same answer.
                return ServiceAccessor.getService().isConnected();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return false;
        }
    }
    
    public void write(String stringToSend) throws IOException 
    {
        CtUtilityLogger.d(TAG, "write() - " + stringToSend);
        synchronized (syncObj) {
            if (isBinded() == false) {
                CtUtilityLogger.e(TAG, "write() - not bound");
                throw new IOException("Not bound to the connection service");
            }
            try {
                CtUtilityLogger.v(TAG, "write through remote socket: " + stringToSend);
                ServiceAccessor.getService().send(stringToSend, this.mDevice.getAddress());
            } catch (RemoteException e) {
                e.printStackTrace();
                throw new IOException("Unable to write through remote socket");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bound means only that the proxy from ServiceAccessor is non-null. Remote calls made after
     * this check can still throw RemoteException.
     */
    public static boolean isBinded() {
        if (ServiceAccessor.getService() == null) {
            CtUtilityLogger.e(TAG, "NOT BINDING BUT THE REMOTE METHODS ARE CALLED!!!!");
            return false;
        }
        return true;
    }
    
    public String read() {
        CtUtilityLogger.v(TAG, "READ!!");
        String s = null;
        synchronized (waitObj) 
        {
            // Polled before waiting, so a reply added before read was called is returned at once.
            if (sResponseMap.get(mDevice.getAddress()) != null)
                s = sResponseMap.get(mDevice.getAddress()).poll();

            try {
                while (s == null) // Block until a response for this device arrives
                {
                   CtUtilityLogger.v(TAG, "BLOCKING READ!!");

                   // add wakes every waiter with notifyAll. Each reader then re-polls its own
                   // address and waits again if the reply was for another device.
                   waitObj.wait();
                   
                   if (sResponseMap.get(mDevice.getAddress()) != null)
                          s = sResponseMap.get(mDevice.getAddress()).poll();
               }

               CtUtilityLogger.v(TAG, "UNBLOCKING READ!!");
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and leaves the loop, so an interrupted read returns
                // null instead of a reply.
                Thread.currentThread().interrupt();
            }
        }

        CtUtilityLogger.v(TAG, "read() - " + s);
        return s;
    }

    public void unbind() {
        // Unbinds the process-wide connection, so every other instance loses the service as well.
        ServiceAccessor.unbind(mContext);
    }
    
    /**
     * Creates the queue for an address that no socket has been made for yet, so the reply is kept
     * until a socket for that address reads it.
     */
    public static void add(String address, String result) {
        synchronized (waitObj) {
            if (sResponseMap.get(address) == null)
                sResponseMap.put(address, new LinkedList<String>());
            sResponseMap.get(address).add(result);

            // Wake up any blocked readers
            waitObj.notifyAll();
        }
    }

    /**
     * Runs without syncObj and without the bound check. When unbound, the NullPointerException is
     * caught and registration is skipped after logging.
     */
    public void registerClientForCallback(String clientName) {
        CtUtilityLogger.v(TAG, "registerClientForCallback() - client: " + clientName);
        try {
            ServiceAccessor.getService().registerClient(clientName);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void unRegisterClientForCallback(String clientName) {
        CtUtilityLogger.v(TAG, "unRegisterClientForCallback() - client: " + clientName);
        try {
            ServiceAccessor.getService().unRegisterClient(clientName);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
