package svc.creative.aidlservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.fennolor.ossrv.bluetooth.ServiceAccessor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import svc.creative.deviceimage.CommandFilter;
import svc.creative.deviceimage.InitializationScript;

/**
 * The host's part that Android plays for the app, under Robolectric: a fresh process with the
 * Bluetooth adapter on, the real ConnectionService created and its binder handed to bindService,
 * and a client app that binds by the action and records every broadcast the service sends.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> broadcasts = new ArrayList<>();
    public ConnectionService service;

    public Host() {
        resetProcess();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        IntentFilter filter = new IntentFilter(ConnectionService.GENERAL_INFO_ACTION);
        filter.addAction(ConnectionService.CONNECTION_EVENT_ACTION);
        filter.addAction(ConnectionService.CALLBACK_BROADCAST_ACTION);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (broadcasts) {
                    broadcasts.add(intent);
                }
                onBroadcast(intent);
            }
        }, filter);
    }

    /** Called on the main thread for each broadcast the client receives. */
    protected void onBroadcast(Intent intent) {
    }

    /** Android creates the service when the first client binds; here the host does it first. */
    public ConnectionService startService() {
        Intent intent = new Intent(ConnectionService.CONNECTION_SERVICE_ACTION);
        service = Robolectric.buildService(ConnectionService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectionService.class), service.onBind(intent));
        return service;
    }

    /** Binds by the action, as a client app does, and returns the interface. */
    public IConnectionInterface bind() {
        final IConnectionInterface[] bound = new IConnectionInterface[1];
        Intent intent = ServiceAccessor.convertImplicitIntentToExplicitIntent(
                new Intent(ConnectionService.CONNECTION_SERVICE_ACTION), app);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = IConnectionInterface.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        return bound[0];
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs a client call off the main thread while the main thread keeps running, as on Android.
     */
    public <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "client").start();
        while (!task.isDone()) {
            idle();
            Thread.sleep(5);
        }
        idle();
        return task.get();
    }

    public void run(ThrowingRunnable call) throws Exception {
        call(() -> {
            call.run();
            return null;
        });
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Lets the main thread run until a broadcast matches, or the timeout passes. */
    public Intent await(Predicate<Intent> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            idle();
            synchronized (broadcasts) {
                for (Intent intent : broadcasts) {
                    if (match.test(intent)) {
                        return intent;
                    }
                }
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Waits for the service's initialization scripts. They share this process's ServiceAccessor
     * with the client, and unbind it when they end.
     */
    public void awaitInitializationScripts() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            while (thread instanceof InitializationScript && thread.isAlive()) {
                idle();
                thread.join(5);
            }
        }
    }

    /** Lets the main thread run for the given time. */
    public void pass(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
    }

    public static Predicate<Intent> callback(String type, String data) {
        return i -> ConnectionService.CALLBACK_BROADCAST_ACTION.equals(i.getAction())
                && type.equals(i.getStringExtra("TYPE"))
                && (data == null || data.equalsIgnoreCase(i.getStringExtra("CALLBACK_EVENT")));
    }

    public static Predicate<Intent> connectionEvent(String event) {
        return i -> ConnectionService.CONNECTION_EVENT_ACTION.equals(i.getAction())
                && event.equals(i.getStringExtra("CONNECTION_EVENT"));
    }

    public static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return sb.toString();
    }

    /**
     * Each Android process starts with fresh static state; under Robolectric one class loader
     * serves every test, so the statics of the last run are cleared here.
     */
    @SuppressWarnings("unchecked")
    private static void resetProcess() {
        try {
            // the last run's threads end first: its scripts, its connect operation, its link
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof InitializationScript) {
                    thread.join(15000);
                }
            }
            Thread connectOperation = (Thread) get(BtSoundCoreDeviceServices.class, "sConnectOperation");
            if (connectOperation != null) {
                connectOperation.join(15000);
            }
            Thread disconnectTask = (Thread) get(BtSoundCoreDeviceServices.class, "sBtDisconnectTask");
            if (disconnectTask != null) {
                disconnectTask.interrupt();
            }
            AtomicReference<BtConnectThread> link = (AtomicReference<BtConnectThread>) get(
                    BtSoundCoreDeviceServices.class, "sBtConnectToServerThread");
            if (link.get() != null && link.get().isConnected()) {
                link.get().cancel();
            }
            link.set(null);
            set(BtSoundCoreDeviceServices.class, "sBtDisconnectTask", null);
            set(BtSoundCoreDeviceServices.class, "sConnectOperation", null);
            set(ConnectionService.class, "sSelectedDevice", null);
            set(ConnectionService.class, "sBindCount", 0);
            set(CommandFilter.class, "theInstance", null);
            set(ServiceAccessor.class, "mService", null);
            ((Observable) get(UsbAccessoryDetectorActivity.class, "sObservable")).deleteObservers();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
