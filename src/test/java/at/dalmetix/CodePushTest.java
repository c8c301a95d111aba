/*
 * Runs the app's launcher activity under Robolectric against a CodePushServer on a loopback port,
 * then checks what the update left behind: the stored preferences, the files under DATA and the
 * next activity started. Before each test, install() empties DATA. serve() builds a two-file site,
 * starts the server on it and points app_hash_url at it. launch() starts the activity and pumps
 * the main looper until it finishes. stopServer() shuts the server down afterwards. The static
 * helpers and DATA are shared with Start, so both read the same folder and the same preferences
 * file.
 */
package at.dalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import at.dalmetix.gui.splash.SplashActivity_;
import codepush.CodePushServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CodePushTest {

    /**
     * A fixed absolute path: the assertions read www, local_cache and the manifest files below it
     * directly, so it has to be the folder the launched activity writes to.
     */
    static final File DATA = new File("/data/data/at.cloudfacesapp");

    /**
     * Gives each test a fresh folder, so serve() can create "site" once per test; a second
     * newFolder("site") in the same test would throw because the folder already exists.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Stays null in tests that never call serve(), which is why stopServer() checks it first.
     */
    private CodePushServer server;

    /** Makes an empty app data folder, as Android does at install. */
    @Before
    public void install() {
        codePush.deleteDirectory(DATA);
        // mkdirs() returns false for a folder that already exists, so this also asserts that
        // deleteDirectory removed DATA.
        assertTrue(DATA.mkdirs());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the manifest's launcher activity and waits until it has opened the next screen. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launch intent rather than being named here,
        // so the tests follow whatever the manifest declares; the casts to codePush in the tests
        // rely on it being that class.
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
        // Waits at most 600 rounds of 50 ms, about 30 seconds, idling the main looper each round
        // so callbacks posted by background work run; it stops as soon as the activity finishes.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle runs anything posted after finish(), such as the start of the next screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The app_hash_url, app_version and localFile keys that the tests set and assert all live in
     * this one preferences file.
     */
    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    static String nextScreen(Activity activity) {
        // Robolectric removes the intent it returns from the started-activity queue, so each call
        // yields the next start; with nothing started, the chained calls throw.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The server is given the port 0, so the operating system picks a free port and port() reports
     * it; appVersion plays the installed version that the served version is compared with.
     */
    private void serve(String version, String appVersion) throws Exception {
        Path site = temp.newFolder("site").toPath();
        Files.createDirectories(site.resolve("js"));
        Files.write(site.resolve("index.html"), ("<p>version " + version + "</p>").getBytes(StandardCharsets.UTF_8));
        Files.write(site.resolve("js/app.js"), "var app = 2;".getBytes(StandardCharsets.UTF_8));
        server = new CodePushServer(0, version, site);
        settings().edit().putString("app_hash_url", "http://127.0.0.1:" + server.port() + "/")
                .putString("app_version", appVersion).commit();
    }

    private static String read(String path) throws Exception {
        // Throws if the file is missing, so any assertion built on read() also asserts that the
        // file exists.
        return new String(Files.readAllBytes(new File(DATA, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void noServerStoresVersionMinusOneAndOpensSplash() throws Exception {
        Activity activity = launch();

        // With no app_hash_url stored there is no server to ask, and the expected result is "-1"
        // rather than an empty value.
        assertEquals("-1", settings().getString("app_version", ""));
        assertEquals(SplashActivity_.class.getName(), nextScreen(activity));
    }

    @Test
    public void newerVersionIsDownloadedAndSwappedIn() throws Exception {
        serve("2", "1");

        codePush activity = (codePush) launch();

        assertEquals("Updating app data... (<1min)",
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertEquals("<p>version 2</p>", read("www/index.html"));
        assertEquals("var app = 2;", read("www/js/app.js"));
        assertTrue(new File(DATA, "manifest_old.json").isFile());
        assertFalse(new File(DATA, "www_temp").exists());
        assertEquals("2", settings().getString("app_version", ""));
        assertEquals("DONE", activity.getResult());
        assertEquals(SplashActivity_.class.getName(), nextScreen(activity));
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        // Equal versions: the test asserts that neither the temp folder nor the object cache is
        // created.
        serve("2", "2");

        Activity activity = launch();

        assertEquals(SplashActivity_.class.getName(), nextScreen(activity));
        assertFalse(new File(DATA, "www_temp").exists());
        assertFalse(new File(DATA, "local_cache").exists());
    }

    @Test
    public void unreachableOrFailingServerChangesNothing() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port that is very likely free, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        settings().edit().putString("app_hash_url", "http://127.0.0.1:" + port + "/")
                .putString("app_version", "1").commit();

        Activity activity = launch();

        assertEquals(SplashActivity_.class.getName(), nextScreen(activity));
        assertEquals("1", settings().getString("app_version", ""));

        // a network that answers every request with its own sign-in page
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html>Sign in</html>".getBytes(StandardCharsets.UTF_8);
            // Every path gets 200 and HTML rather than the JSON body the stub sends, so even a
            // successful HTTP answer must leave app_version at 1.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        settings().edit().putString("app_hash_url", "http://127.0.0.1:" + portal.getAddress().getPort() + "/").commit();
        try {
            activity = launch();
        } finally {
            portal.stop(0);
        }

        assertEquals(SplashActivity_.class.getName(), nextScreen(activity));
        assertEquals("1", settings().getString("app_version", ""));
    }

    @Test
    public void manifestWithWrongSha1IsNotUsed() throws Exception {
        serve("2", "1");
        // Replaces the manifest's bytes while keeping its key, so its SHA-1 no longer matches
        // object_key; the stub serves the altered bytes both on their own and inside objects.zip.
        server.objects.put(server.manifestKey, "{\"files\":[]}".getBytes(StandardCharsets.UTF_8));

        codePush activity = (codePush) launch();

        assertEquals(SplashActivity_.class.getName(), nextScreen(activity));
        assertFalse(new File(DATA, "manifest_new.json").exists());
        // read() also requires www/index.html to exist here; only the absence of the new content
        // is asserted.
        assertFalse(read("www/index.html").contains("version 2"));
        assertEquals("1", settings().getString("app_version", ""));
    }

    @Test
    public void fileWithWrongSha1IsDeletedAndUpdateNotStored() throws Exception {
        serve("2", "1");
        // The key is the SHA-1 of index.html's real content, and the stub lists it in the manifest
        // under that key, so serving other bytes under it fails the check.
        String key = codePush.byteArrayToHexString(MessageDigest.getInstance("SHA-1")
                .digest("<p>version 2</p>".getBytes(StandardCharsets.UTF_8)));
        server.objects.put(key, "<p>tampered</p>".getBytes(StandardCharsets.UTF_8));
        // The expected cache path splits the 40-hex key as 2 and 38 characters, the same split the
        // stub uses in its object URLs and zip entries.
        File cached = new File(DATA, "local_cache/" + key.substring(0, 2) + "/" + key.substring(2));

        // first from objects.zip into local_cache, then, with the zip done, downloaded on its own
        for (String from : new String[] {"zip", "download"}) {
            // Both launches run in one test without install(), so the second launch sees the
            // preferences and files the first one left behind.
            launch();

            assertEquals("localFile after " + from, "true", settings().getString("localFile", ""));
            assertFalse(from, cached.exists());
            assertFalse(from, read("www/index.html").contains("tampered"));
            // js/app.js belongs only to the new version; its absence shows that none of the update
            // was applied, not just the one bad file.
            assertFalse(from, new File(DATA, "www/js/app.js").exists());
            assertEquals(from, "1", settings().getString("app_version", ""));
        }
    }

    @Test
    public void loadJSONFromAssetReadsShippedAssetsOnly() throws Exception {
        // get() without setup() never runs onCreate, so no update starts; the call below reads
        // only the packaged assets.
        codePush activity = Robolectric.buildActivity(codePush.class).get();

        // The expected text includes the trailing newline of the asset file, so the content must
        // come back unchanged; a missing asset gives null rather than an exception.
        assertEquals("{\"items\": []}\n", activity.loadJSONFromAsset("content/content.json"));
        assertNull(activity.loadJSONFromAsset("content/missing.json"));
    }
}
