/*
 * Answers whether an A2DP audio device is connected by reaching the platform's hidden A2DP
 * interface through reflection. initialize first looks up the bluetooth_a2dp binder through
 * ServiceManager and wraps it. When no binder is returned, it instead builds a BluetoothA2dp
 * object through its non-public constructor. It then caches the state query method that matches
 * the SDK level. isConnected invokes that cached method and counts the connected and playing
 * states as connected. setContext must be called first when the constructor path is taken, because
 * that path passes sContext.
 */
package svc.creative.aidlservice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class BluetoothA2dpHelper {

 private static final String TAG = "BluetoothA2dpHelper";

 /**
  * The A2DP object that the cached Method instances are invoked on; set by initialize.
  */
 private static Object s_iBluetoothA2dp = null;
 private static Method s_getConnectionStateMethodSDK11 = null;
 private static Method s_getSinkStateMethodSDK8 = null;
 /**
  * Becomes true once an A2DP object is obtained, even if no state method was found. After that,
  * later calls do not retry, and isConnected then returns false.
  */
 private static boolean s_initialized = false;
 private static Context sContext = null;

 /**
  * Compared against the Integer returned by the reflected state method.
  */
 final static int STATE_DISCONNECTED = 0;  // BluetoothA2dp.STATE_DISCONNECTED
 final static int STATE_CONNECTING   = 1;  // BluetoothProfile.STATE_CONNECTING
 final static int STATE_CONNECTED    = 2;  // BluetoothProfile.STATE_CONNECTED
 final static int STATE_DISCONNECTING= 3;  // BluetoothProfile.STATE_DISCONNECTING
 /**
  * Counted as connected alongside STATE_CONNECTED by isConnected.
  */
 final static int STATE_PLAYING      = 4;

 private static boolean isSDK11Onwards(){
     return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
 }
 public static void setContext(Context context){
     sContext = context;
 }


 /**
  * Returns false when neither path yields an object, and the next call tries again. Reflection
  * failures during setup are caught and logged rather than thrown.
  */
 private static boolean initialize(){
     if(!s_initialized){
         try{
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getDeclaredMethod("getService", new Class[] {String.class});

            IBinder binder = (IBinder) getServiceMethod.invoke(null, new Object[] {"bluetooth_a2dp"});
            Class currentClass = null;
            if(null != binder){
                // Get class for the IBluetoothA2dp interface.
                Class bluetoothA2dpClass = Class.forName("android.bluetooth.IBluetoothA2dp");

                // Obtain an inner class handle.
                Class arr [] = bluetoothA2dpClass.getDeclaredClasses();

                // Takes the first declared nested class and expects it to declare asInterface. If
                // it does not, the NoSuchMethodException is caught below and initialization fails.
                Class iBluetoothA2dpStubClass = arr[0];
                // Obtain a handle to the asInterface method and make it accessible.
                Method asInterfaceMethod = iBluetoothA2dpStubClass.getDeclaredMethod("asInterface", new Class[] { IBinder.class });
                asInterfaceMethod.setAccessible(true);

                // Obtain an IBluetoothA2dp object for the binder.
                s_iBluetoothA2dp = asInterfaceMethod.invoke(null, binder);
                currentClass = s_iBluetoothA2dp.getClass();
            }else{
                Class bluetoothA2dpClass = Class.forName("android.bluetooth.BluetoothA2dp");
                Class listenerClass = Class.forName("android.bluetooth.BluetoothProfile$ServiceListener");
                Class [] interfaceArray = {listenerClass};
                // The listener proxy returns null for every callback, so the BluetoothA2dp object
                // gets a listener that ignores service connect and disconnect events.
                InvocationHandler handler=new InvocationHandler()  {
                    @Override
                    public Object invoke(Object proxy,Method method,Object[] args) throws Throwable   {
                          return null;
                      }  
                  } ;
                try {
                    Object object = Proxy.newProxyInstance(listenerClass.getClass().getClassLoader(),interfaceArray,handler);
                    Constructor constructor = bluetoothA2dpClass.getDeclaredConstructor(Context.class, 
                        Class.forName("android.bluetooth.BluetoothProfile$ServiceListener"));
                    try {
                        // Needed because the BluetoothA2dp constructor is not public.
                        constructor.setAccessible(true);
                        s_iBluetoothA2dp = constructor.newInstance(sContext, 
                            Class.forName("android.bluetooth.BluetoothProfile$ServiceListener").cast(object));
                        currentClass = s_iBluetoothA2dp.getClass();
                    } catch (IllegalArgumentException e) {
                        CtUtilityLogger.e(TAG, e.toString());
                    } 
                }catch (ClassNotFoundException e) {
                    CtUtilityLogger.e(TAG, e.toString());
                }            
            }
            if(null != currentClass){
                // SDK 11 onwards looks up getConnectionState, and older levels look up
                // getSinkState. Both take a BluetoothDevice and return an int state.
                if(isSDK11Onwards()){
                    try {
                        s_getConnectionStateMethodSDK11 = currentClass.getDeclaredMethod("getConnectionState", new Class []{BluetoothDevice.class});
                    } catch (NoSuchMethodException e) {
                        CtUtilityLogger.e(TAG, "initialize() " + e.toString());
                    }
                }else{
                    try {
                        s_getSinkStateMethodSDK8 = currentClass.getDeclaredMethod("getSinkState", new Class []{BluetoothDevice.class});
                    } catch (NoSuchMethodException e) {
                        CtUtilityLogger.e(TAG, "initialize() " + e.toString());
                    }
                }            
                s_initialized = true;
            }
         } catch (Exception e) {
             CtUtilityLogger.e(TAG, "initialize() " + e.toString());
         } 
     }
     return s_initialized;
 }

 static public boolean isConnected(BluetoothDevice device){
     boolean bConnected = false;
     if(initialize()){
         if(isSDK11Onwards()){
             if(null != s_getConnectionStateMethodSDK11){
                 try {
                     // A null result would fail on unboxing, be caught below and give false. For
                     // example, a result of 2 or 4 sets true, while 1 or 3 leaves it false.
                     Integer iState = (Integer ) s_getConnectionStateMethodSDK11.invoke(s_iBluetoothA2dp, new Object[]{device});
                     CtUtilityLogger.v(TAG, "getConnectionState() - "+ device.getName() + ":" +iState);
                     if(iState == STATE_CONNECTED || iState == STATE_PLAYING){
                         bConnected = true;
                     }
                 } catch (InvocationTargetException e) {
                     // The cause is the exception thrown inside the invoked method itself, which
                     // InvocationTargetException only wraps.
                     Throwable e2 = e.getCause();
                     CtUtilityLogger.e(TAG, "getConnectionState() - " + e.toString() + " " + e2.getMessage());
                 } catch (Exception e) {
                     CtUtilityLogger.e(TAG, "getConnectionState() - " + e.toString());
                 } 
             }
         }else{
             if(null != s_getSinkStateMethodSDK8){
                 try {
                     Integer iState = (Integer) s_getSinkStateMethodSDK8.invoke(s_iBluetoothA2dp, device);
                     if(iState == STATE_CONNECTED || iState == STATE_PLAYING){
                         bConnected = true;
                     }
                 } catch (InvocationTargetException e) {
                     Throwable e2 = e.getCause();
                     CtUtilityLogger.e(TAG, "getSinkState() - " + e.toString() + " " + e2.getMessage());
                 } catch (Exception e) {
                     CtUtilityLogger.e(TAG, "getSinkState() - " + e.toString());
                 } 
             }
         }
     }
     return bConnected;
 }
}
