/*
 * Checks the service's command block list: where it is loaded from, how it is downloaded, and
 * which callers may skip it. The list comes from a bundled asset unless command_block_list.json
 * exists in the files directory. serve starts a loopback HttpServer and puts its URL in the
 * block-list system property so that the service can fetch and save a new list, and settle gives
 * that time to take effect. Commands are judged through isCommandPermitted, or by sending from a
 * calling pid set on ShadowBinder, and a registered trusted app's commands pass the list.
 */
package svc.creative.aidlservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static svc.creative.aidlservice.Host.callback;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.fennolor.lib.utility.CtUtilityHashAlgorithmHelper;
import com.fennolor.ossrv.webredirect.CentralWebRedirect;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import standin.BluetoothSoundDevice;
import svc.creative.deviceimage.DeviceCacheContentProvider;

@RunWith(RobolectricTestRunner.class)
public class CommandFilterTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Blocked by the bundled asset list alone, so it shows whether that list is in effect.
     */
    static final byte[] BLOCKED_BY_ASSET = {0x5A, 0x35, 0x01, 0x00};
    /**
     * Not blocked by the asset list; the saved and downloaded lists in these tests block it.
     */
    static final byte[] QUERY = {0x5A, 0x03, 0x00};

    Host host;
    HttpServer server;
    /**
     * Counts requests to /blocklist, to tell whether the service fetched at all.
     */
    AtomicInteger fetches = new AtomicInteger();
    String served;

    @Before
    public void setUp() {
        BluetoothSoundDevice.reset();
        host = new Host();
    }

    @After
    public void tearDown() {
        // The URL property is process-wide, so it is cleared and the server stopped to keep one
        // test's list source out of the next.
        System.clearProperty(CentralWebRedirect.BLOCK_LIST_URL_PROPERTY);
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(String body) throws Exception {
        served = body;
        // Port 0 lets the system pick a free port, which is read back below for the URL; each
        // fetch returns whatever served holds.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/blocklist", exchange -> {
            fetches.incrementAndGet();
            byte[] bytes = served.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(CentralWebRedirect.BLOCK_LIST_URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/blocklist");
    }

    private File savedList() {
        return new File(host.app.getFilesDir(), "command_block_list.json");
    }

    /** Lets the downloader thread finish and the main thread load what it saved. */
    private void settle() throws Exception {
        host.pass(500);
    }

    @Test
    public void anUntrustedCallersBlockedCommandIsNotWrittenOthersGoThrough() throws Exception {
        host.startService();
        IConnectionInterface client = host.bind();
        // 777 is not a registered trusted app, so its sends go through the block list.
        ShadowBinder.setCallingPid(777);
        host.run(() -> client.connect(ADDRESS));
        host.run(() -> client.send("015A350100", ADDRESS));
        host.run(() -> client.send("015A0300", ADDRESS));

        assertNotNull(host.await(callback("NOT_PERMITTED", "015A350100"), 0));
        // The blocked frame never reaches the device, while the other send still gets its
        // RECEIVED.
        assertFalse(BluetoothSoundDevice.sReceived.contains("5A350100"));
        assertNotNull(host.await(callback("RECEIVED", "5A0300"), 1000));
    }

    @Test
    public void aSavedListIsLoadedInPlaceOfTheAsset() throws Exception {
        // The saved list, written before startService, replaces the asset's: its 5a03.* pattern
        // blocks the query, and the asset's entry no longer blocks 5A350100.
        Files.write(savedList().toPath(), "{\"blocklist\":[{\"command\":\"5a03.*\"}]}".getBytes(StandardCharsets.UTF_8));
        ConnectionService service = host.startService();

        assertFalse(service.isCommandPermitted(QUERY));
        assertTrue(service.isCommandPermitted(BLOCKED_BY_ASSET));
    }

    @Test
    public void aDownloadedListIsSavedAndLoaded() throws Exception {
        serve("{\"blocklist\":[{\"command\":\"5A03.*\"}]}");
        ConnectionService service = host.startService();
        settle();

        // One fetch, the body saved to the file, and the downloaded list in effect in place of the
        // asset's.
        assertEquals(1, fetches.get());
        assertTrue(savedList().exists());
        assertFalse(service.isCommandPermitted(QUERY));
        assertTrue(service.isCommandPermitted(BLOCKED_BY_ASSET));
    }

    @Test
    public void aDownloadNotInTheListFormIsDropped() throws Exception {
        // A body without a blocklist array is not saved, and the asset list stays in effect.
        serve("{\"commands\":[]}");
        ConnectionService service = host.startService();
        settle();

        assertEquals(1, fetches.get());
        assertFalse(savedList().exists());
        assertFalse(service.isCommandPermitted(BLOCKED_BY_ASSET));
        assertTrue(service.isCommandPermitted(QUERY));
    }

    @Test
    public void nothingIsFetchedWithoutTheSettingOrTheNetwork() throws Exception {
        // First start: the URL is set but there is no active network, so nothing is fetched.
        serve("{\"blocklist\":[]}");
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        host.startService();
        settle();
        assertEquals(0, fetches.get());

        shadowOf(cm).setActiveNetworkInfo(ConnectivityManager.class.cast(cm).getActiveNetworkInfo());
        // Second start: a new Host with no URL property; again nothing is fetched and no file is
        // saved.
        System.clearProperty(CentralWebRedirect.BLOCK_LIST_URL_PROPERTY);
        host = new Host();
        host.startService();
        settle();
        assertEquals(0, fetches.get());
        assertFalse(savedList().exists());
    }

    @Test
    public void aRegisteredTrustedAppsCommandsSkipTheBlockList() throws Exception {
        String trusted = "com.example.trusted";
        // Each process pairs a pid with a package, which lets setCallingPid below choose whether
        // calls come from the trusted package or the other one.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(trusted, 4242, new String[]{trusted});
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.example.other", 777, new String[]{"com.example.other"});
        ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(java.util.Arrays.asList(process, other));
        host.startService();
        IConnectionInterface client = host.bind();
        BluetoothSoundDevice.reply("5A350100", "5A02023500");

        // A wrong key is refused and stores nothing; the package's hash from
        // CtUtilityHashAlgorithmHelper is accepted and stores one row in the secure packages
        // table.
        assertFalse(host.call(() -> client.registerAsTrustedApp(trusted, "0123")));
        assertEquals(0, keptPackages());
        assertTrue(host.call(() -> client.registerAsTrustedApp(trusted, CtUtilityHashAlgorithmHelper.getHashedString(trusted))));
        assertEquals(1, keptPackages());

        host.run(() -> client.connect(ADDRESS));
        ShadowBinder.setCallingPid(777);
        // The same blocked command is refused from pid 777 and written exactly once from pid 4242,
        // the registered package.
        host.run(() -> client.send("015A350100", ADDRESS));
        assertNotNull(host.await(callback("NOT_PERMITTED", "015A350100"), 0));
        ShadowBinder.setCallingPid(4242);
        host.run(() -> client.send("015A350100", ADDRESS));
        assertNotNull(host.await(callback("RECEIVED", "5A02023500"), 1000));
        assertEquals(1, Collections.frequency(BluetoothSoundDevice.sReceived, "5A350100"));
    }

    private int keptPackages() {
        Cursor cursor = host.app.getContentResolver().query(DeviceCacheContentProvider.CONTENT_URI_SECURE_PACKAGES,
                null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
