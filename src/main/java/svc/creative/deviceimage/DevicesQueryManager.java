package svc.creative.deviceimage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;
import java.util.List;

import svc.creative.aidlservice.SocketIO;
import svc.creative.aidlservice.SoundCoreDevice;

/**
 * Service Helper class for Devices 
 * 
 */
public class DevicesQueryManager {

	public static final String TAG = "DevicesQueryManager";
	
	/**
	 * Callbacks for delivering cached data. sendCachedResponse gets decoded bytes from
	 * queryCachedResponse on the caller's thread, and sendAsyncCachedResponse gets the raw hex
	 * string from CachedQueryThread.
	 */
	public interface Listener{
		
		public abstract void sendAsyncCachedResponse(String response);
		public abstract void sendCachedResponse(byte[] response);
	}
	
	Context mContext = null;
	ContentResolver contentResolver = null;
	Listener mListener;
	/**
	 * Entries are compared with equals against SocketIO.bytesToHex output, so their case and
	 * length must match that hex form exactly.
	 */
	List<String> commandList = new ArrayList<String>();
	
	SoundCoreDevice mDevice = null;
	/**
	 * The last command passed to queryCachedResponse. cacheResponse stores the next response under
	 * it, so a reply that arrives after a newer query is filed under the newer command.
	 */
	String mCurrentCommand = null;
	
	public DevicesQueryManager(Context context,SoundCoreDevice coreDevice){
		
		mContext = context;
		contentResolver = mContext.getContentResolver();
		mDevice = coreDevice;
	
		// Query commands whose responses may be served from the cache
		commandList.add("5A0300");
		commandList.add("5A0500");
		commandList.add("5A1000");
		commandList.add("5A2000");
		commandList.add("5A2100");
		commandList.add("5A3000");
		commandList.add("5A140100");
		commandList.add("5A150100");
		commandList.add("5A190100");
		commandList.add("5A190101");
		commandList.add("5A260100");
		commandList.add("5A260102");
		commandList.add("5A260103");
		commandList.add("5A270102");
		commandList.add("5A280102");
		commandList.add("5A22020100");
	}


	/**
	 * Sets the listener.
	 * 
	 * @param iListener
	 *            the new listener
	 */
	public void setListener(Listener iListener) {
		this.mListener = iListener;
	}

	/**
	 * Removes the listener.
	 */
	public void removeListener() {
		mListener = null;
	}

	
	/**
	 * Returns false when a cached response was delivered and the command must not be sent, and
	 * true when it should go to the device. On a cache hit mListener must be set, or the call
	 * throws NullPointerException.
	 */
	public boolean queryCachedResponse(byte[] command){
		
		String commandString = SocketIO.bytesToHex(command);
		// This is recorded even on a miss, so that the device's reply can later be cached under
		// this command.
		mCurrentCommand = commandString;
		//If command list contains this query
		if(commandList.contains(commandString)){
			String cachedResponse = commandQuery(commandString);
			//if response is not null
			if(cachedResponse != null){
				CtUtilityLogger.v(TAG, "SENDING CACHED RESPONSE:"+commandString);
				mListener.sendCachedResponse(SocketIO.hexStringToByteArray(cachedResponse));
				return false;
			}
		}
		
		//if not, let the query go forward to the device
		return true;
	}
	
	/**
	 * Device id query for the device.
	 * 
	 * @return the cached device id for the device's bluetooth address, or null
	 */
	public String deviceIdQuery(){

		Uri uri = DeviceCacheContentProvider.CONTENT_URI_DEVICE_ID;
		String[] projection = { DevicesSqliteOpenHelper.DEVICE_ID };
		String selection = DevicesSqliteOpenHelper.BLUETOOTH_ADDRESS + " = ?";
		String[] selectionArgs = { mDevice.getAddress() };
		// On an empty cursor isAfterLast is true after moveToFirst, so having no row for this
		// address yields null.
		Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
		cursor.moveToFirst();

		String deviceId = null;

		// If several rows match, only the first row's value is returned.
		if(!cursor.isAfterLast()){
			//If not empty
			deviceId = cursor.getString(0);

			cursor.close();

			//Return the device id
			return deviceId;
		}else{
			//Close the cursor
			cursor.close();
			return null;
		}
	}

	/**
	 * Command query for the device.
	 * 
	 * @return the cached response for the requested command, or null
	 */
	public String commandQuery(final String iCommand){

        String response = null;
		final Uri uri = DeviceCacheContentProvider.CONTENT_URI_COMMAND;
		final String[] projection = { DevicesSqliteOpenHelper.RESPONSE };
		String selection = DevicesSqliteOpenHelper.BLUETOOTH_ADDRESS + " = ? AND " + DevicesSqliteOpenHelper.COMMAND + " = ?";
		String[] selectionArgs = { mDevice.getAddress(), iCommand };
		Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
		cursor.moveToFirst();

		// As with the device id, a miss gives null and only the first matching row is read.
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
	 * Cache Last Response
	 * 
	 * @param iCommand the command that needs to be inserted
	 * @param iResponse the response to cache for the command
	 * 
	 * @return the number of rows updated
	 */
	public int cacheLastResponse(final String iCommand, final String iResponse){

		//Cache last command
		final Uri uri = DeviceCacheContentProvider.CONTENT_URI_COMMAND;
		// This array holds the address and then the command, in that order, to match the two
		// placeholders.
		final String[] selectionArgs = { mDevice.getAddress(), iCommand };
		final String selection = DevicesSqliteOpenHelper.BLUETOOTH_ADDRESS + " = ? AND " + DevicesSqliteOpenHelper.COMMAND + " = ?";

		final ContentValues values = new ContentValues();
		values.put(DevicesSqliteOpenHelper.BLUETOOTH_ADDRESS, mDevice.getAddress());
		values.put(DevicesSqliteOpenHelper.COMMAND, iCommand);
		values.put(DevicesSqliteOpenHelper.RESPONSE, iResponse);

		// Returns the row count the provider reports for the address/command match.
		return contentResolver.update(uri, values, selection, selectionArgs);
	}

	/**
	 * Cache Device Id
	 * 
	 * @param deviceId the device id that needs to be stored
	 * 
	 * @return the number of rows updated
	 */
	public int cacheDeviceId(final String deviceId){

		//Cache device id
		final Uri uri = DeviceCacheContentProvider.CONTENT_URI_DEVICE_ID;
		final String[] selectionArgs = { mDevice.getAddress() };
		final String selection = DevicesSqliteOpenHelper.BLUETOOTH_ADDRESS + " = ?";

		final ContentValues values = new ContentValues();
		values.put(DevicesSqliteOpenHelper.BLUETOOTH_ADDRESS, mDevice.getAddress());
		values.put(DevicesSqliteOpenHelper.DEVICE_ID, deviceId);

		return contentResolver.update(uri, values, selection, selectionArgs);
	}
	
	/**
	 * Asynchronously stores the response for the current command in the cache
	 * 
	 * @param response
	 *            The response received
	 */
	public boolean cacheResponse(final String response){
		// The command is captured now, so later changes to mCurrentCommand do not affect this
		// save. The method always returns true, whether or not the response is stored.
		new CachedSaveThread(mCurrentCommand,response).start();
		return true;
	}
	
	/**
	 * Checks for if the response corresponds to the command queried. This will help to avoid mishaps.
	 * 
	 * @param iCommand the command queried
	 * @param iResponse the response received
	 * 
	 * @return true or false depending on the response
	 */
	public static boolean checkIfTheResponseCorrespondsToTheCommand(final String iCommand, final String iResponse){

		//Check if its not null
		if(iCommand != null && iResponse != null){

			//Check if both start with the same first 4 characters
			if(iCommand.subSequence(0, 4).equals(iResponse.subSequence(0, 4))){
				// Both strings need at least four characters, or subSequence throws. For example,
				// "5A070100" and "5A0706..." share "5A07" and so correspond.
				return true;
			}else
				//for on/off
				if(iResponse.matches("5A.*02.*00") || iResponse.matches("5A.*02.*80") || iResponse.matches("5A.*02.*81")){
					// matches must cover the whole string: it starts with 5A, contains 02 later,
					// and ends in 00, 80 or 81. The command is not checked here.
					return true;
				}

			return false;
		}else{
			return false;
		}
	}


	/**
	 * Thread that sends a cached response for a command asynchronously.
	 */
	class CachedQueryThread extends Thread{

		String iCommand = null;

		/**
		 * Instantiates a new cached query thread.
		 * 
		 * @param iCommand
		 *            the command to look up
		 */
		public CachedQueryThread(final String iCommand) {
			this.iCommand = iCommand;
		}



		/**
		 * Two groups of command prefixes are never answered from the cache. Any other command is
		 * looked up and, if found, sent as a hex string, which needs mListener set.
		 */
		@Override
		public void run() {

			//These commands are never served from the cache
			if(iCommand.matches("5A01.*") || iCommand.matches("5A02.*") || iCommand.matches("5A06.*") || iCommand.matches("5A07.*") ||
					iCommand.matches("5A08.*") || iCommand.matches("5A11.*") || iCommand.matches("5A12.*")||iCommand.matches("5A1A.*") ||
					iCommand.matches("5A22.*") || iCommand.matches("5A26.*") || iCommand.matches("5A23.*")){
				CtUtilityLogger.v(TAG, "NOT FROM CACHE: "+iCommand);
				return;
			}
			
			if(iCommand.matches("5A32.*")|| iCommand.matches("5A33.*")|| iCommand.matches("5A34.*")|| iCommand.matches("5A35.*")|| iCommand.matches("5A36.*")|| iCommand.matches("5A37.*")|| iCommand.matches("5A38.*")){
				CtUtilityLogger.v(TAG, "NOT FROM CACHE: "+iCommand);
                return;
			}
			
			String response = commandQuery(iCommand);
			CtUtilityLogger.v(TAG, "SENDING FROM CACHE - ASYNC: "+iCommand);
			// On a cache miss nothing is delivered, although the log line above is still written.
			if(response != null){
				mListener.sendAsyncCachedResponse(response);
			}
		}


	}


	/**
	 * Thread that stores a command's response in the cache.
	 */
	class CachedSaveThread extends Thread{

		String command,response;

		/**
		 * Instantiates a new cached save thread.
		 * 
		 * @param iCommand
		 *            the command the response belongs to
		 * @param iResponse
		 *            the response that needs to be cached for the command
		 */
		public CachedSaveThread(final String iCommand, final String iResponse) {

			command = iCommand;
			response = iResponse;
		}



		@Override
		public void run() {

			// Responses matching 5A.*02.*80 are never cached, even though the correspondence check
			// accepts them. A null command, meaning no prior query, fails the check.
			if(!response.matches("5A.*02.*80") && checkIfTheResponseCorrespondsToTheCommand(command,response)){
				CtUtilityLogger.v(TAG, "SAVING TO CACHE: command->"+command+" response->"+response);
				cacheLastResponse(command,response);
			}

		}
	}

}
