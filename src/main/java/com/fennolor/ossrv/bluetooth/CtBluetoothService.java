/*
 * Runs Bluetooth device jobs one at a time on the IntentService worker thread: connect,
 * disconnect, profile init, discovery start and stop, pairing, unpairing, and forwarding of
 * state-change callbacks. Callers use the static request methods, which pack a REQUEST_ code and
 * the device into an intent that onHandleIntent decodes and dispatches to a handler. Each device
 * handler looks up its wrapper in the shared static device manager, starts a job, then sleeps and
 * polls device or manager state until it succeeds or a fixed count of waits runs out. Successful
 * connects and disconnects are broadcast as ACTION_DEVICE_CONNECTED or ACTION_DEVICE_DISCONNECTED.
 * Timeouts and failures broadcast ACTION_REQUEST_ERROR with an ERROR_ code and the device.
 * Requests run serially, so a long wait delays every request queued behind it, including
 * state-change callbacks.
 */
package com.fennolor.ossrv.bluetooth;

import android.app.IntentService;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.List;

public class CtBluetoothService extends IntentService
{
	private static final String TAG = "CtBluetoothService";
	/**
	 * The request methods and onHandleIntent both pass this through
	 * CtUtilityIntent.getAppSpecificIntent, so the sender and the receiver compare the same
	 * string.
	 */
	private static final String ACTION_REQUEST = "com.fennolor.ossrv.bluetooth.intent.ACTION_REQUEST";
	/**
	 * Int extra holding one of the REQUEST_ codes below. On ACTION_REQUEST_ERROR broadcasts the
	 * same key holds an ERROR_ code instead.
	 */
	private static final String EXTRA_REQUEST = "com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST";
	public static final String ACTION_REQUEST_ERROR = "com.fennolor.ossrv.bluetooth.intent.ACTION_REQUEST_ERROR";
	/**
	 * Holds the same string as EXTRA_REQUEST, so a receiver reading either key gets the ERROR_
	 * code that the handlers store under EXTRA_REQUEST.
	 */
	public static final String EXTRA_ERROR = "com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST";
	/**
	 * Holds the new state for REQUEST_STATE_CHANGE_CALLBACK and the error value for
	 * REQUEST_STATE_CHANGE_ERROR_CALLBACK. onHandleIntent reads it back with -1 as the default.
	 */
	public static final String EXTRA_STATE="com.fennolor.ossrv.bluetooth..extra.EXTRA_STATE";	
	/**
	 * Code 0 is not a request, so an intent without EXTRA_REQUEST reaches the default branch and
	 * is ignored.
	 */
	private static final int REQUEST_CONNECT = 1;
	private static final int REQUEST_DISCONNECT = 2;
	private static final int REQUEST_INIT_PROFILE = 3;
	private static final int REQUEST_START_DISCOVERY = 4;
	private static final int REQUEST_STOP_DISCOVERY = 5;
	private static final int REQUEST_PAIRING = 6;
	private static final int REQUEST_UNPAIRING = 7;
	private static final int REQUEST_STATE_CHANGE_CALLBACK = 8;
	private static final int REQUEST_STATE_CHANGE_ERROR_CALLBACK = 9;
	/**
	 * Sent under EXTRA_REQUEST in ACTION_REQUEST_ERROR broadcasts to tell receivers which job
	 * failed.
	 */
	public static final int ERROR_CONNECT = 1;
	public static final int ERROR_DISCONNECT = 2;
	public static final int ERROR_PAIRING = 3;
	public static final int ERROR_UNPAIRING = 4;
	public static final int ERROR_INIT_PROFILE = 5;
	private static final int CALLBACK_WAIT_NUMWAITS_INIT_PROFILE = 5;
	/**
	 * 200 ms times 5 waits gives a 1000 ms budget for profile init. The init loop uses the count
	 * and the per-wait time, not this total.
	 */
	private static final int CALLBACK_WAIT_MAXTIME_INIT_PROFILE = ( 200 * CALLBACK_WAIT_NUMWAITS_INIT_PROFILE );
	private static final int CALLBACK_WAIT_NUMWAITS = 30;
	private static final int CALLBACK_WAIT_PERWAIT_TIME = 500;
	/**
	 * 500 ms times 30 waits gives about 15000 ms. That is the longest any connect stage,
	 * disconnect stage, discovery, pairing or unpairing poll loop waits.
	 */
	private static final int CALLBACK_WAIT_MAXTIME = (CALLBACK_WAIT_PERWAIT_TIME*CALLBACK_WAIT_NUMWAITS);	
	private static final int CALLBACK_WAIT_PERWAIT_TIME_INIT_PROFILE = 200;
	
	/**
	 * Static, so it is shared by every service instance in the process. It is created once in
	 * onCreate, and every handler uses it to map platform devices to wrappers or to control
	 * scanning.
	 */
	private static CtBluetoothDeviceManager s_BTDevManager=null;         
    /**
     * Sent on a successful connect or disconnect, made app specific, with the device under
     * BluetoothDevice.EXTRA_DEVICE.
     */
    static final String ACTION_DEVICE_CONNECTED = "com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_CONNECTED";
	static final String ACTION_DEVICE_DISCONNECTED = "com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_DISCONNECTED";
    
    public CtBluetoothService(String name) 
    {
        super(name);
    }
    
    /**
     * The no-argument constructor lets the platform create the service. The name passed up labels
     * the IntentService worker thread.
     */
    public CtBluetoothService() 
    {
        this("com.fennolor.ossrv.bluetooth.CtBluetoothService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. While a
     * handler below sleeps, every later request waits behind it.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	CtUtilityLogger.v(TAG, "onHandleIntent");
    	String action = intent.getAction();
    	if (action != null)
    	{
    		CtUtilityLogger.v(TAG, "onHandleIntent - action - " + action);
    		// Intents with any other action fall through and do nothing.
    		if (action.equals(CtUtilityIntent.getAppSpecificIntent(this, ACTION_REQUEST)))
    		{
    			int request =  intent.getIntExtra(EXTRA_REQUEST, 0);
    			// Absent for discovery requests, where btDev stays null and is never used.
    			BluetoothDevice btDev = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    			switch (request)
    			{
    				case REQUEST_CONNECT:
	    				// The manager lookup can return null for an unknown device. Each device
	    				// handler returns at once on null, without any broadcast.
	    				handlerConnect(s_BTDevManager.getBluetoothDeviceByBTDev(btDev));
	    				break;
    				case REQUEST_DISCONNECT:
	    				handlerDisconnect(s_BTDevManager.getBluetoothDeviceByBTDev(btDev));
	    				break;
    				case REQUEST_INIT_PROFILE:
	    				handlerInitProfile(s_BTDevManager.getBluetoothDeviceByBTDev(btDev));
	    				break;
    				case REQUEST_START_DISCOVERY:
    					handlerStartDiscovery();
    					break;
    				case REQUEST_STOP_DISCOVERY:
    					handlerStopDiscovery();
    					break;
    				case REQUEST_PAIRING:
    					handlerPairing(s_BTDevManager.getBluetoothDeviceByBTDev(btDev));
    					break;
    				case REQUEST_UNPAIRING:
    					handlerUnpairing(s_BTDevManager.getBluetoothDeviceByBTDev(btDev));
    					break;
    				case REQUEST_STATE_CHANGE_CALLBACK:
    					// State-change requests hand the raw platform device to the manager rather
    					// than a looked-up wrapper.
    					handlerStateChangeCallback(btDev, intent.getIntExtra(EXTRA_STATE,-1));
    					break;
    				case REQUEST_STATE_CHANGE_ERROR_CALLBACK:
    					handlerStateChangeErrorCallback(btDev, intent.getIntExtra(EXTRA_STATE,-1));
    					break;
    				default:
    					break;
    			}
    		}
    	}
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	CtUtilityLogger.v(TAG, "onCreate");
    	
    	// Only the first creation in a process initialises the manager; later instances reuse it
    	// as is.
    	if(s_BTDevManager == null)
    	{
    		s_BTDevManager = CtBluetoothDeviceManager.instance();
    		s_BTDevManager.init(getApplicationContext(), 1);
    	}
    }
    
    /**
     * Connects HFP first, then A2DP, polling after each. An A2DP connect returns early with
     * ACTION_DEVICE_CONNECTED. Otherwise the two results decide between a queued retry and an
     * ERROR_CONNECT broadcast.
     */
    private void handlerConnect(CtBluetoothDevice btDev)
    {
    	CtUtilityLogger.v(TAG, "handlerConnect");

    	int waitCount=0;
    	boolean connState=false;
    	int resultPhoneProfile=0,resultMediaProfile=0;
    	
    	if (btDev == null)
    		return;
    	
    	// Any running discovery is stopped and waited on first. This can add up to about 15 s
    	// before the connect begins.
    	handlerStopDiscovery();
        // connect HFP, if supported and the request was accepted
    	if (btDev.supportPhoneProfile() && btDev.jobHandlerConnectPhoneProfile())
    	{
    		// wait for connected callback, retrying the connect every 10 waits
    		waitCount=0;
    		connState = false;
    		// Polls every 500 ms, up to 30 times. At waitCount 0, 10 and 20, about 0.5 s, 5.5 s
    		// and 10.5 s in, the phone connect is requested again if it is still not connected.
    		while ((waitCount < CALLBACK_WAIT_NUMWAITS) && (connState == false))
    		{
    			try {
    				Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
    			}catch (InterruptedException e){
    			}
    	
    			connState = btDev.isConnectedPhone();
    			if (waitCount%10 == 0)
    			{
    				if (connState == false)
    					btDev.jobHandlerConnectPhoneProfile();
    			}
    			CtUtilityLogger.i(TAG,"handlerConnect - Headset Connect State:" + connState);
    			waitCount++;
    		}
    		
    		// Set to 0 once the wait ends, whether or not the phone profile connected. Only the
    		// branch below, taken when HFP is unsupported or the job is not accepted, marks it as
    		// failed.
    		resultPhoneProfile = 0;
    	}
    	else
    	{
    		resultPhoneProfile = 1;
    	}
    	

        // connect A2DP
    	if (btDev.jobHandlerConnectMediaProfile())
    	{
	    	// The previous state is kept so a transition can be logged and a drop from CONNECTING
	    	// to DISCONNECTED can be caught.
	    	int prevState = CtBluetoothA2dpHelper.getSinkState(btDev.getBluetoothDevice());
	    	int currentState;
	    	waitCount=0;
	    	while ((waitCount < CALLBACK_WAIT_NUMWAITS))
	    	{
	    		try {
	    			Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
	    		}catch (InterruptedException e){
	    		}
	    		currentState = CtBluetoothA2dpHelper.getSinkState(btDev.getBluetoothDevice());
	    		if (currentState != prevState)
	    			CtUtilityLogger.i(TAG,"handlerConnect - State:" + prevState + "->" + currentState);
	    		
	    		// A connected or playing sink; STATE_DISCONNECTING is not connected.
	    		if (currentState == BluetoothProfile.STATE_CONNECTED || currentState == CtBluetoothA2dpHelper.STATE_PLAYING)
	    		{
	    			CtUtilityLogger.i(TAG,"handlerConnect - connected");
	    			resultMediaProfile = 0;
	    			
	    			// On A2DP success the connecting-pending flag is cleared and the broadcast
	    			// sent. The method returns before the combined result check, so the phone
	    			// result plays no part here.
	    			btDev.clearConnectingPending();
					Intent newIntent1 = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_DEVICE_CONNECTED));
					newIntent1.putExtra(BluetoothDevice.EXTRA_DEVICE,btDev.getBluetoothDevice());
					getApplicationContext().sendBroadcast(newIntent1);
					return;
	    		}
	    		// A move from CONNECTING to DISCONNECTED between two polls ends the wait early as
	    		// a failure. A sink that stays DISCONNECTED from the start instead uses all 30
	    		// polls with resultMediaProfile still 0.
	    		if ((prevState == BluetoothProfile.STATE_CONNECTING) && (currentState == BluetoothProfile.STATE_DISCONNECTED))
	    		{
	    			CtUtilityLogger.e(TAG,"handlerConnect - connection failed");
	    			resultMediaProfile = 1; // Failed state
	    			break;
	    		}	    		
	    		prevState = currentState;
	    		waitCount++;
	    	}
    	}
    	else
    	{
    		// Reached when the media connect job was not accepted.
    		resultMediaProfile = 1;
    	}
	    	
		// Both profiles failed to connect
		if ((resultMediaProfile != 0) && (resultPhoneProfile != 0))
		{
			// On a retry, a fresh connect request is queued through startService. It runs only
			// after this handler returns and after any intents already queued, and the
			// connecting-pending flag stays set meanwhile.
			if (btDev.retryConnectOnFailure())
			{
				requestConnect(getApplicationContext(),btDev.getBluetoothDevice());
			}
			else
			{
				btDev.clearConnectingPending();
			    Intent newIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_REQUEST_ERROR));
   				newIntent.putExtra(BluetoothDevice.EXTRA_DEVICE,btDev.getBluetoothDevice());
   				newIntent.putExtra(EXTRA_REQUEST,ERROR_CONNECT);
   				getApplicationContext().sendBroadcast(newIntent);	
   				CtUtilityLogger.e(TAG,btDev.getFriendlyName() + " connect failed");
			}
		}
		else
		{
			// Reached when A2DP never reported connected but at least one result is still 0, for
			// example when the A2DP wait used all 30 polls or the phone stage ran. This path
			// reports ERROR_CONNECT without a retry.
			btDev.clearConnectingPending();
		    Intent newIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_REQUEST_ERROR));
			newIntent.putExtra(BluetoothDevice.EXTRA_DEVICE,btDev.getBluetoothDevice());
			newIntent.putExtra(EXTRA_REQUEST,ERROR_CONNECT);
			getApplicationContext().sendBroadcast(newIntent);	
			CtUtilityLogger.e(TAG,btDev.getFriendlyName() + " connect timeout");
		}
    }

    /**
     * Disconnects HFP, then A2DP if needed, polling after each. ACTION_DEVICE_DISCONNECTED is sent
     * as soon as both profiles read as not connected.
     */
    private void handlerDisconnect(CtBluetoothDevice btDev)
    {
    	CtUtilityLogger.v(TAG, "handlerDisconnect");

    	int waitCount=0;
    	boolean connState=false;
    	
    	if (btDev == null)
    		return;
 
    	handlerStopDiscovery();
    	// disconnect HFP
   		btDev.jobHandlerDisconnectPhoneProfile();
		// wait for disconnected callback
		waitCount=0;
		connState = true;
		// The count only advances while the phone profile stays connected. After 30 such polls,
		// about 15 s, control moves on to the A2DP stage anyway.
		while (waitCount < CALLBACK_WAIT_NUMWAITS)
		{
			try {
				Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
			}catch (InterruptedException e){
			}
	
			connState = btDev.isConnectedPhone();
			if (connState == true)
				waitCount++;
			else
			{
				// With both profiles down there is nothing left to disconnect, so the A2DP stage
				// is skipped. If media is still up, the break goes straight to the A2DP stage.
				if (!btDev.isConnectedMedia())
				{
					btDev.clearDisconnectingPending();
					CtUtilityLogger.i(TAG,"handlerDisconnect - disconnected");
					Intent newIntent1 = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_DEVICE_DISCONNECTED));
					newIntent1.putExtra(BluetoothDevice.EXTRA_DEVICE,btDev.getBluetoothDevice());
					getApplicationContext().sendBroadcast(newIntent1);
					return;
				}
				// HFP is down but A2DP is still connected
				break;
			}
		}
		
		// disconnect A2DP
		btDev.jobHandlerDisconnectMediaProfile();
		
		// This stage checks only the media profile. It can report success even when the HFP loop
		// ended on its count with the phone still connected.
		waitCount=0;
		connState = true;
		while (waitCount < CALLBACK_WAIT_NUMWAITS)
		{
			try {
				Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
			}catch (InterruptedException e){
			}
	
			connState = btDev.isConnectedMedia();
			if (connState == true)
				waitCount++;
			else
			{
				btDev.clearDisconnectingPending();
				CtUtilityLogger.i(TAG,"handlerDisconnect - disconnected");
				Intent newIntent1 = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_DEVICE_DISCONNECTED));
				newIntent1.putExtra(BluetoothDevice.EXTRA_DEVICE,btDev.getBluetoothDevice());
				getApplicationContext().sendBroadcast(newIntent1);
				return;
			}
		}
	    // Reached only when the media profile stayed connected for all 30 polls. The
	    // disconnecting-pending flag is cleared and ERROR_DISCONNECT is broadcast.
	    btDev.clearDisconnectingPending();
	    Intent newIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_REQUEST_ERROR));
		newIntent.putExtra(BluetoothDevice.EXTRA_DEVICE,btDev.getBluetoothDevice());
		newIntent.putExtra(EXTRA_REQUEST,ERROR_DISCONNECT);
		getApplicationContext().sendBroadcast(newIntent);	
		CtUtilityLogger.e(TAG,btDev.getFriendlyName() + " disconnect timeout");
    	
    }

    /**
     * Polls isProfileReady every 200 ms, up to 5 times, about 1 s. Success returns with no
     * broadcast. A timeout broadcasts ERROR_INIT_PROFILE, and no pending flag is touched either
     * way.
     */
    private void handlerInitProfile(CtBluetoothDevice btDev)
    {
    	CtUtilityLogger.v(TAG, "handlerInitProfile");
    	
    	int waitCount=0;
    	
    	if (btDev == null)
    		return;
			
    	btDev.jobHandlerInitProfiles();
    	
   		while (waitCount < CALLBACK_WAIT_NUMWAITS_INIT_PROFILE)
		{
			try {
				Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME_INIT_PROFILE);
			}catch (InterruptedException e){
			}
	
			if (btDev.isProfileReady()==true) {
				// Success
				return;
			}
			waitCount++;
		}

    	
        // Timeout
        Intent newIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_REQUEST_ERROR));
		newIntent.putExtra(BluetoothDevice.EXTRA_DEVICE,btDev.getBluetoothDevice());
		newIntent.putExtra(EXTRA_REQUEST,ERROR_INIT_PROFILE);
		getApplicationContext().sendBroadcast(newIntent);		
		CtUtilityLogger.e(TAG,btDev.getFriendlyName() + " init profile timeout");
    }
    
    /**
     * Does nothing if the manager already reports scanning. If the start job returns false there
     * is no wait, and the timeout is logged at once. Failures are only logged, never broadcast.
     */
    private void handlerStartDiscovery()
    {
    	CtUtilityLogger.v(TAG, "handlerStartDiscovery");
    	
    	int waitCount=0;
    	
    	if (s_BTDevManager.isScanning() == false)
    	{
    		if (s_BTDevManager.jobHandlerStartScanning())
    		{
		   		while (waitCount < CALLBACK_WAIT_NUMWAITS)
				{
					try {
						Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
					}catch (InterruptedException e){
					}
			
					if (s_BTDevManager.isScanning()==true) {
						// Success
						return;
					}
					waitCount++;
				}
    		}

      	
          // Timeout
    		CtUtilityLogger.e(TAG,"Start Discovery timeout");
    	}
    }

    /**
     * Connect, disconnect, pairing and unpairing call this first, so they inherit its wait of up
     * to 30 × 500 ms. Like start, a refused job logs a timeout at once and nothing is broadcast.
     */
    private void handlerStopDiscovery()
    {
    	CtUtilityLogger.v(TAG, "handlerStopDiscovery");
    	
    	int waitCount=0;
    	
    	if (s_BTDevManager.isScanning() == true)
    	{
    		if (s_BTDevManager.jobHandlerStopScanning())
    		{
		   		while (waitCount < CALLBACK_WAIT_NUMWAITS)
				{
					try {
						Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
					}catch (InterruptedException e){
					}
			
					if (s_BTDevManager.isScanning()==false) {
						// Success
						return;
					}
					waitCount++;
				}
    		}

      	
          // Timeout
    		CtUtilityLogger.e(TAG,"Stop Discovery timeout");
    	}
    }
    
    //! Pair a Headset
    // Pairing order:
    // 1. Disconnect all A2DP sinks if the device is an audio device
    // 2. Pair Headset
    // 3. Update Connectable Headset
    // 4. Connect Headset
    // 
    private void handlerPairing(CtBluetoothDevice btDev)
    {
    	// Disconnects any active sinks if the device is an audio device, pairs, then polls
    	// isPaired. On success it registers the bond and connects; on timeout it broadcasts
    	// ERROR_PAIRING.
    	CtUtilityLogger.v(TAG, "handlerPairing");
    	
    	int waitCount=0;
    	boolean stopA2DPRequired = false;
    	
    	if (btDev == null)
    		return;

    	handlerStopDiscovery();
 
        // If it's Headset, disconnect all A2DP before pairing
        if (btDev.isAudioDevice()) 
        {
        	// Every sink the helper reports as not disconnected is told to disconnect, not only
        	// this device's. A null list skips the step.
        	List<android.bluetooth.BluetoothDevice> stopA2DPList = CtBluetoothA2dpHelper.getNonDisconnectedSinks();
            if( stopA2DPList != null )
            {
            	for (android.bluetooth.BluetoothDevice entry : stopA2DPList)
            	{
            		CtUtilityLogger.v(TAG, " handlerPairing() - " + entry.getName() + " disconnect...");
            		CtBluetoothA2dpHelper.disconnectSink(entry);
            		stopA2DPRequired = true;
            	}
            }		      
        }    	
        
        // give the sinks time to disconnect
        if (stopA2DPRequired)
        {
        	// The fixed 2 s pause happens only when at least one sink disconnect was issued.
        	try {
				Thread.sleep(2000);
			}catch (InterruptedException e){
			}	
        }
        
        // and continue pairing
        btDev.jobHandlerPairing();
    	
        // wait for pairing callback
   		while (waitCount < CALLBACK_WAIT_NUMWAITS)
		{
			try {
				Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
			}catch (InterruptedException e){
			}
	
			// The pairing-pending flag is cleared only after handleNewBondedDevice and connect()
			// have returned.
			if (btDev.isPaired()==true) 
			{ 
				// let the device settle after pairing
				try {
					Thread.sleep(2000);
				}catch (InterruptedException e){ }
				
				s_BTDevManager.handleNewBondedDevice(btDev);
				btDev.connect();
				btDev.clearPairingPending();
				return;
			}
			waitCount++;
		}
		// Timeout
		
		btDev.clearPairingPending();
		// After 30 polls, about 15 s, without a bond, the pending flag is cleared and
		// ERROR_PAIRING is broadcast.
		Intent newIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_REQUEST_ERROR));
		newIntent.putExtra(BluetoothDevice.EXTRA_DEVICE,btDev.getBluetoothDevice());
		newIntent.putExtra(EXTRA_REQUEST,ERROR_PAIRING);
		getApplicationContext().sendBroadcast(newIntent);		
		CtUtilityLogger.e(TAG,btDev.getFriendlyName() + " pairing timeout");		
    }
    
    private void handlerUnpairing(CtBluetoothDevice btDev)
    {
    	// On success this returns with no broadcast and no pending flag cleared. Only a timeout
    	// after 30 polls broadcasts ERROR_UNPAIRING.
    	CtUtilityLogger.v(TAG, "handlerUnpairing");
    	
    	int waitCount=0;
    	
    	if (btDev == null)
    		return;

    	handlerStopDiscovery();
 
        // start unpairing Headset
        btDev.jobHandlerUnpairing();
    	
        // wait for unpairing callback
   		while (waitCount < CALLBACK_WAIT_NUMWAITS)
		{
			try {
				Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
			}catch (InterruptedException e){
			}
	
			if (btDev.isPaired()==false) {
				// Success
				return;
			}
			waitCount++;
		}
		// Timeout
		Intent newIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_REQUEST_ERROR));
		newIntent.putExtra(BluetoothDevice.EXTRA_DEVICE,btDev.getBluetoothDevice());
		newIntent.putExtra(EXTRA_REQUEST,ERROR_UNPAIRING);
		getApplicationContext().sendBroadcast(newIntent);
		CtUtilityLogger.e(TAG,btDev.getFriendlyName() + " unpairing timeout");		
    }
    
    private void handlerStateChangeCallback(BluetoothDevice btDev,int state)
    {
    	CtUtilityLogger.v(TAG,"handlerStateChangeCallback");
    	// A null device is dropped. The state is passed through as is and can be -1 when the extra
    	// was missing.
    	if (btDev != null)
    	{
    		s_BTDevManager.deviceStateChangeCallback(btDev, state);
    	}
    }
    
    private void handlerStateChangeErrorCallback(BluetoothDevice btDev,int error)
    {
    	CtUtilityLogger.v(TAG,"handlerStateChangeErrorCallback");
    	if (btDev != null)
    	{
    		s_BTDevManager.deviceStateChangeErrorCallback(btDev, error);
    	}
    }    
    
    /**
     * btDevice must be non-null because its name is read for the log line first. The helper
     * returns at once; the work runs later on the worker thread, after any requests already
     * queued.
     */
    public static void requestConnect(Context context, BluetoothDevice btDevice)
    {
        CtUtilityLogger.v(TAG,btDevice.getName() + " requestConnect");
    	
    	Intent newIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_REQUEST));
        newIntent.putExtra(EXTRA_REQUEST, REQUEST_CONNECT);
   		newIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
        context.startService(newIntent);
    }
    
    public static void requestDisconnect(Context context, BluetoothDevice btDevice)
    {
        CtUtilityLogger.v(TAG,btDevice.getName() + " requestDisconnect");
    	
    	Intent newIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_REQUEST));
        newIntent.putExtra(EXTRA_REQUEST, REQUEST_DISCONNECT);
   		newIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
        context.startService(newIntent);
    }
    
    public static void requestInitProfile(Context context, BluetoothDevice btDevice)
    {
        CtUtilityLogger.v(TAG,btDevice.getName() + " requestInitProfile");
    	
    	Intent newIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_REQUEST));
        newIntent.putExtra(EXTRA_REQUEST, REQUEST_INIT_PROFILE);
        newIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
        context.startService(newIntent);
    }
     
    /**
     * Discovery requests carry no device, so the handler gets a null btDev and ignores it.
     */
    public static void requestStartDiscovery(Context context)
    {
        CtUtilityLogger.v(TAG,"requestStartDiscovery");
    	
    	Intent newIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_REQUEST));
        newIntent.putExtra(EXTRA_REQUEST, REQUEST_START_DISCOVERY);
        context.startService(newIntent);
    }
    
    public static void requestStopDiscovery(Context context)
    {
        CtUtilityLogger.v(TAG,"requestStopDiscovery");
    	
    	Intent newIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_REQUEST));
        newIntent.putExtra(EXTRA_REQUEST, REQUEST_STOP_DISCOVERY);
        context.startService(newIntent);
    }
    
    public static void requestPairing(Context context, BluetoothDevice btDevice)
    {
        CtUtilityLogger.v(TAG,btDevice.getName() + " requestPairing");
    	
    	Intent newIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_REQUEST));
        newIntent.putExtra(EXTRA_REQUEST, REQUEST_PAIRING);
        newIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
        context.startService(newIntent);
    }

   public static void requestUnpairing(Context context, BluetoothDevice btDevice)
    {
        CtUtilityLogger.v(TAG,btDevice.getName() + " requestUnpairing");
    	
    	Intent newIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_REQUEST));
        newIntent.putExtra(EXTRA_REQUEST, REQUEST_UNPAIRING);
        newIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
        context.startService(newIntent);
    }
    
    /**
     * The manager sees this state only after every request queued before it has finished,
     * including handlers that may still be polling for this very change.
     */
    public static void requestStateChangeCallback(Context context, BluetoothDevice btDevice,int state)
    {
        CtUtilityLogger.v(TAG,btDevice.getName() + " requestStateChangeCallback");
    	
    	Intent newIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_REQUEST));
        newIntent.putExtra(EXTRA_REQUEST, REQUEST_STATE_CHANGE_CALLBACK);
        newIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
        newIntent.putExtra(EXTRA_STATE, state);
        context.startService(newIntent);    	
    }    
    
    public static void requestStateChangeErrorCallback(Context context, BluetoothDevice btDevice,int error)
    {
        CtUtilityLogger.v(TAG,btDevice.getName() + " requestStateChangeErrorCallback");
    	
    	Intent newIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_REQUEST));
        newIntent.putExtra(EXTRA_REQUEST, REQUEST_STATE_CHANGE_ERROR_CALLBACK);
        newIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
        // The error travels under EXTRA_STATE, the same key as a state value, and onHandleIntent
        // reads it from there.
        newIntent.putExtra(EXTRA_STATE, error);
        context.startService(newIntent);    	
    }      
}
