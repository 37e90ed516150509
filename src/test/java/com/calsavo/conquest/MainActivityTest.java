/*
 * Runs MainActivity end to end under Robolectric against a loopback HTTP server. The server
 * answers from the served map and returns 404 for any other path. Tests seed a local client in the
 * app's files folder, launch through LaunchApp, and then check the URL the WebView loads and the
 * overlay lines gathered in shown. The "/slow.txt" path signals listRequested and then holds its
 * reply until releaseList opens, so a test can close the activity while the list request is in
 * flight.
 */
package com.calsavo.conquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BUNDLED = "file:///android_asset/dist/index.html?server=";

    /**
     * Concurrent because the server thread reads it while tests write it.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final CountDownLatch listRequested = new CountDownLatch(1);
    private final CountDownLatch releaseList = new CountDownLatch(1);
    private final List<String> shown = new ArrayList<>();
    private HttpServer server;
    private String base;
    private File filesDir;
    private File localDist;
    private String localPage;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow.txt")) {
                listRequested.countDown();
                // The count-down comes first so the test learns of the request, then the reply
                // waits up to 10 seconds.
                try {
                    releaseList.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = served.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        localDist = new File(filesDir, "dist");
        localPage = Uri.fromFile(new File(localDist, "index.html")) + "?server=";
    }

    @After
    public void tearDown() {
        // Frees any handler still parked on /slow.txt before stopping.
        releaseList.countDown();
        server.stop(0);
    }

    @Test
    public void noPatchUrlOpensBundledClient() throws Exception {
        assertEquals(BUNDLED + "game-server.example", launch());
    }

    @Test
    public void nothingNewerOpensCurrentClient() throws Exception {
        // Neither 999.zip nor 1000 is newer than the seeded version 1000.
        served.put("/list.txt", bytes("999.zip\n1000\n"));
        served.put("/empty.txt", bytes("\n"));
        // Binding and then stopping a server leaves a port with nothing listening, so this list
        // URL fails to connect.
        HttpServer closed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String refused = "http://127.0.0.1:" + closed.getAddress().getPort() + "/list.txt";
        closed.stop(0);
        // Covers older-only entries, a 404, a blank list and a refused connection. Each must open
        // the local client with its host "local.example".
        for (String listUrl : new String[]{base + "/list.txt", base + "/missing.txt", base + "/empty.txt", refused}) {
            installLocalClient("1000", listUrl);
            shown.clear();
            assertEquals(listUrl, localPage + "local.example", launch());
            assertTrue(listUrl, shown.stream().anyMatch(s -> s.contains("| Checking for updates... |")));
        }
    }

    @Test
    public void newerPatchIsInstalledAndOpened() throws Exception {
        String listUrl = base + "/patches/list.txt";
        installLocalClient("1000", listUrl);
        // Mixes '#' and '//' lines, names with and without .zip, and a subfolder. The test expects
        // the highest, 1003, to be fetched as parts/1003.zip.
        served.put("/patches/list.txt", bytes("# patches\n// newest wins\n1001.zip\nparts/1003\n1002\n"));
        // Files sit under dist/, server_host is a full URL, and one entry climbs out of the target
        // folder.
        served.put("/patches/parts/1003.zip", zip(
                "dist/index.html", "patched client",
                "dist/server.json", "{\"server_host\": \"https://play.example.org:8443/game/\"}",
                "../escaped.txt", "outside"));

        assertEquals(localPage + "play.example.org:8443", launch());
        assertTrue(shown.stream().anyMatch(s -> s.matches(".*\\| Downloading 1003\\.zip \\(\\d+%\\) \\|.*")));
        assertTrue(shown.get(shown.size() - 1).contains("| Update complete (v1003) |"));
        assertEquals("patched client", DistFileUtils.readTextFile(new File(localDist, "index.html")));
        assertEquals(1003, DistFileUtils.parseVersionCode(
                DistFileUtils.readTextFile(new File(localDist, "version.txt")), 0));
        JSONObject settings = new JSONObject(DistFileUtils.readTextFile(new File(localDist, "server.json")));
        // The patch's server.json has no patch_url, yet the installed one must still hold the list
        // URL.
        assertEquals(listUrl, settings.getString("patch_url"));
        // The dist/ prefix must be stripped, not nested. The "../escaped.txt" entry must not land
        // beside the folder, and no dist_staging remains.
        assertFalse(new File(localDist, "dist").exists());
        assertFalse(new File(filesDir, "escaped.txt").exists());
        assertFalse(new File(filesDir, "dist_staging").exists());
    }

    @Test
    public void failedUpdateOpensPreviousClient() throws Exception {
        served.put("/list.txt", bytes("1001\n"));
        // A non-ZIP body and a ZIP without index.html; each must leave the old client and its
        // files in place.
        for (byte[] patch : new byte[][]{bytes("not a zip"), zip("readme.txt", "no index")}) {
            installLocalClient("1000", base + "/list.txt");
            served.put("/1001.zip", patch);
            shown.clear();
            assertEquals(localPage + "local.example", launch());
            assertTrue(shown.get(shown.size() - 1).contains("| Update failed — launching v1000 |"));
            assertEquals("local client", DistFileUtils.readTextFile(new File(localDist, "index.html")));
            assertFalse(new File(filesDir, "dist_staging").exists());
        }
    }

    @Test
    public void startUpRemovesIncompleteAndOutdatedLocalClients() throws Exception {
        // A client missing index.html is expected to be deleted at start-up, with the bundled page
        // opened.
        installLocalClient("1000", "");
        assertTrue(new File(localDist, "index.html").delete());
        assertEquals(BUNDLED + "game-server.example", launch());
        assertFalse(localDist.exists());

        // Version 999 is expected to count as outdated and be deleted too.
        installLocalClient("999", "");
        assertEquals(BUNDLED + "game-server.example", launch());
        assertFalse(localDist.exists());
    }

    @Test
    public void overlayKeepsTextsClampsProgressAndShowsSpinnerOnlyWhileIndeterminate() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Child 1 is the overlay because onCreate adds the WebView first. In the card, 0 is the
        // title, 1 the spinner, 2 the status, 3 the bar and 4 the detail.
        UpdateOverlayView overlay = (UpdateOverlayView) root.getChildAt(1);
        ViewGroup card = (ViewGroup) overlay.getChildAt(0);
        ProgressBar bar = (ProgressBar) card.getChildAt(3);

        // 150 must clamp to 100, a null status must show the default text, and the spinner stays
        // hidden while the bar is determinate.
        overlay.updateState("Title", null, "Detail", 150, false);
        assertEquals("Title", ((TextView) card.getChildAt(0)).getText().toString());
        assertEquals("Checking for updates...", ((TextView) card.getChildAt(2)).getText().toString());
        assertEquals("Detail", ((TextView) card.getChildAt(4)).getText().toString());
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, card.getChildAt(1).getVisibility());

        // Null texts keep the earlier ones; -5 clamps to 0.
        overlay.updateState(null, null, null, -5, false);
        assertEquals("Title", ((TextView) card.getChildAt(0)).getText().toString());
        assertEquals(0, bar.getProgress());

        overlay.updateState(null, "Waiting", null, 70, true);
        assertTrue(bar.isIndeterminate());
        assertEquals(0, bar.getProgress());
        assertEquals(View.VISIBLE, card.getChildAt(1).getVisibility());
    }

    @Test
    public void closingDuringCheckStopsCallbacks() throws Exception {
        installLocalClient("1000", base + "/slow.txt");
        served.put("/slow.txt", bytes("1001\n"));
        served.put("/1001.zip", zip("index.html", "never installed"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        LaunchApp.start(controller, shown::add);
        // Drains main-thread work once the request is held, so shown holds every update made
        // before closing.
        assertTrue(listRequested.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        int shownBeforeClose = shown.size();

        // Destroying before release means any reply arrives after cancellation. The 1500 ms wait
        // must end with no page and no new lines.
        controller.pause().stop().destroy();
        releaseList.countDown();
        assertNull(LaunchApp.waitForPage(controller.get(), 1500));
        assertEquals(shownBeforeClose, shown.size());
        assertEquals("local client", DistFileUtils.readTextFile(new File(localDist, "index.html")));
    }

    private String launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        LaunchApp.start(controller, shown::add);
        // A launch that never reaches onReady returns null after 20 seconds.
        return LaunchApp.waitForPage(controller.get(), 20_000);
    }

    private void installLocalClient(String version, String patchUrl) throws IOException {
        // Clears the last pass's client so each loop iteration starts from the same files.
        DistFileUtils.deleteRecursively(localDist);
        assertTrue(localDist.mkdirs());
        DistFileUtils.writeTextFile(new File(localDist, "index.html"), "local client");
        DistFileUtils.writeTextFile(new File(localDist, "version.txt"), version);
        DistFileUtils.writeTextFile(new File(localDist, "server.json"),
                "{\"server_host\": \"local.example\", \"patch_url\": \"" + patchUrl + "\"}");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Arguments alternate entry name and text, so they must come in pairs.
     */
    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(bytes(namesAndTexts[i + 1]));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
