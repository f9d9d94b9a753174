/*
 * Prepares each test with a temporary folder served over HTTP by IptvProviderServer, a media store
 * registered on a folder of its own, and a Host whose output goes into shown. Helpers put files on
 * the server, play addresses through the bridge, and poll conditions while pumping the host. A
 * poll fails the test when its wall-clock time runs out. Download records come from the bridge's
 * JSON list.
 */
package com.brilerio.iptvplayer;

import static org.junit.Assert.fail;

import com.brilerio.iptvplayer.host.Host;
import com.brilerio.iptvplayer.host.PageShadow;
import com.brilerio.iptvplayer.stubs.IptvProviderServer;
import com.brilerio.iptvplayer.stubs.MediaStoreStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The app started as the launcher starts it, its page loaded, beside the stand-in provider server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public abstract class HostTestBase {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected IptvProviderServer server;
    protected MediaStoreStandIn mediaStore;
    protected Host host;
    protected Path films;
    protected byte[] film;
    /** What the host printed: scripts, toasts and notifications, as the start command shows them. */
    protected final List<String> shown = new CopyOnWriteArrayList<>();

    @Before public void startApp() throws Exception {
        films = folder.newFolder("films").toPath();
        // The film is read from the test resources and served as film.mp4, written before the
        // server starts.
        try (InputStream in = getClass().getResourceAsStream("/media/film.mp4")) { film = in.readAllBytes(); }
        serve("film.mp4", film);
        // Port 0 lets the server choose a free port; url builds addresses on it.
        server = new IptvProviderServer(films, 0);
        // Set before the media store is registered and the app launched, so both see a folder
        // inside the temporary one.
        System.setProperty("brilerio.media.dir", folder.newFolder("media").getPath());
        mediaStore = MediaStoreStandIn.register();
        // confirmExit is static, so it is reset in case an earlier test set it.
        PageShadow.confirmExit = false;
        host = new Host(shown::add);
    }

    @After public void stopServer() { server.close(); }

    protected String url(String name) { return server.url(name); }

    /** Puts a file where the provider stand-in serves it. */
    protected void serve(String name, byte[] body) throws Exception { Files.write(films.resolve(name), body); }

    protected void serve(String name, String body) throws Exception { serve(name, body.getBytes(StandardCharsets.UTF_8)); }

    /** Opens the address and plays it, as the page does. */
    protected void play(String name) {
        host.pageFinished();
        host.bridge.avOpen(url(name));
        host.bridge.avPrepare();
        host.bridge.avPlay();
    }

    protected boolean sawScript(String part) { return host.scripts().stream().anyMatch(s -> s.contains(part)); }

    protected void pumpUntil(String what, double seconds, BooleanSupplier done) {
        // The condition is checked before each round, and each round pumps one 100 ms step. The
        // deadline is measured in real milliseconds, not looper time, and each step also sleeps 20
        // ms of real time.
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); !done.getAsBoolean(); host.pump(100)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    protected JSONArray downloads() throws Exception { return new JSONArray(host.bridge.getDownloadsJson()); }

    protected JSONObject record(String id) throws Exception {
        JSONArray all = downloads();
        // Linear search by id; null when the id is absent, which tests use to see that a record
        // was deleted.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        return null;
    }

    protected JSONObject waitForStatus(String id, int status, double seconds) throws Exception {
        pumpUntil("status " + status, seconds, () -> {
            // Read errors count as not yet, so polling goes on.
            try { JSONObject r = record(id); return r != null && r.getInt("status") == status; }
            catch (Exception e) { return false; }
        });
        // Read again after the wait, so the result is a fresh copy of the record.
        return record(id);
    }
}
