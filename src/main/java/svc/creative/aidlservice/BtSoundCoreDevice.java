/*
 * Wraps a BluetoothDevice as a SoundCoreDevice, exposing its address and name. openSocket builds
 * an RFCOMM client socket to a fixed service UUID and returns null when the socket cannot be
 * created, so callers must check before connecting.
 */
package svc.creative.aidlservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.IOException;
import java.util.UUID;

class BtSoundCoreDevice extends SoundCoreDevice
{
	private static final String TAG = "BtSoundCoreDevice";

	private static final String UUID_STR = "C1ABBDD7-6B68-4b3e-846C-98987A4CA639";
	private BluetoothDevice mDevice = null;

	public BtSoundCoreDevice(BluetoothDevice dev)
	{
		this.mDevice = dev;
	}

	@Override
	public String getAddress()
	{
		return mDevice.getAddress();
	}

	@Override
	public String getName()
	{
		return mDevice.getName();
	}

	public BluetoothDevice getDevice()
	{
		return mDevice;
	}

	public void connect()
	{
	}

	public void disconnect()
	{
	}

	public void send()
	{
	}

	public BluetoothSocket openSocket()
	{
		BluetoothSocket bluetoothSocket = null;
		try {
			// From Honeycomb on, the insecure variant is used, which does not require an
			// authenticated link key; below that, the secure variant is created.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				bluetoothSocket = mDevice
					.createInsecureRfcommSocketToServiceRecord(UUID
							.fromString(UUID_STR));
			}
			else
			{
				bluetoothSocket = mDevice
					.createRfcommSocketToServiceRecord(UUID
							.fromString(UUID_STR));
			}
		} catch (IOException e) {
			CtUtilityLogger.e(TAG,"Exception in fetching socket: " + e.getLocalizedMessage());
		}
		return bluetoothSocket;
	}

	/**
	 * Overloads rather than overrides Object.equals, so it is only chosen when the argument's
	 * static type is SoundCoreDevice. It is true only for another BtSoundCoreDevice wrapping an
	 * equal BluetoothDevice.
	 */
	boolean equals(SoundCoreDevice device)
	{
		if(device instanceof BtSoundCoreDevice)
		{
			BtSoundCoreDevice other = (BtSoundCoreDevice) device;
			return mDevice.equals(other.mDevice);
		}

		return false;
	}
}
