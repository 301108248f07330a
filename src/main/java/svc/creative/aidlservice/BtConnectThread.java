package svc.creative.aidlservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.IOException;

public class BtConnectThread extends Thread
{
	private static final String TAG = "ConnectThread";
	public static String UUID_STR = "C1ABBDD7-6B68-4b3e-846C-98987A4CA639";

	private BluetoothSocket mBluetoothSocket = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private CONNECTION_STATE mCurrentConnectionState = CONNECTION_STATE.DISCONNECTED;
	private SocketIO mSocketIO = null;
	private static BluetoothSocket sLastBluetoothSocket = null;
	private static BluetoothDevice sLastRemoteDevice = null;

	public enum CONNECTION_STATE
	{
		DISCONNECTED, CONNECTING, CONNECTED, RUNNING;
	}

	public boolean isConnected()
	{
		return (mCurrentConnectionState == CONNECTION_STATE.CONNECTED);
	}

	public SocketIO getSocketIO()
	{
		return this.mSocketIO;
	}

	public BtConnectThread(BtSoundCoreDevice device)
	{
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mBluetoothSocket = device.openSocket();

		/* Extra care for the proper closing of the old bluetooth socket. */
		if (sLastBluetoothSocket != null) {
			try {
				if(sLastRemoteDevice.equals(mBluetoothSocket.getRemoteDevice())) {
					CtUtilityLogger.d(TAG, "The new socket is equal to the old socket");
					try {
						sLastBluetoothSocket.close();
					} catch (IOException e) {
						CtUtilityLogger.d(TAG, "Exception in closing old socket");
					}
				}
			} catch (Exception e) {
				CtUtilityLogger.e(TAG, e.getLocalizedMessage());
			}
		}
	}

	@Override
	public void run()
	{
		setCurrentConnectionState(CONNECTION_STATE.CONNECTING);
		CtUtilityLogger.i(TAG,"Here A");
		// Cancel discovery because it will slow down the connection
		mBluetoothAdapter.cancelDiscovery();

		try
		{
			// make blocking call to connect; there is no socket to connect while Bluetooth is off
			CtUtilityLogger.i(TAG,"Here B");
			if (mBluetoothSocket == null)
				throw new IOException("No socket could be opened");
			mBluetoothSocket.connect();
			CtUtilityLogger.i(TAG,"Here C");

			// Start up the socketIO thread, so that it's ready for use
			mSocketIO = new SocketIO(mBluetoothSocket);
			mSocketIO.start();

			setCurrentConnectionState(CONNECTION_STATE.CONNECTED);
			sLastBluetoothSocket = mBluetoothSocket; // Save the last socket to make sure that no two identical sockets are opened.
			sLastRemoteDevice = mBluetoothSocket.getRemoteDevice();
		} catch (IOException e)
		{
			CtUtilityLogger.i(TAG,"Here D");
			// closes the socket and sets DISCONNECTED
			cancel();
			return;
		}
	}

	// Will cancel an in-progress connection, and close the socket
	public synchronized void cancel()
	{
		try
		{
			setCurrentConnectionState(CONNECTION_STATE.DISCONNECTED);
			if (mBluetoothSocket != null)
				mBluetoothSocket.close();
			mBluetoothSocket = null;

			if (mSocketIO != null)
				mSocketIO.cancel();
		} catch (IOException e)
		{
			CtUtilityLogger.d(TAG, e.getLocalizedMessage());
		}
	}

	public CONNECTION_STATE getCurrentConnectionState()
	{
		return mCurrentConnectionState;
	}

	public void setCurrentConnectionState(CONNECTION_STATE currentConnectionState)
	{
		this.mCurrentConnectionState = currentConnectionState;
	}
}
