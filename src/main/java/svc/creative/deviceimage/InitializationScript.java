package svc.creative.deviceimage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.fennolor.lib.utility.CtUtilityHashAlgorithmHelper;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.ServiceAccessor;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import svc.creative.aidlservice.SoundCoreDevice;

/**
 * Runs once for each new Bluetooth device: caches its device id and drops the device's cached
 * responses when a firmware query answers differently.
 */
public class InitializationScript extends Thread{

	public static final String TAG = "InitializationScript";

	Context mContext = null;
	SoundCoreDevice mDevice = null;

	public InitializationScript(Context context,SoundCoreDevice coreDevice){

		mContext = context;
		mDevice = coreDevice;
	}

	/**
	 * Binds to the service, runs the check, and unbinds at the end.
	 */
	public void run(){
		checkFirmwareVersion();
	}

	private void checkFirmwareVersion(){

		boolean getDeviceId = false;

		List<String> commands = new ArrayList<String>();

		//Initialize the binder between software
		ServiceAccessor.initConnection(mContext);

		// On a miss the query is only sent. The device id is read back at the end and stored only
		// if a response has been cached by then. commands stays empty on this path, so no firmware
		// comparison runs.
		if(commandQuery("5A070100")== null)		{
			//"5A070100" is not in the cache 

			try{
				if(ServiceAccessor.getService() != null){
					ServiceAccessor.getService().connect(mDevice.getAddress());
					try {
						ServiceAccessor.getService().registerAsTrustedApp(mContext.getPackageName(), CtUtilityHashAlgorithmHelper.getHashedString(mContext.getPackageName()));
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
					// "01" is prepended to every command sent through the service.
					if(ServiceAccessor.getService().isConnected())
						ServiceAccessor.getService().send("01"+"5A070100", mDevice.getAddress());
					else
						CtUtilityLogger.v(TAG, "Virtual Socket from script could not connect!!!");
				}
			}catch(RemoteException e){
				e.printStackTrace();
			}

			getDeviceId = true;

		} else {
			//"5A070100" is in cache

			//Get the response
			String response = commandQuery("5A070100");

			//Parse the device id
			char[] finalResponse = response.toCharArray();
			// The id is little endian in the hex text: chars 6-7 are the low byte and 8-9 the
			// high. A response of "5A07063C32..." gives "323C", which is stored as "12860". The
			// response needs at least 14 characters.
			String deviceId = ""+finalResponse[8]+finalResponse[9]+finalResponse[6]+finalResponse[7];

			//Now cache the device-id
			cacheDeviceId(""+Integer.parseInt(deviceId,16));

			CtUtilityLogger.v(TAG,"Device Id: "+("0x"+deviceId));

			//Get the number of firmware queries from the response
			String queryCountString = ""+finalResponse[12]+finalResponse[13];
			// The count is a byte in the hex text, so "0C" gives twelve queries.
			Integer queryCount = Integer.parseInt(queryCountString.trim(), 16);

			if(queryCount != null){
				//Build the firmware version and type queries
				commands = firmwareVersionAndTypeQueries(queryCount);
			}

		}

		//Now if commands are not empty
		if(commands.size() > 0){

			// Holds the cached values read before each send, with index i paired to
			// commands.get(i).
			List<String> responses = new ArrayList<String>();

			//Send the commands through virtual socket
			for(String command : commands){

				//Get the response
				String response = commandQuery(command);

				CtUtilityLogger.v(TAG,"Query: "+command+" ,Response: "+response);
				//Store the response
				responses.add(response);

				// Each send lets the device's reply refresh the cache. Failures are only logged,
				// and the loop goes on.
				try{
					if(ServiceAccessor.getService() != null){
						// Connect to the device
						ServiceAccessor.getService().connect(mDevice.getAddress());
						if(ServiceAccessor.getService().isConnected())
							ServiceAccessor.getService().send("01"+command, mDevice.getAddress());
						else
							CtUtilityLogger.v(TAG, "Virtual Socket from script could not connect!!!");
					}
				}catch(RemoteException e){
					CtUtilityLogger.d(TAG, "Remote exception in initialization script");
				}catch(NullPointerException e){
					CtUtilityLogger.d(TAG, "Null pointer exception in initialization script");
				}

			}

			//Now compare the responses
			for(int i = 0; i < commands.size(); i++){

				// This is re-read after all sends and compared with the earlier snapshot. Any
				// mismatch deletes every cached response for this device, and later iterations
				// then see null and skip.
				String cachedResponse = commandQuery(commands.get(i));
				//If there is no cached response, then ignore
				if(cachedResponse == null || responses.get(i) ==null) continue;

				//If the cached response does not matches with the one retrieved from device, then delete the cache for that device
				if(!cachedResponse.equalsIgnoreCase(responses.get(i))){
					//Not equal
					CtUtilityLogger.v(TAG, cachedResponse+" != "+responses.get(i));
					deleteAllCache();
				}else{
					//Equal
					CtUtilityLogger.v(TAG, cachedResponse+" == "+responses.get(i));
				}
			}
		}


		//If firmware version was queried
		if(getDeviceId){

			//Get the response
			String response = commandQuery("5A070100");

			//Only store the device id if the response is cached
			if(response != null){

				//Parse the device id
				char[] finalResponse = response.toCharArray();
				String deviceId = ""+finalResponse[8]+finalResponse[9]+finalResponse[6]+finalResponse[7];

				//Now cache the device-id
				cacheDeviceId(""+Integer.parseInt(deviceId,16));

				CtUtilityLogger.v(TAG,"Device Id: "+("0x"+deviceId));
			}
		}

		//Unbind
		ServiceAccessor.unbind(mContext);
	}

	private List<String> firmwareVersionAndTypeQueries(final int queryCount){

		List<String> firmwareCommands = new ArrayList<String>();
		for(int i = 0; i < queryCount; i++){
			// With queryCount 3 this gives "5A07020100" to "5A07020102"; the index is one hex
			// byte, so 10 gives "5A0702010A".
			firmwareCommands.add("5A070201"+String.format("%02X", i));
		}
		return firmwareCommands;
	}


	/**
	 * Delete all cache
	 */
	private void deleteAllCache(){

		CtUtilityLogger.i(TAG, "Deleting all the cached responses!");
		//Delete the cached responses of this device
		final Uri uri = DeviceCacheContentProvider.CONTENT_URI_COMMAND;
		final String[] selectionArgs = { mDevice.getAddress() };
		final String selection = DevicesSqliteOpenHelper.BLUETOOTH_ADDRESS + " = ?";
		// Only command-cache rows for this address are removed. Stored device ids remain.
		mContext.getContentResolver().delete(uri, selection, selectionArgs);

	}

	/**
	 * Command query
	 */
	private String commandQuery(final String iCommand){

		String response = null;
		final Uri uri = DeviceCacheContentProvider.CONTENT_URI_COMMAND;
		final String[] projection = { DevicesSqliteOpenHelper.RESPONSE };
		String selection = DevicesSqliteOpenHelper.BLUETOOTH_ADDRESS + " = ? AND " + DevicesSqliteOpenHelper.COMMAND + " = ?";
		String[] selectionArgs = { mDevice.getAddress(), iCommand };
		Cursor cursor = mContext.getContentResolver().query(uri, projection, selection, selectionArgs, null);
		cursor.moveToFirst();

		if(!cursor.isAfterLast()){
			//If not empty

			response =cursor.getString(0);

			//Close the cursor
			cursor.close();

		}else{
			//Close the cursor
			cursor.close();
		}

		return response;
	}

	/**
	 * Cache Device Id
	 * 
	 * @param deviceId the device id that needs to be stored
	 * 
	 * @return the number of rows updated
	 */
	private int cacheDeviceId(final String deviceId){

		//Cache device id
		final Uri uri = DeviceCacheContentProvider.CONTENT_URI_DEVICE_ID;
		final String[] selectionArgs = { mDevice.getAddress() };
		final String selection = DevicesSqliteOpenHelper.BLUETOOTH_ADDRESS + " = ?";

		final ContentValues values = new ContentValues();
		values.put(DevicesSqliteOpenHelper.BLUETOOTH_ADDRESS, mDevice.getAddress());
		values.put(DevicesSqliteOpenHelper.DEVICE_ID, deviceId);

		// Returns the row count the provider reports for this address.
		return mContext.getContentResolver().update(uri, values, selection, selectionArgs);
	}

}
