/*
 * Implements the binder stub that remote clients call and forwards each call to the
 * ConnectionService given at construction. Calls arrive on binder threads, so the service methods
 * they reach can run concurrently with one another.
 */
package svc.creative.aidlservice;

import android.os.RemoteException;

import com.fennolor.lib.utility.CtUtilityLogger;

class ConnectionInterface extends IConnectionInterface.Stub {

    /* package */ ConnectionService mService;
    private static final String TAG = "ConnectionInterface";

    /* package */ ConnectionInterface(ConnectionService service) {
       this.mService = service;
    }

	@Override
	public void connect(String address) throws RemoteException {
		mService.connectDevice(address);
	}

	@Override
	public void send(String data, String address) throws RemoteException {
		CtUtilityLogger.v(TAG, "send() - address: " + address + ", message: " + data);
		// getCallingPid is only meaningful while the incoming transaction is being handled. It is
		// read here and passed on so the service can tell callers apart.
		mService.send(data, address, getCallingPid());
	}

	@Override
	public void disconnect(String address) throws RemoteException {
		mService.disconnectDevice(address);
	}

	@Override
	public boolean isConnected() throws RemoteException {
		return mService.isConnected();
	}

	@Override
	public void registerClient(String clientName) throws RemoteException {
		mService.registerClient(clientName);
	}

	@Override
	public void unRegisterClient(String clientName) throws RemoteException {
		mService.unregisterClient(clientName);
	}

	@Override
	public boolean registerAsTrustedApp(String packageName, String message) throws RemoteException
	{
		return mService.registerAsTrustedApp(packageName, message);
	}
}
