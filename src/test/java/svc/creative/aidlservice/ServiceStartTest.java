/*
 * Checks what starting and binding ConnectionService set up. The first test binds through Host and
 * expects a working interface that is not connected, a foreground notification and a channel named
 * after the app, with no permission request posted under notification id 10. The second drops
 * READ_PHONE_STATE from the package's requested permissions before the service starts. It then
 * expects notification 10 titled Request Permission, whose tap opens PermissionHelper, which asks
 * for just that permission.
 */
package svc.creative.aidlservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

    @Test
    public void bindingByTheActionGivesAWorkingInterfaceAndTheForegroundNotification() throws Exception {
        Host host = new Host();
        ConnectionService service = host.startService();
        IConnectionInterface client = host.bind();

        assertNotNull(client);
        assertFalse(host.call(client::isConnected));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is looked up by the app_name string.
        assertNotNull(nm.getNotificationChannel(host.app.getString(R.string.app_name)));
        // every permission the service checks is granted by the manifest: nothing is asked
        assertNull(shadowOf(nm).getNotification(10));
    }

    @Test
    public void anUngrantedPermissionIsAskedForThroughTheNotification() {
        Host host = new Host();
        PackageInfo info = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName());
        // The list is edited before startService, so the permission is already ungranted when the
        // service checks at start.
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        requested.remove("android.permission.READ_PHONE_STATE");
        info.requestedPermissions = requested.toArray(new String[0]);

        host.startService();

        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(10);
        assertEquals("Request Permission", notification.extras.getString(Notification.EXTRA_TITLE));

        PendingIntent tap = notification.contentIntent;
        assertTrue(shadowOf(tap).isActivity());
        // The activity is built from the intent saved in the PendingIntent, so it starts with
        // exactly what the tap would deliver.
        PermissionHelper activity = Robolectric.buildActivity(PermissionHelper.class, shadowOf(tap).getSavedIntent()).create().get();
        assertArrayEquals(new String[]{"android.permission.READ_PHONE_STATE"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
