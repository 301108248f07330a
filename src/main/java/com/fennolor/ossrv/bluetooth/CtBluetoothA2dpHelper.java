/*
 * Wraps the A2DP Bluetooth audio profile in static methods that read and change a sink device's
 * connection, priority and suspend state on Android releases before and after SDK 11. Each
 * operation first calls initialize(), which keeps trying until it succeeds. initialize() gets a
 * receiver object in one of two ways: from the "bluetooth_a2dp" system service binder through the
 * interface's asInterface, or, when that binder is absent, by building BluetoothA2dp reflectively
 * from sContext and a dynamic-proxy listener. It then looks up, by name, the methods present for
 * the running SDK level and caches them as Method fields that are invoked on s_iBluetoothA2dp. On
 * SDK 11 and up, isConnected and getSinkState use mA2dpProxy instead, which setContext requests
 * asynchronously, so setContext must run first. Most failures are logged and turned into false,
 * null, STATE_DISCONNECTED or PRIORITY_OFF.
 */
package com.fennolor.ossrv.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.IBinder;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * All members are static, so the cached receiver, Method handles, profile proxy and fallback state
 * are shared by every caller in the package.
 */
class CtBluetoothA2dpHelper {
	private static final String TAG = "CtBluetoothA2dpHelper";
	
    /**
     * These values match the connection states defined by BluetoothProfile, so a state from
     * getConnectionState can be compared with them directly.
     */
    static final int STATE_DISCONNECTED = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 2;
    static final int STATE_DISCONNECTING = 3;
    /**
     * Priority values for setSinkPriority and getSinkPriority; getSinkPriority returns
     * PRIORITY_OFF whenever it cannot read a real value.
     */
    public static final int PRIORITY_OFF = 0;
    public static final int PRIORITY_ON = 100;
    public static final int PRIORITY_AUTO_CONNECT = 1000;
    public static final int PRIORITY_UNDEFINED = -1;
    
    
    // For SDK 11 onwards
    static final int STATE_PLAYING = 10;
    /**
     * Taken once when the class loads; it is null on a device without Bluetooth, and setContext
     * then skips the proxy request.
     */
    static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    
    /**
     * Written only by the listener in setContext, so it stays null until the service connects and
     * becomes null again if the service disconnects.
     */
    static BluetoothA2dp mA2dpProxy = null;
    
    // For SDK 8 onwards
    static final int STATE_PLAYING_SDK8 = 4;
    /**
     * Receiver for every cached Method: either the interface object wrapping the system binder or
     * a reflectively built BluetoothA2dp.
     */
    private static Object s_iBluetoothA2dp;
    /**
     * Filled once by initialize. Only the SDK 11 set or only the SDK 8 set is looked up, depending
     * on the running level. Any method not found stays null, and every caller checks for null
     * before invoking.
     */
    private static Method s_connectMethodSDK11;
    private static Method s_disconnectMethodSDK11;
    private static Method s_getConnectionStateMethodSDK11;
    private static Method s_getConnectedDevicesMethodSDK11;
    private static Method s_connectSinkMethodSDK8;
    private static Method s_disconnectSinkMethodSDK8;
    private static Method s_getSinkStateMethodSDK8;
    private static Method s_getConnectedSinksMethodSDK8;
    private static Method s_getNonDisconnectedSinksMethodSDK8;
    private static Method s_setSinkPriorityMethodSDK8;
    private static Method s_getSinkPriorityMethodSDK8;
    /**
     * Suspend and resume are looked up at every SDK level, unlike the fields above.
     */
    private static Method s_suspendSinkMethod;
    private static Method s_resumeSinkMethod;
	/**
     * Checks whether if it is an Android OS level of SDK 11 or above
     * 
     * @return isSDK11Onwards
     */
	private static boolean isSDK11Onwards()
	{
		boolean isSDK11Onwards = false;
		
		// HONEYCOMB is API level 11, so this is true on SDK 11 and every later level.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			isSDK11Onwards = true;
		
		return isSDK11Onwards;
	}
	
	
	/**
	 * Set only after a receiver class has been found. While it is false, every public call repeats
	 * the whole lookup.
	 */
	private static boolean s_initialized = false;
	/**
	 * When true, suspendSink and resumeSink drive the sink through AudioManager parameters instead
	 * of reflected methods.
	 */
	private static boolean sInternalSuspendResumeHandling = false;
	private static Context sContext = null;
	/**
	 * Call this before any other method. initialize() passes sContext to the BluetoothA2dp
	 * constructor and uses it to get the AudioManager. The profile proxy is requested only while
	 * mA2dpProxy is still null, and only on a device with Bluetooth.
	 */
	public static void setContext(Context context)
	{
		CtBluetoothA2dpHelper.sContext = context;
		if(isSDK11Onwards())
		{
			if(mA2dpProxy == null && mBluetoothAdapter != null)
			{
				// The listener is called later, on connection, so mA2dpProxy is still null when
				// this method returns.
				mBluetoothAdapter.getProfileProxy(sContext, new BluetoothProfile.ServiceListener() {
						@Override
						public void onServiceDisconnected(int profile)
						{
							// Clearing the proxy sends isConnected and getSinkState back to their
							// null-proxy branches.
							mA2dpProxy = null;
							
							// for debugging
							CtUtilityLogger.d(TAG, "A2DP DISCONNECTED");
						}
						
						@Override
						public void onServiceConnected(int profile, BluetoothProfile proxy)
						{
							// The cast holds because the proxy was requested for
							// BluetoothProfile.A2DP.
							mA2dpProxy = (BluetoothA2dp) proxy;
							
							// for debugging
							CtUtilityLogger.d(TAG, "A2DP CONNECTED");
						}
					}, BluetoothProfile.A2DP);
			}
		}
	}
	
	/**
	 * Returns s_initialized. Any exception is caught and logged with the flag left false, so the
	 * next public call tries again from the start.
	 */
	private static boolean initialize()
	{
		if(s_initialized == false)
		{
			Class<?> receiverClass = null;
			try
			{
				// ServiceManager is reached by name through reflection. getService returns null
				// when no binder is registered under "bluetooth_a2dp", and that choice selects one
				// of the two paths below.
				Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
				Method getServiceMethod = serviceManagerClass.getDeclaredMethod("getService", String.class);
				
				IBinder bluetoothA2dpService = (IBinder) getServiceMethod.invoke(null, "bluetooth_a2dp");
				
				if(bluetoothA2dpService == null)
				{
					// Without a binder, the receiver is a BluetoothA2dp built through its
					// non-public (Context, ServiceListener) constructor.
					Class<?> profileClass = Class.forName("android.bluetooth.BluetoothA2dp");
					// get the dynamic proxy interface
					Class<?> listenerClass = Class.forName("android.bluetooth.BluetoothProfile$ServiceListener");
					
					// 1st arg is access to the classloader, 
					// 2nd an array of classes for the proxy class to implement, 
					// 3rd is the invocation handler
					Class<?>[] ifcs = {listenerClass};
					// The dynamic proxy sends every listener call to this shared handler instance.
					CtBluetoothGenericInvocationHandler innvocationHandler = CtBluetoothGenericInvocationHandler.instance();
					try 
					{
						Object listenerObject = Proxy.newProxyInstance(listenerClass.getClass().getClassLoader(), ifcs, innvocationHandler);
						
						
						// get the constructor with the generic signature and invoke it with the casted object
						Constructor<?> constructor = profileClass.getDeclaredConstructor(Context.class, Class.forName("android.bluetooth.BluetoothProfile$ServiceListener"));
						
						try 
						{
							//make the accessible flag true since it is not a public method
							constructor.setAccessible(true);
							// sContext is passed straight to the constructor, so setContext must
							// already have run. The cast only checks that the proxy implements
							// ServiceListener.
							s_iBluetoothA2dp = constructor.newInstance(sContext, Class.forName("android.bluetooth.BluetoothProfile$ServiceListener").cast(listenerObject));
							receiverClass = s_iBluetoothA2dp.getClass();
						}
						catch (IllegalArgumentException e) 
						{
							// Only IllegalArgumentException is handled here. receiverClass then
							// stays null and no methods are resolved; other reflective exceptions
							// reach the outer catch.
							CtUtilityLogger.e(TAG, e.toString());
						}
					} 
					catch (ClassNotFoundException e) 
					{
						CtUtilityLogger.e(TAG, e.toString());
					}
				}
				else
				{
					// With a binder, the first nested class declared by IBluetoothA2dp is taken as
					// the holder of the static asInterface(IBinder) that wraps the binder.
					Class<?> stubClass = Class.forName("android.bluetooth.IBluetoothA2dp");
	                Class<?>[] declaredClasses = stubClass.getDeclaredClasses();
	                Class<?> iBluetoothA2dpClass = declaredClasses[0];
	                
	                Method asInterfaceMethod = iBluetoothA2dpClass.getDeclaredMethod("asInterface", IBinder.class);
	                asInterfaceMethod.setAccessible(true);
	                
	                s_iBluetoothA2dp = asInterfaceMethod.invoke(null, bluetoothA2dpService);
	            
	                receiverClass = s_iBluetoothA2dp.getClass();
				}
				
				// A null receiverClass means neither path produced an object, so nothing is cached
				// and s_initialized stays false.
				if(receiverClass != null)
				{
					// Each lookup has its own try, so a missing method leaves only its own field
					// null while the others still resolve.
					if(isSDK11Onwards())							
					{
						try
						{
		                	// getDeclaredMethod finds only methods declared on the receiver's own
		                	// class, not inherited ones.
		                	s_connectMethodSDK11 = receiverClass.getDeclaredMethod("connect", new Class[]{BluetoothDevice.class});
						}
		    			catch(NoSuchMethodException e)
						{ 
		    				CtUtilityLogger.e(TAG, "initialize() " + e.toString());
						}
						
						try
						{
							s_disconnectMethodSDK11 = receiverClass.getDeclaredMethod("disconnect", new Class[]{BluetoothDevice.class});
						}
		    			catch(NoSuchMethodException e)
						{ 
		    				CtUtilityLogger.e(TAG, "initialize() " + e.toString());
						}
						
						try
						{
							s_getConnectionStateMethodSDK11 = receiverClass.getDeclaredMethod("getConnectionState", new Class[]{BluetoothDevice.class});
						}
		    			catch(NoSuchMethodException e)
						{				    		
		    				CtUtilityLogger.e(TAG, "initialize() " + e.toString());
						}
						
						try
						{
							s_getConnectedDevicesMethodSDK11 = receiverClass.getDeclaredMethod("getConnectedDevices", new Class[]{});
						}
		    			catch(NoSuchMethodException e)
						{					    		
		    				CtUtilityLogger.e(TAG, "initialize() " + e.toString());
						}
					}
					else
					{
						// Below SDK 11 the sink-named methods are looked up instead; the SDK 11
						// fields stay null for good.
						try
						{
		                	s_connectSinkMethodSDK8 = receiverClass.getDeclaredMethod("connectSink", new Class[]{BluetoothDevice.class});
						}
		    			catch(NoSuchMethodException e)
						{ 
		    				CtUtilityLogger.e(TAG, "initialize() " + e.toString());
						}
						
						try
						{
							s_disconnectSinkMethodSDK8 = receiverClass.getDeclaredMethod("disconnectSink", new Class[]{BluetoothDevice.class});
						}
		    			catch(NoSuchMethodException e)
						{ 
		    				CtUtilityLogger.e(TAG, "initialize() " + e.toString());
						}
						
						try
						{
							s_getSinkStateMethodSDK8 = receiverClass.getDeclaredMethod("getSinkState", new Class[]{BluetoothDevice.class});
						}
		    			catch(NoSuchMethodException e)
						{				    		
		    				CtUtilityLogger.e(TAG, "initialize() " + e.toString());
						}
						
						try
						{
							s_getConnectedSinksMethodSDK8 = receiverClass.getDeclaredMethod("getConnectedSinks", new Class[]{});
						}
		    			catch(NoSuchMethodException e)
						{					    		
		    				CtUtilityLogger.e(TAG, "initialize() " + e.toString());
						}
						try
						{
							s_getNonDisconnectedSinksMethodSDK8 = receiverClass.getDeclaredMethod("getNonDisconnectedSinks", new Class[]{});
						}
		    			catch(NoSuchMethodException e)
						{					    		
		    				CtUtilityLogger.e(TAG, "initialize() " + e.toString());
						}
						
						try
						{
							// The int.class parameter lets setSinkPriority pass an autoboxed
							// Integer, which invoke unboxes.
							s_setSinkPriorityMethodSDK8 = receiverClass.getDeclaredMethod("setSinkPriority", new Class[]{BluetoothDevice.class, int.class});
						}
		    			catch(NoSuchMethodException e)
						{					    		
		    				CtUtilityLogger.e(TAG, "initialize() " + e.toString());
						}
						
						try
						{
							s_getSinkPriorityMethodSDK8 = receiverClass.getDeclaredMethod("getSinkPriority", new Class[]{BluetoothDevice.class});
						}
		    			catch(NoSuchMethodException e)
						{					    		
		    				CtUtilityLogger.e(TAG, "main initialize() " + e.toString());
						}
														
					}
					
					try
					{
						s_suspendSinkMethod = receiverClass.getDeclaredMethod("suspendSink", new Class[]{BluetoothDevice.class});
					}
					catch(NoSuchMethodException e)
					{
						CtUtilityLogger.e(TAG, "initialize() " + e.toString());
					}
					
					try
					{
						s_resumeSinkMethod = receiverClass.getDeclaredMethod("resumeSink", new Class[]{BluetoothDevice.class});
					}
					catch(NoSuchMethodException e)
					{
						CtUtilityLogger.e(TAG, "initialize() " + e.toString());
					}
					
					// fall back to suspending/resuming through the audio manager
					if(bluetoothA2dpService== null && s_suspendSinkMethod == null && s_resumeSinkMethod == null)
					{
						sInternalSuspendResumeHandling = true;
						sAudioManager = (AudioManager)sContext.getSystemService(Context.AUDIO_SERVICE);
					}
					
					// This is reached even if some lookups failed; each operation later checks its
					// own Method field.
					s_initialized = true;
				}
				
			}
			catch(Exception e)
			{
				// Exceptions from the ServiceManager and asInterface steps also end here.
				CtUtilityLogger.e(TAG, "initialize() " + e.toString());
			}
		}
		
		return s_initialized;
	}
	
	/** Whether the device is connected */
	static boolean isConnected(BluetoothDevice device)
	{
		// On SDK 11 and up the answer comes from mA2dpProxy, so it is false until the profile
		// proxy has connected.
		if(initialize())
		{
			if(isSDK11Onwards())
			{
				if(mA2dpProxy !=null)
				{
					boolean isConnected = false;
					try
					{
						int state = mA2dpProxy.getConnectionState(device);
						// A playing sink counts as connected: a state of 2 or 10 gives true, while
						// 1 (connecting) gives false.
						if (state ==CtBluetoothA2dpHelper.STATE_CONNECTED ||
							state == CtBluetoothA2dpHelper.STATE_PLAYING) {
							isConnected = true;
						}
						
						CtUtilityLogger.i(TAG, "isConnected() - state: " + state + " isConnected: " + isConnected);
						
						return isConnected;
					}
					catch(Exception e)
					{
						// After an exception the method falls through to the final false.
						CtUtilityLogger.e(TAG, "getConnectionState() - " + e.toString());
					}
				}
				else
				{
					CtUtilityLogger.e(TAG, "mA2dpProxy is null - isConnected(): false");
				
				}
			}
			else
			{
				if(s_getSinkStateMethodSDK8 != null)
				{
					try
					{
						// The reflected call returns an Integer, and intValue unboxes it for the
						// comparisons.
						Integer state = (Integer)s_getSinkStateMethodSDK8.invoke(s_iBluetoothA2dp, new Object[] {device});
						
						// Below SDK 11 the playing state is 4, so both 2 and 4 mean connected.
						if(state.intValue() == STATE_CONNECTED || 
								state.intValue() == CtBluetoothA2dpHelper.STATE_PLAYING_SDK8)
							return true;
					}
					catch (InvocationTargetException e) 
					{
						// InvocationTargetException wraps the exception thrown inside the invoked
						// method, and its cause message is logged with it.
						Throwable cause = e.getCause();
						CtUtilityLogger.e(TAG, "getSinkState() - " + e.toString() + " " + cause.getMessage());
					}
					catch(Exception e)
					{
						CtUtilityLogger.e(TAG, "getSinkState() - " + e.toString());
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Returns one of the STATE_ constants. A playing sink always reads as STATE_PLAYING, so an SDK
	 * 8 value of 4 comes back as 10. STATE_DISCONNECTED is returned when nothing can be read,
	 * including on SDK 11 while mA2dpProxy is null.
	 */
	static int getSinkState(BluetoothDevice device)
	{
		if(initialize())
		{
			if(isSDK11Onwards())
			{
				if(mA2dpProxy !=null)
				{
					// This call is outside any try, so an exception from getConnectionState
					// reaches the caller. The connection state never reports playing, so a
					// connected sink that plays is mapped to STATE_PLAYING here.
					int state = mA2dpProxy.getConnectionState(device);
					if( state == STATE_CONNECTED && mA2dpProxy.isA2dpPlaying(device) )
						state = STATE_PLAYING;
					return state;
				}
			}
			else
			{
				if( s_getSinkStateMethodSDK8 != null )
				{
					try 
					{
						Integer state = (Integer) s_getSinkStateMethodSDK8.invoke(s_iBluetoothA2dp, new Object[] {device});

						// The Integer is unboxed for the comparison and boxed again when replaced
						// with STATE_PLAYING.
						if( state == STATE_PLAYING_SDK8 )
							state = STATE_PLAYING;

						return state;
					} 
					catch (InvocationTargetException e) 
					{
						Throwable cause = e.getCause();
						CtUtilityLogger.e(TAG, "getSinkState() - " + e.toString() + " " + cause.getMessage());
					} 
					catch (Exception e) {
						CtUtilityLogger.e(TAG, "getSinkState() - " + e.toString());
					} 
				}
			}
		}
		return STATE_DISCONNECTED;
	}

	
    /**
     * Connect to a bluetooth device
     * @param device: bluetooth device to be connected
     * @return true if the device is already connected or the connect request succeeded, otherwise false.
     */
	static boolean connectSink(BluetoothDevice device)
	{
		// Returns true at once if isConnected says so. Otherwise the reflected connect call's
		// Boolean result is returned, and a failure gives false.
		if(initialize())
		{
			// On SDK 11 with no proxy yet, isConnected is false, so a connect request is still
			// sent.
			if(isConnected(device))
				return true;
			else
			{
				if(isSDK11Onwards())
				{
					if(s_connectMethodSDK11 != null)
					{
						try
						{
							// On SDK 11 the cached connect is invoked on s_iBluetoothA2dp, not on
							// mA2dpProxy.
							Boolean result = (Boolean)s_connectMethodSDK11.invoke(s_iBluetoothA2dp, new Object[] {device});
							CtUtilityLogger.d(TAG, "connect() - " + result.toString());
							return result;
						}
						catch (InvocationTargetException e) 
						{
							Throwable cause = e.getCause();
							CtUtilityLogger.e(TAG, "connect() - " + e.toString() + " " + cause.getMessage());
						}
						catch(Exception e)
						{
							CtUtilityLogger.e(TAG, "connect() - " + e.toString());
						}
					}
				}
				else
				{
					if( s_connectSinkMethodSDK8 != null )
					{
						try 
						{
							Boolean result = (Boolean)s_connectSinkMethodSDK8.invoke(s_iBluetoothA2dp, new Object[] {device});
							CtUtilityLogger.d(TAG, "connectSink() - " + result.toString());
							return result;
						} 
						catch (InvocationTargetException e) 
						{
							Throwable cause = e.getCause();
							CtUtilityLogger.e(TAG, "connectSink() - " + e.toString() + " " + cause.getMessage());
						} 
						catch (Exception e) {
							CtUtilityLogger.e(TAG, "connectSink() - " + e.toString());
						} 
					}
				}
			}
		}
		return false;
	}
	
    /** Disconnect to a bluetooth device
     * @param device: bluetooth device to be disconnected
     * @return true if the device is already disconnected or the disconnect request succeeded, otherwise false.
     */
	static boolean disconnectSink(BluetoothDevice device)
	{
		// A device that is not connected returns true with no request sent. On SDK 11 and up the
		// state is only known once the proxy has connected; until then the request is sent.
		if(initialize())
		{
			if(!isConnected(device) && (mA2dpProxy != null || !isSDK11Onwards()))
				return true;
			else
			{
				if(isSDK11Onwards())
				{
					if(s_disconnectMethodSDK11 != null)
					{
						try
						{
							// The result is the Boolean from the reflected call, unboxed on
							// return.
							Boolean result = (Boolean)s_disconnectMethodSDK11.invoke(s_iBluetoothA2dp, new Object[] {device});
							CtUtilityLogger.d(TAG, "disconnect() - " + result.toString());
							return result;
						}
						catch (InvocationTargetException e) 
						{
							Throwable cause = e.getCause();
							CtUtilityLogger.e(TAG, "disconnect() - " + e.toString() + " " + cause.getMessage());
						}
						catch(Exception e)
						{
							CtUtilityLogger.e(TAG, "disconnect() - " + e.toString());
						}
					}
				}
				else
				{
					if( s_disconnectSinkMethodSDK8 != null )
					{
						try 
						{
							Boolean result = (Boolean)s_disconnectSinkMethodSDK8.invoke(s_iBluetoothA2dp, new Object[] {device});
							CtUtilityLogger.d(TAG, "disconnectSink() - " + result.toString());
							return result;
						} 
						catch (InvocationTargetException e) 
						{
							Throwable cause = e.getCause();
							CtUtilityLogger.e(TAG, "disconnectSink() - " + e.toString() + " " + cause.getMessage());
						} 
						catch (Exception e) {
							CtUtilityLogger.e(TAG, "disconnectSink() - " + e.toString());
						} 
					}
				}
			}
		}
		
		return false;
	}

    /**
     * Get connected bluetooth devices
     *
     * @return connected bluetooth devices
     */
	@SuppressWarnings("unchecked")
	static List<BluetoothDevice> getConnectedSinks()
	{
		// Returns null, not an empty list, whenever initialization, the lookup or the call fails.
		if(initialize())
		{
			if(isSDK11Onwards())
			{
				if(s_getConnectedDevicesMethodSDK11 != null)
				{
					try
					{
						// On SDK 11 the returned list is passed back to the caller as it is.
						List<BluetoothDevice> devices = (List<BluetoothDevice>)s_getConnectedDevicesMethodSDK11.invoke(s_iBluetoothA2dp, new Object[] {});
						return devices;
					}
					catch (InvocationTargetException e) 
					{
						Throwable cause = e.getCause();
						CtUtilityLogger.e(TAG, "getConnectedDevices() - " + e.toString() + " " + cause.getMessage());
					}
					catch(Exception e)
					{
						CtUtilityLogger.e(TAG, "getConnectedDevices() - " + e.toString());
					}
				}
			}
			else
			{
				if( s_getConnectedSinksMethodSDK8 != null )
				{
					try 
					{
						BluetoothDevice[] devices = (BluetoothDevice[])s_getConnectedSinksMethodSDK8.invoke(s_iBluetoothA2dp, new Object[] {});

						// A null array is only logged, and the method then returns null at the
						// end.
						if( devices != null )
						{
							CtUtilityLogger.d(TAG, "getConnectedSinks() - have object " + devices.toString() + " count " + devices.length);
							// Arrays.asList gives a fixed-size list backed by the array, so
							// callers cannot add or remove devices.
							return Arrays.asList(devices);
						}
						else
							CtUtilityLogger.d(TAG, "getConnectedSinks()");

					} 
					catch (InvocationTargetException e) 
					{
						Throwable cause = e.getCause();
						CtUtilityLogger.e(TAG, "getConnectedSinks() - " + e.toString() + " " + cause.getMessage());
					} 
					catch (Exception e) {
						CtUtilityLogger.e(TAG, "getConnectedSinks() - " + e.toString());
					} 
				}
			}
		}

		return null;
	}

    /**
     * Get connected bluetooth devices and pending connection bluetooth devices
     *
     * @return connected bluetooth devices
     */
	static List<BluetoothDevice> getNonDisconnectedSinks()
	{
		// On SDK 11 and up this returns exactly what getConnectedSinks returns.
		if(initialize())
		{
			if(isSDK11Onwards())
			{
				return getConnectedSinks();
			}
			else
			{
				if( s_getNonDisconnectedSinksMethodSDK8 != null )
				{
					try 
					{
						BluetoothDevice[] devices = (BluetoothDevice[])s_getNonDisconnectedSinksMethodSDK8.invoke(s_iBluetoothA2dp, new Object[] {});

						if( devices != null )
						{
							CtUtilityLogger.d(TAG, "getNonDisconnectedSinks() - have object " + devices.toString() + " count " + devices.length);
							return Arrays.asList(devices);
						}
						else
							CtUtilityLogger.d(TAG, "getNonDisconnectedSinks()");

					} 
					catch (InvocationTargetException e) 
					{
						Throwable cause = e.getCause();
						CtUtilityLogger.e(TAG, "getNonDisconnectedSinks() - " + e.toString() + " " + cause.getMessage());
					} 
					catch (Exception e) {
						CtUtilityLogger.e(TAG, "getNonDisconnectedSinks() - " + e.toString());
					} 
				}
			}
		}

		return null;
	}

	
	/**
	 * Uses only the SDK 8 method. That field is never set on SDK 11 and up, so there this always
	 * returns false.
	 */
	static boolean setSinkPriority(BluetoothDevice device, int priority)
	{
		if(initialize())
		{
			if( s_setSinkPriorityMethodSDK8 != null )
			{
				try 
				{
					Boolean result = (Boolean)s_setSinkPriorityMethodSDK8.invoke(s_iBluetoothA2dp, new Object[] {device, priority});

					CtUtilityLogger.d(TAG, "setSinkPriority() - " + result.toString());
					return result;
				} 
				catch (InvocationTargetException e) 
				{
					Throwable cause = e.getCause();
					CtUtilityLogger.e(TAG, "setSinkPriority() - " + e.toString() + " " + cause.getMessage());
				} 
				catch (Exception e) {
					CtUtilityLogger.e(TAG, "setSinkPriority() - " + e.toString());
				} 
			}
		}
		return false;
	}
	
	/**
	 * Like setSinkPriority, this has no SDK 11 path, so it returns PRIORITY_OFF on SDK 11 and up.
	 */
	static int getSinkPriority(BluetoothDevice device)
	{
		if(initialize())
		{
			if( s_getSinkPriorityMethodSDK8 != null )
			{
				try 
				{
					Integer result = (Integer)s_getSinkPriorityMethodSDK8.invoke(s_iBluetoothA2dp, new Object[] {device});

					CtUtilityLogger.d(TAG, "getSinkPriority() - " + result.toString());
					return result;
				} 
				catch (InvocationTargetException e) 
				{
					Throwable cause = e.getCause();
					CtUtilityLogger.e(TAG, "getSinkPriority() - " + e.toString() + " " + cause.getMessage());
				} 
				catch (Exception e) {
					CtUtilityLogger.e(TAG, "getSinkPriority() - " + e.toString());
				} 
			}
		}
		return PRIORITY_OFF;
	}
	
	/**
	 * Uses the reflected suspendSink when it was found. Otherwise it uses the AudioManager
	 * fallback if initialize enabled it, and returns false when neither applies.
	 */
	static boolean suspendSink(BluetoothDevice device)
	{
		if(initialize())
		{
			if( s_suspendSinkMethod != null )
			{
				try 
				{
					Boolean result = (Boolean)s_suspendSinkMethod.invoke(s_iBluetoothA2dp, new Object[] {device});

					CtUtilityLogger.d(TAG, "suspendSink() - " + result.toString());
					return result;
				} 
				catch (InvocationTargetException e) 
				{
					Throwable cause = e.getCause();
					CtUtilityLogger.e(TAG, "suspendSink() - " + e.toString() + " " + cause.getMessage());
				} 
				catch (Exception e) 
				{
					CtUtilityLogger.e(TAG, "suspendSink() - " + e.toString());
				} 
			}
			else if( sInternalSuspendResumeHandling )
			{
				return internalSuspendSink(device);
			}
		}
		return false;
	}
	
	/**
	 * Mirrors suspendSink: the reflected resumeSink comes first, then the AudioManager fallback,
	 * then false.
	 */
	static boolean resumeSink(BluetoothDevice device)
	{
		if(initialize())
		{
			if( s_resumeSinkMethod != null )
			{
				try 
				{
					Boolean result = (Boolean)s_resumeSinkMethod.invoke(s_iBluetoothA2dp, new Object[] {device});

					CtUtilityLogger.d(TAG, "resumeSink() - " + result.toString());
					return result;
				} 
				catch (InvocationTargetException e) 
				{
					Throwable cause = e.getCause();
					CtUtilityLogger.e(TAG, "resumeSink() - " + e.toString() + " " + cause.getMessage());
				} 
				catch (Exception e) 
				{
					CtUtilityLogger.e(TAG, "resumeSink() - " + e.toString());
				} 
			}
			else if( sInternalSuspendResumeHandling )
			{
				return internalResumeSink(device);
			}
		}
		return false;
	}
	
	/**
	 * Target state of the last fallback request: STATE_CONNECTED for suspend, STATE_PLAYING for
	 * resume.
	 */
	private static int sTargetA2dpState = STATE_DISCONNECTED;
	/**
	 * Set only when the fallback is enabled, so it is non-null whenever the internal methods run.
	 */
	private static AudioManager sAudioManager;
	/**
	 * Synchronized on the class, so setting the target and checking it cannot interleave with a
	 * concurrent resume. The current state is read before the target changes.
	 */
	private static synchronized boolean internalSuspendSink(BluetoothDevice device)
	{
		int sinkState = CtBluetoothA2dpHelper.getSinkState(device);
		sTargetA2dpState = STATE_CONNECTED;
		return checkSinkSuspendState(sinkState);
	}
	
	private static synchronized boolean internalResumeSink(BluetoothDevice device)
	{
		// getSinkState maps a playing sink to STATE_PLAYING, so a sink that is already playing
		// needs no parameter change.
		int sinkState = CtBluetoothA2dpHelper.getSinkState(device);
		sTargetA2dpState = STATE_PLAYING;
		return checkSinkSuspendState(sinkState);
	}
	
	/**
	 * Compares the sink's current state with sTargetA2dpState. If state 10 (playing) meets target
	 * 2, A2dpSuspended is set to true. If state 2 meets target 10, it is set to false. Equal
	 * states return true with no change, and any other pair, such as a disconnected sink, returns
	 * false. It is called only from the synchronized methods above.
	 */
	private static boolean checkSinkSuspendState(int state)
	{
		if( state != sTargetA2dpState )
		{
			if( state == STATE_PLAYING && sTargetA2dpState == STATE_CONNECTED )
			{
				sAudioManager.setParameters("A2dpSuspended=true");
			}
			else if( state == STATE_CONNECTED && sTargetA2dpState == STATE_PLAYING )
			{
				sAudioManager.setParameters("A2dpSuspended=false");
			}
			else
			{
				return false;
			}
		}
		
		return true;
	}
}
