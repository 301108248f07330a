/*
 * Lets a service get runtime permissions: requestPermissions posts a notification, and a tap on it
 * opens this activity, which asks for the permissions carried in its intent and closes once the
 * user answers. The request code ties the pending intent, the notification id and the permission
 * request together.
 */
package svc.creative.aidlservice;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * A service cannot ask for permissions itself: it posts a notification, and a tap on it opens
 * this activity, which asks the user for them.
 */
public class PermissionHelper extends Activity {
    private static final String TAG = "PermissionHelper";
    private static final String EXTRA_PERMISSIONS = "PERMISSIONS";
    private static final String EXTRA_REQUEST_CODE = "REQUEST_CODE";

    public static void requestPermissions(Context context, String[] permissions, int requestCode,
                                          String title, String text, int icon) {
        Intent intent = new Intent(context, PermissionHelper.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        // The context may be a service, so the activity has to start in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the request code as the pending intent's code keeps different requests apart, and
        // FLAG_UPDATE_CURRENT puts the newest extras on a pending intent that already matches.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The app name string serves as the notification channel id.
        Notification notification = new NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A later post with the same request code replaces this notification.
        mgr.notify(requestCode, notification);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        CtUtilityLogger.v(TAG, "onCreate() - permissions requested");
        // Below Android M, permissions are granted at install. A missing list leaves nothing to
        // ask. In both cases the activity just closes.
        if (permissions != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0));
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not passed on; the activity only closes.
        finish();
    }
}
