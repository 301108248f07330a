/*
 * Wraps the platform's Bluetooth headset profile object, which it reaches only through reflection,
 * so that one set of connect, disconnect, state and priority calls works across platform levels
 * whose method names and signatures differ. The constructor picks the service-listener interface
 * by SDK level, builds a dynamic proxy for it, and passes that proxy to the headset class's
 * constructor. The first construction that gets this far looks up the method handles for the
 * running SDK level and stores them in static fields shared by every instance. The public methods
 * branch on SDK level again and invoke the matching cached handle, logging reflection errors and
 * returning false instead of throwing.
 */
package com.fennolor.ossrv.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

public class CtBluetoothHeadset
{
    private final static String TAG = "CtBluetoothHeadset";
    /**
     * Headset object created reflectively in the constructor. It stays null if class lookup or
     * construction fails, and invoking a handle on a null target then raises NullPointerException,
     * which each public method catches and turns into false.
     */
    private Object              m_bluetoothHeadset                       = null;
    /**
     * Receives every call the platform makes on the proxied listener interface.
     */
    private CtBluetoothGenericInvocationHandler m_ServiceListenerInvokeHandler  = null;

    /**
     * Shared by all instances and set only after the lookup block finishes, so later constructions
     * skip the lookups. It is set even when some lookups failed; those handles simply stay null.
     */
    private static boolean      s_methodInit                             = false;

    /**
     * Looked up on every SDK level, unlike the handles below.
     */
    private static Method       s_setPrioritySDK8                        = null;

    /**
     * Legacy handles, filled only when running below HONEYCOMB. The SDK10 disconnect takes a
     * device while the SDK8 one takes no arguments and acts on the current headset.
     */
    private static Method       s_isConnectedSDK8                        = null;
    private static Method       s_connectHeadsetSDK8                     = null;
    private static Method       s_disconnectHeadsetSDK10                 = null;
    private static Method       s_disconnectHeadsetSDK8                  = null;
    private static Method       s_getCurrentHeadsetSDK8                  = null;

    /**
     * Profile-style handles, filled only from HONEYCOMB onwards.
     */
    private static Method       s_getConnectedDevicesSDK11               = null;
    private static Method       s_getConnectionStateSDK11                = null;
    private static Method       s_connectSDK11                           = null;
    private static Method       s_disconnectSDK11                        = null;


    /**
     * Compared against the integer that getConnectionState returns; the values match the STATE_
     * constants of android.bluetooth.BluetoothProfile, and only STATE_CONNECTED is read here.
     */
    private final static int STATE_DISCONNECTED    = 0;
    private final static int STATE_CONNECTING      = 1;
    private final static int STATE_CONNECTED       = 2;
    private final static int STATE_DISCONNECTING   = 3;

    /**
     * Values for callers to pass to setPriority, which forwards them unchanged.
     */
    public  static final int PRIORITY_ON           = 100;
    public  static final int PRIORITY_OFF          = 0;
    public  static final int PRIORITY_UNDEFINED    = -1;
    public  static final int PRIORITY_AUTO_CONNECT = 1000;


    public CtBluetoothHeadset(Context context)
    {
        try
        {
            Class<?> bluetoothHeadset = Class.forName("android.bluetooth.BluetoothHeadset");
            String serviceListenerStr;
            if (isSDK15Onwards())
            {
                serviceListenerStr = "android.bluetooth.BluetoothProfile$ServiceListener";
            }
            else
            {
                serviceListenerStr = "android.bluetooth.BluetoothHeadset$ServiceListener";
            }

            Class<?> serviceListener = Class.forName(serviceListenerStr);
            Class<?>[] cl = {serviceListener};
            m_ServiceListenerInvokeHandler = CtBluetoothGenericInvocationHandler.instance();

            try
            {
                //Create a Service Listener Proxy
                Object proxy                          = Proxy.newProxyInstance(serviceListener.getClass().getClassLoader(), cl, m_ServiceListenerInvokeHandler);

                Constructor<?> constructor                 = bluetoothHeadset.getDeclaredConstructor(Context.class, Class.forName(serviceListenerStr));
                // The (Context, listener) constructor is looked up with getDeclaredConstructor, so
                // it may not be public; setAccessible allows the call either way.
                constructor.setAccessible(true);
                m_bluetoothHeadset = constructor.newInstance(context, Class.forName(serviceListenerStr).cast(proxy));

                // Handles were already resolved by an earlier instance; this instance reuses them,
                // since handles obtained from one instance's class work on any instance of that
                // class.
                if (s_methodInit)
                {
                    return;
                }

                // Each lookup has its own try so that one missing method leaves only its own field
                // null and does not stop the remaining lookups.
                try
                {
                    s_setPrioritySDK8                        = m_bluetoothHeadset.getClass().getDeclaredMethod("setPriority", new Class[]{BluetoothDevice.class, int.class});
                }
                catch (NoSuchMethodException nsme)
                {
                    CtUtilityLogger.e(TAG, "initialize() " + nsme.toString());
                }
                catch (SecurityException se)
                {
                    CtUtilityLogger.e(TAG, "initialize() " + se.toString());
                }

                // Decides which handle group is filled; the public methods must branch on the same
                // SDK checks, or they would invoke a handle that was never looked up.
                if (isSDK11Onwards())
                {
                    try
                    {
                        s_getConnectedDevicesSDK11 = m_bluetoothHeadset.getClass().getDeclaredMethod("getConnectedDevices");
                    }
                    catch (NoSuchMethodException nsme)
                    {
                        CtUtilityLogger.e(TAG, "initialize() " + nsme.toString());
                    }
                    catch (SecurityException se)
                    {
                        CtUtilityLogger.e(TAG, "initialize() " + se.toString());
                    }

                    try
                    {
                        s_connectSDK11 = m_bluetoothHeadset.getClass().getDeclaredMethod("connect", new Class[]{BluetoothDevice.class});
                    }
                    catch (NoSuchMethodException nsme)
                    {
                        CtUtilityLogger.e(TAG, "initialize() " + nsme.toString());
                    }
                    catch (SecurityException se)
                    {
                        CtUtilityLogger.e(TAG, "initialize() " + se.toString());
                    }

                    try
                    {
                        s_disconnectSDK11 = m_bluetoothHeadset.getClass().getDeclaredMethod("disconnect", new Class[]{BluetoothDevice.class});
                    }
                    catch (NoSuchMethodException nsme)
                    {
                        CtUtilityLogger.e(TAG, "initialize() " + nsme.toString());
                    }
                    catch (SecurityException se)
                    {
                        CtUtilityLogger.e(TAG, "initialize() " + se.toString());
                    }

                    try
                    {
                        s_getConnectionStateSDK11 = m_bluetoothHeadset.getClass().getDeclaredMethod("getConnectionState", new Class[]{BluetoothDevice.class});
                    }
                    catch (NoSuchMethodException nsme)
                    {
                        CtUtilityLogger.e(TAG, "initialize() " + nsme.toString());
                    }
                    catch (SecurityException se)
                    {
                        CtUtilityLogger.e(TAG, "initialize() " + se.toString());
                    }
                }
                else
                {
                    try
                    {
                        s_getCurrentHeadsetSDK8 = m_bluetoothHeadset.getClass().getDeclaredMethod("getCurrentHeadset");
                    }
                    catch (NoSuchMethodException nsme)
                    {
                        CtUtilityLogger.e(TAG, "initialize() " + nsme.toString());
                    }
                    catch (SecurityException se)
                    {
                        CtUtilityLogger.e(TAG, "initialize() " + se.toString());
                    }

                    try
                    {
                        s_isConnectedSDK8 = m_bluetoothHeadset.getClass().getDeclaredMethod("isConnected", new Class[]{BluetoothDevice.class});
                    }
                    catch (NoSuchMethodException nsme)
                    {
                        CtUtilityLogger.e(TAG, "initialize() " + nsme.toString());
                    }
                    catch (SecurityException se)
                    {
                        CtUtilityLogger.e(TAG, "initialize() " + se.toString());
                    }

                    try
                    {
                        s_connectHeadsetSDK8 = m_bluetoothHeadset.getClass().getDeclaredMethod("connectHeadset", new Class[]{BluetoothDevice.class});
                    }
                    catch (NoSuchMethodException nsme)
                    {
                        CtUtilityLogger.e(TAG, "initialize() " + nsme.toString());
                    }
                    catch (SecurityException se)
                    {
                        CtUtilityLogger.e(TAG, "initialize() " + se.toString());
                    }

                    // disconnectHeadset changed signature at GINGERBREAD_MR1: from then on it
                    // takes a device, before that it takes none.
                    if (isSDK10Onwards())
                    {
                        try
                        {
                            s_disconnectHeadsetSDK10 = m_bluetoothHeadset.getClass().getDeclaredMethod("disconnectHeadset", new Class[]{BluetoothDevice.class});
                        }
                        catch (NoSuchMethodException nsme)
                        {
                            CtUtilityLogger.e(TAG, "initialize() " + nsme.toString());
                        }
                        catch (SecurityException se)
                        {
                            CtUtilityLogger.e(TAG, "initialize() " + se.toString());
                        }
                    }
                    else
                    {
                        try
                        {
                            s_disconnectHeadsetSDK8 = m_bluetoothHeadset.getClass().getDeclaredMethod("disconnectHeadset");
                        }
                        catch (NoSuchMethodException nsme)
                        {
                            CtUtilityLogger.e(TAG, "initialize() " + nsme.toString());
                        }
                        catch (SecurityException se)
                        {
                            CtUtilityLogger.e(TAG, "initialize() " + se.toString());
                        }
                    }
                }
                // Reached only once the headset object was built, because any exception from the
                // proxy or constructor jumps to the catches below and leaves the flag false.
                s_methodInit = true;
            }
            catch (IllegalArgumentException iae)
            {
                CtUtilityLogger.e(TAG, iae.toString());
            }
            catch (InstantiationException ine)
            {
                CtUtilityLogger.e(TAG, ine.toString());
            }
            catch (IllegalAccessException iace)
            {
                CtUtilityLogger.e(TAG, iace.toString());
            }
            catch (InvocationTargetException ite)
            {
                CtUtilityLogger.e(TAG, ite.toString());
            }
            catch (SecurityException e)
            {
                CtUtilityLogger.e(TAG, e.toString());
            }
            catch (NoSuchMethodException nsme)
            {
                CtUtilityLogger.e(TAG, nsme.toString());
            }

        }
        catch (ClassNotFoundException nfe)
        {
            CtUtilityLogger.e(TAG, nfe.toString());
        }
    }

    private static boolean isSDK15Onwards()
    {
        // API level 15.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    private static boolean isSDK11Onwards()
    {
        // API level 11.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    private static boolean isSDK10Onwards()
    {
        // API level 10.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }


    /**
     * Reports whether the given device is connected. From HONEYCOMB it compares the reported state
     * with STATE_CONNECTED, so a device reporting 1 (connecting) gives false; below that it uses
     * the legacy boolean method. A null handle skips the call and returns false.
     */
    public boolean isConnected(BluetoothDevice device)
    {
        boolean ret = false;
        try
        {
            if(isSDK11Onwards())
            {
                if (null != s_getConnectionStateSDK11)
                {
                    // Unboxing the Integer result; a null result would raise NullPointerException,
                    // caught below.
                    ret = STATE_CONNECTED == (Integer)s_getConnectionStateSDK11.invoke(m_bluetoothHeadset, device);
                }
            }
            else
            {
                if (null != s_isConnectedSDK8)
                {
                    ret = (Boolean)s_isConnectedSDK8.invoke(m_bluetoothHeadset, device);
                }
            }
        }
        catch (IllegalArgumentException iae)
        {
            CtUtilityLogger.e(TAG, "isConnected:" + iae.toString());
        }
        catch (IllegalAccessException iace)
        {
            CtUtilityLogger.e(TAG, "isConnected:" + iace.toString());
        }
        catch (InvocationTargetException ite)
        {
            CtUtilityLogger.e(TAG, "isConnected:" + ite.toString());
        }
        catch (NullPointerException npe)
        {
           CtUtilityLogger.e(TAG, "isConnected:" + npe.toString());
        }
        return ret;
    }

    /**
     * Starts a connection to the device and returns the platform's boolean result. Neither handle
     * is null-checked, so a failed lookup shows up as a caught NullPointerException and a false
     * result.
     */
    public boolean connectHeadset(BluetoothDevice device)
    {
        Boolean ret = false;
        try
        {
            if(isSDK11Onwards())
            {
                ret = (Boolean)s_connectSDK11.invoke(m_bluetoothHeadset, device);
            }
            else
            {
                ret = (Boolean)s_connectHeadsetSDK8.invoke(m_bluetoothHeadset, device);
            }
            CtUtilityLogger.i(TAG, "connectHeadset:" + ret);
        }
        catch (IllegalArgumentException iae)
        {
            CtUtilityLogger.e(TAG, "connectHeadset:" + iae.toString());
        }
        catch (IllegalAccessException iace)
        {
            CtUtilityLogger.e(TAG, "connectHeadset:" + iace.toString());
        }
        catch (InvocationTargetException ite)
        {
            CtUtilityLogger.e(TAG, "connectHeadset:" + ite.toString());
        }
        catch (NullPointerException npe)
        {
            CtUtilityLogger.e(TAG, "connectHeadset:" + npe.toString());
        }
        return ret;
    }

    /**
     * Disconnects whatever headset is currently connected, choosing one of three paths by SDK
     * level.
     */
    public boolean disconnectCurrentHeadset()
    {
        Boolean ret = false;
        try
        {
            if(isSDK11Onwards())
            {
                //for each connected device -> disconnect
                ArrayList<BluetoothDevice> devices = (ArrayList<BluetoothDevice>)s_getConnectedDevicesSDK11.invoke(m_bluetoothHeadset, (Object[])null);
                for (BluetoothDevice device : devices)
                {
                    // ret is overwritten each pass, so the result reflects only the last device;
                    // for two devices returning false then true, the method returns true. An empty
                    // list leaves ret false.
                    ret = (Boolean)s_disconnectSDK11.invoke(m_bluetoothHeadset, device);
                }
            }
            else if (isSDK10Onwards())
            {
                // The getCurrentHeadset handle is filled on the below-HONEYCOMB path, which
                // includes GINGERBREAD_MR1.
                BluetoothDevice device = (BluetoothDevice)s_getCurrentHeadsetSDK8.invoke(m_bluetoothHeadset, (Object[])null);
                if (null != device)
                {
                    ret = (Boolean)s_disconnectHeadsetSDK10.invoke(m_bluetoothHeadset, device);
                }
                else
                {
                    // No current headset means nothing needs disconnecting, which counts as
                    // success.
                    ret = true;
                }
            }
            else
            {
                // The oldest signature takes no device and disconnects the current headset.
                ret = (Boolean)s_disconnectHeadsetSDK8.invoke(m_bluetoothHeadset, (Object[])null);
            }
            CtUtilityLogger.i(TAG, "disconnectCurrentHeadset:" + ret);
        }
        catch (IllegalArgumentException iae)
        {
            CtUtilityLogger.e(TAG, "disconnectCurrentHeadset:" + iae.toString());
        }
        catch (IllegalAccessException iace)
        {
            CtUtilityLogger.e(TAG, "disconnectCurrentHeadset:" + iace.toString());
        }
        catch (InvocationTargetException ite)
        {
            CtUtilityLogger.e(TAG, "disconnectCurrentHeadset:" + ite.toString());
        }
        catch (NullPointerException npe)
        {
            CtUtilityLogger.e(TAG, "disconnectCurrentHeadset:" + npe.toString());
        }
        return ret;
    }

    /**
     * Disconnects one specific device. From GINGERBREAD_MR1 the device is passed directly.
     */
    public boolean disconnectHeadset(BluetoothDevice device)
    {
        Boolean ret = false;
        try
        {
            if(isSDK11Onwards())
            {
                ret = (Boolean)s_disconnectSDK11.invoke(m_bluetoothHeadset, device);
            }
            else if (isSDK10Onwards())
            {
                ret = (Boolean)s_disconnectHeadsetSDK10.invoke(m_bluetoothHeadset, device);
            }
            else
            {
                // The oldest disconnect takes no device and would drop whichever headset is
                // current, so it runs only if the given device is the connected one; otherwise the
                // method returns false without acting.
                if (isConnected(device))
                {
                    ret = (Boolean)s_disconnectHeadsetSDK8.invoke(m_bluetoothHeadset, (Object[])null);
                }
            }
            CtUtilityLogger.i(TAG, "disconnectHeadset:" + ret);
        }
        catch (IllegalArgumentException iae)
        {
            CtUtilityLogger.e(TAG, "disconnectHeadset:" + iae.toString());
        }
        catch (IllegalAccessException iace)
        {
            CtUtilityLogger.e(TAG, "disconnectHeadset:" + iace.toString());
        }
        catch (InvocationTargetException ite)
        {
            CtUtilityLogger.e(TAG, "disconnectHeadset:" + ite.toString());
        }
        catch (NullPointerException npe)
        {
            CtUtilityLogger.e(TAG, "disconnectHeadset:" + npe.toString());
        }

        return ret;
    }

    /**
     * Sets the device's priority through the one handle looked up on every SDK level, for example
     * PRIORITY_ON (100). The int is boxed into the invoke arguments.
     */
    public boolean setPriority(BluetoothDevice device, int priority)
    {
        Boolean ret = false;
        try
        {
            ret = (Boolean)s_setPrioritySDK8 .invoke(m_bluetoothHeadset, device, priority);
            CtUtilityLogger.i(TAG, "setPriority:" + ret);
        }
        catch (IllegalArgumentException iae)
        {
            CtUtilityLogger.e(TAG, "setPriority:" + iae.toString());
        }
        catch (IllegalAccessException iace)
        {
            CtUtilityLogger.e(TAG, "setPriority:" + iace.toString());
        }
        catch (InvocationTargetException ite)
        {
            CtUtilityLogger.e(TAG, "setPriority:" + ite.toString());
        }
        catch (NullPointerException npe)
        {
            CtUtilityLogger.e(TAG, "setPriority:" + npe.toString());
        }

        return ret;
    }
}
