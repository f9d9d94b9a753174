/*
 * Tests the bridge methods that tell the page about the device and make HTTP requests on its
 * behalf, and checks what happens when the activity is torn down. Requests go to the file server
 * from HostTestBase, or to a local HttpServer that echoes the request back. Each httpRequest
 * answer is parsed as JSON with the fields ok, status, body and error. The cache tests change a
 * served file between calls and count the server's logged requests to tell a cached answer from a
 * fresh one.
 */
package com.brilerio.iptvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.RejectedExecutionException;

public class DeviceAndHttpTest extends HostTestBase {

    private JSONObject get(String name) throws Exception {
        // A GET with an empty body and empty authorization, sent to the base class's server.
        return new JSONObject(host.bridge.httpRequest("GET", url(name), "", ""));
    }

    @Test public void deviceFactsForThePage() throws Exception {
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "A1B2C3D4E5F60718");
        // The id is returned lower-cased, whatever case Settings holds it in.
        assertEquals("a1b2c3d4e5f60718", host.bridge.getDeviceId());
        assertFalse(host.bridge.isTelevision());
        JSONObject info = new JSONObject(host.bridge.getDeviceInfo());
        // getDeviceInfo puts the same lower-cased id after the prefix android-id:.
        assertEquals("android-id:a1b2c3d4e5f60718", info.getString("deviceId"));
        assertEquals("1.2.9", info.getString("appVersion"));
        assertEquals("android", info.getString("platform"));
        assertFalse(info.getBoolean("television"));
    }

    @Test public void httpRequestAnswersStatusAndBody() throws Exception {
        serve("player_api.php", "{\"user_info\":{\"auth\":1}}");
        JSONObject r = get("player_api.php?username=u&password=p");
        assertTrue(r.getBoolean("ok"));
        assertEquals(200, r.getInt("status"));
        assertEquals("{\"user_info\":{\"auth\":1}}", r.getString("body").trim());
    }

    @Test public void exitAppFinishesTheActivity() {
        host.bridge.exitApp();
        assertTrue(host.activity.isFinishing());
    }

    @Test public void pauseStopsPlaybackAndDestroyReleasesEverything() throws Exception {
        ExoPlayer player = (ExoPlayer) ((PlayerView) host.activity.findViewById(R.id.native_player)).getPlayer();
        play("film.mp4");
        // Waits in real time until ExoPlayer is actually playing, so that pausing has playback to
        // stop.
        pumpUntil("playing", 10, player::isPlaying);
        host.controller.pause();
        assertFalse(player.isPlaying());
        host.controller.stop().destroy();
        // Destroying the activity releases the player and destroys the WebView.
        assertTrue(player.isReleased());
        assertTrue(host.page.wasDestroyCalled());
        // After destroy, the HTTP pool must refuse new work with RejectedExecutionException; a
        // call that returns normally fails the test.
        try {
            host.bridge.prefetchHttp(url("player_api.php?action=x"));
            throw new AssertionError("the HTTP pool still takes work");
        } catch (RejectedExecutionException expected) {
        }
    }

    // Rules under the jobs above.

    @Test public void deviceIdFallsBackToOneKeptUuid() {
        // With no ANDROID_ID, a random UUID in lower-case 8-4-4-4-12 hex form is made and returned
        // again on the next call.
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        String first = host.bridge.getDeviceId();
        assertTrue(first.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(first, host.bridge.getDeviceId());
        // Once a UUID has been kept, a later ANDROID_ID value does not replace it.
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals(first, host.bridge.getDeviceId());
    }

    @Test public void televisionByUiModeOrLeanback() {
        UiModeManager ui = (UiModeManager) host.activity.getSystemService(Context.UI_MODE_SERVICE);
        // Either a television UI mode or the leanback feature makes isTelevision true; the mode is
        // set back to normal first, so the second check rests on leanback alone.
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(host.bridge.isTelevision());
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(host.bridge.isTelevision());
    }

    @Test public void postSendsJsonBodyAndAuthorization() throws Exception {
        // Port 0 picks a free loopback port; the handler answers 201 with the method,
        // Authorization, Content-Type and body joined by |.
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", x -> {
            byte[] out = (x.getRequestMethod() + "|" + x.getRequestHeaders().getFirst("Authorization") + "|"
                    + x.getRequestHeaders().getFirst("Content-Type") + "|"
                    + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(201, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        echo.start();
        try {
            // The lower-case method name is sent as POST, the Authorization value is passed
            // unchanged, and a JSON content type with utf-8 is set.
            JSONObject r = new JSONObject(host.bridge.httpRequest("post",
                    "http://127.0.0.1:" + echo.getAddress().getPort() + "/api", "{\"a\":1}", "Bearer t0k"));
            assertTrue(r.getBoolean("ok"));
            assertEquals(201, r.getInt("status"));
            assertEquals("POST|Bearer t0k|application/json; charset=utf-8|{\"a\":1}", r.getString("body").trim());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            echo.stop(0);
        }
    }

    @Test public void errorsAndUnreachableHosts() throws Exception {
        JSONObject missing = get("nothing.json");
        assertFalse(missing.getBoolean("ok"));
        // A 404 gives ok false and keeps the status.
        assertEquals(404, missing.getInt("status"));
        int closedPort;
        // Binds a free port and closes it at once, so nothing listens there; the request then
        // reports status 0 and a non-empty error.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        JSONObject down = new JSONObject(host.bridge.httpRequest("GET", "http://127.0.0.1:" + closedPort + "/x", "", ""));
        assertFalse(down.getBoolean("ok"));
        assertEquals(0, down.getInt("status"));
        assertFalse(down.getString("error").isEmpty());
    }

    @Test public void onlySuccessfulPlayerApiGetsAreCached() throws Exception {
        serve("player_api.php", "one");
        assertEquals("one", get("player_api.php?action=a").getString("body").trim());
        serve("player_api.php", "two");
        // A 200 answer for player_api.php is cached: after the file changes, the same URL still
        // returns the first body.
        assertEquals("one", get("player_api.php?action=a").getString("body").trim());

        serve("other.json", "one");
        get("other.json?action=a");
        serve("other.json", "two");
        // The same query on another path is not cached, so the new body is seen.
        assertEquals("two", get("other.json?action=a").getString("body").trim());

        // A 404 is not cached: once the file exists, the same URL gives 200.
        assertEquals(404, get("panel/player_api.php?action=b").getInt("status"));
        // serve writes with Files.write, which needs the folder to exist first.
        Files.createDirectory(films.resolve("panel"));
        serve("panel/player_api.php", "three");
        assertEquals(200, get("panel/player_api.php?action=b").getInt("status"));
    }

    @Test public void prefetchFillsTheCache() throws Exception {
        serve("player_api.php", "early");
        host.bridge.prefetchHttp(url("player_api.php?action=c"));
        // Waits until the server has had exactly the one prefetch request, then pumps so the
        // answer can be stored before the file changes.
        pumpUntil("the prefetch", 5, () -> server.requests.size() == 1);
        host.pump(300);
        serve("player_api.php", "late");
        assertEquals("early", get("player_api.php?action=c").getString("body").trim());
        // Still one request: the later GET was answered from the prefetched entry.
        assertEquals(1, server.requests.size());
    }
}
