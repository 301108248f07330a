/*
 * Calls three profile helpers, a CtBluetoothHeadset built on the application, the static
 * CtBluetoothA2dpHelper, and BluetoothA2dpHelper once it has the application, and expects each to
 * report an unconnected remote device as not connected without throwing under Robolectric.
 */
package com.fennolor.ossrv.bluetooth;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import svc.creative.aidlservice.BluetoothA2dpHelper;

@RunWith(RobolectricTestRunner.class)
public class ProfileHelpersTest {

    @Test
    public void theReflectiveHelpersRunAndSeeNoConnectedDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // getRemoteDevice needs only a well-formed address, and nothing is paired with this one.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88");

        assertFalse(new CtBluetoothHeadset(app).isConnected(device));
        assertFalse(CtBluetoothA2dpHelper.isConnected(device));
        BluetoothA2dpHelper.setContext(app);
        assertFalse(BluetoothA2dpHelper.isConnected(device));
    }
}
