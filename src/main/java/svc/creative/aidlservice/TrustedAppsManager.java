/*
 * Keeps trusted packages in the provider's secure_packages table and the pids of their running
 * processes. registerAsTrustedApp checks a package name against its hash, stores the name and
 * rebuilds the pid set. isTrustedApp answers for a caller's pid from that set. A process started
 * after the last refreshCreativePids is not in the set.
 */
package svc.creative.aidlservice;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fennolor.lib.utility.CtUtilityHashAlgorithmHelper;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import svc.creative.deviceimage.DeviceCacheContentProvider;
import svc.creative.deviceimage.DevicesSqliteOpenHelper;

/**
 * Keeps the packages registered as trusted in the provider's secure_packages table, and the pids
 * of their running processes. Commands from a trusted pid skip the command block list.
 */
class TrustedAppsManager {
    private static final String TAG = "TrustedAppsManager";

    private Context mContext;
    private Set<Integer> mTrustedPids = new HashSet<>();

    TrustedAppsManager(Context context) {
        mContext = context;
    }

    /**
     * Accepts the package when the hash is the one its name gives, and keeps it.
     */
    boolean registerAsTrustedApp(String packageName, String hash) {
        try {
            // The hash must equal CtUtilityHashAlgorithmHelper's hash of the package name itself.
            // A null name is rejected before any hashing.
            if (packageName == null || !CtUtilityHashAlgorithmHelper.getHashedString(packageName).equals(hash)) {
                CtUtilityLogger.w(TAG, "registerAsTrustedApp() - rejected: " + packageName);
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            CtUtilityLogger.e(TAG, "registerAsTrustedApp() - " + e.getMessage());
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(DevicesSqliteOpenHelper.PACKAGE_NAME, packageName);
        // The name goes through the provider's update, with a selection on that same name.
        mContext.getContentResolver().update(DeviceCacheContentProvider.CONTENT_URI_SECURE_PACKAGES, values,
                DevicesSqliteOpenHelper.PACKAGE_NAME + " = ?", new String[]{packageName});
        // The pid set is rebuilt at once, so the running processes of the newly kept package count
        // as trusted.
        refreshCreativePids();
        return true;
    }

    /**
     * Finds the running processes of the kept packages.
     */
    void refreshCreativePids() {
        Set<String> packages = new HashSet<>();
        Cursor cursor = mContext.getContentResolver().query(DeviceCacheContentProvider.CONTENT_URI_SECURE_PACKAGES,
                new String[]{DevicesSqliteOpenHelper.PACKAGE_NAME}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                packages.add(cursor.getString(0));
            }
            cursor.close();
        }

        Set<Integer> pids = new HashSet<>();
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // A process can host several packages, and one match is enough to trust its pid.
                // When the package list is missing, the process name is compared instead.
                List<String> processPackages = process.pkgList != null ? Arrays.asList(process.pkgList)
                        : Arrays.asList(process.processName);
                for (String p : processPackages) {
                    if (packages.contains(p)) {
                        pids.add(process.pid);
                    }
                }
            }
        }
        CtUtilityLogger.v(TAG, "refreshCreativePids() - trusted pids: " + pids);
        // The new set is built outside the lock and swapped in whole, so isTrustedApp never sees a
        // half-filled set.
        synchronized (this) {
            mTrustedPids = pids;
        }
    }

    synchronized boolean isTrustedApp(Integer pid) {
        // A null pid is never trusted.
        return pid != null && mTrustedPids.contains(pid);
    }
}
