/*
 * Tests the path from the bridge to the download service. downloadCurrent checks the opened
 * address and the page's metadata, then starts the service; the service fetches the file from the
 * provider server into the media store under Download. Records are read back from
 * getDownloadsJson, newest first, and polled with waitForStatus while Host pumps the looper and
 * runs the service. The server's settings cutAfterBytes, failStatus, failCount and ignoreRange
 * force short answers, errors and ignored ranges. Its request log holds each request's path and
 * Range header, which shows where each resume began.
 */
package com.brilerio.iptvplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import com.brilerio.iptvplayer.stubs.MediaStoreStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class DownloadTest extends HostTestBase {

    /** Opens the address, sets the meta as the page does and starts the download; returns its id. */
    private String download(String name, String title, String kind, String extension) throws Exception {
        // The page load comes first, so the bridge calls act as they would on a ready page.
        host.pageFinished();
        host.bridge.avOpen(url(name));
        host.bridge.setDownloadMeta(title, kind, extension);
        int before = downloads().length();
        host.bridge.downloadCurrent();
        // The count taken before tells the new record apart from older ones; an exception while
        // reading counts as not yet, so polling goes on.
        pumpUntil("the record", 10, () -> { try { return downloads().length() > before; } catch (Exception e) { return false; } });
        // Index 0 is the new record because the list is newest first.
        return downloads().getJSONObject(0).getString("id");
    }

    private File file(JSONObject record) { return mediaStore.fileFor(Uri.parse(record.optString("localUri"))); }

    /** Waits until the first answer, cut short, is in the file. */
    private void waitForPart(String id, long bytes) {
        // A file length equal to the cut-off size means the first, cut-short answer has been fully
        // written.
        pumpUntil("the part", 10, () -> { try { return file(record(id)).length() == bytes; } catch (Exception e) { return false; } });
    }

    @Test public void downloadCurrentStartsTheServiceInTheForeground() throws Exception {
        host.pageFinished();
        host.bridge.avOpen(url("film.mp4"));
        host.bridge.avPlay();
        host.bridge.setDownloadMeta("A film", "movie", "");
        host.bridge.downloadCurrent();
        // peek leaves the intent queued; nothing has been pumped yet, so the service has not run.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(BrilerioDownloadService.class.getName(), started.getComponent().getClassName());
        // With no extension in the metadata, the file name is the title plus the extension from
        // the URL.
        assertEquals("A film.mp4", started.getStringExtra("file"));
        assertEquals(url("film.mp4"), started.getStringExtra("url"));
        Player player = ((PlayerView) host.activity.findViewById(R.id.native_player)).getPlayer();
        // Starting a download stops the player and clears its items, and the page is sent a
        // tv-back event.
        assertEquals(0, player.getMediaItemCount());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("A film.mp4"));
        assertTrue(sawScript("new CustomEvent('brilerio:tv-back')"));
    }

    @Test public void serviceFetchesTheFileIntoDownloads() throws Exception {
        String id = download("film.mp4", "A film", "movie", "mp4");
        // The service is in the foreground while it works.
        assertNotNull(shadowOf(host.service()).getLastForegroundNotification());
        JSONObject done = waitForStatus(id, BrilerioDownloadService.STATUS_SUCCESS, 15);
        // On success, bytes equals the film's length and progress reaches 100.
        assertEquals(film.length, done.getLong("bytes"));
        assertEquals(100, done.getInt("progress"));
        File saved = file(done);
        assertEquals(new File(MediaStoreStandIn.root(), "Download/Brilerio IPTV/A film.mp4"), saved);
        assertArrayEquals(film, Files.readAllBytes(saved.toPath()));
        // The saved item is no longer pending once the download is done.
        assertFalse(mediaStore.isPending(Uri.parse(done.getString("localUri"))));
        pumpUntil("the service to stop", 5, () -> host.service() == null);
        // The last notification reported carries no progress values, so report prints it with
        // [0/0].
        assertTrue(shown.contains("< notification: A film — اكتمل التحميل [0/0]"));
    }

    @Test public void pauseResumeCancelAndDeleteById() throws Exception {
        // The server cuts the answer after 3000 bytes, leaving a part of that size.
        server.cutAfterBytes = 3000;
        String id = download("film.mp4", "A film", "movie", "");
        waitForPart(id, 3000);
        // From here every request fails with 503, so the service can't complete before the pause
        // takes effect.
        server.failStatus = 503;
        server.failCount = 1000;
        host.bridge.pauseDownload(id);
        JSONObject paused = waitForStatus(id, BrilerioDownloadService.STATUS_PAUSED, 10);
        // Two more seconds show that a paused download stays paused and its part is kept.
        host.pump(2000);
        assertEquals(BrilerioDownloadService.STATUS_PAUSED, record(id).getInt("status"));
        assertEquals(3000, file(paused).length());

        server.failCount = 0;
        int asked = server.requests.size();
        host.bridge.resumeDownload(id);
        JSONObject done = waitForStatus(id, BrilerioDownloadService.STATUS_SUCCESS, 15);
        // The resume asks only for the rest, starting at the 3000 bytes already held.
        assertEquals("GET /film.mp4 bytes=3000-", server.requests.get(asked));
        File saved = file(done);
        assertArrayEquals(film, Files.readAllBytes(saved.toPath()));

        pumpUntil("the service to stop", 5, () -> host.service() == null);
        // Deleting after the service has stopped removes both the record and the saved file.
        host.bridge.deleteDownload(id);
        host.pump(500);
        assertNull(record(id));
        assertFalse(saved.exists());
    }

    @Test public void cancelDeletesThePartAndRecordsCancelled() throws Exception {
        server.cutAfterBytes = 3000;
        String id = download("film.mp4", "A film", "movie", "");
        waitForPart(id, 3000);
        server.failStatus = 503;
        server.failCount = 1000;
        // Taken before cancel, while the record still points at the part.
        File part = file(record(id));
        host.bridge.cancelDownload(id);
        // Waits for both the part to be deleted and the service to stop.
        pumpUntil("the part deleted", 10, () -> !part.exists() && host.service() == null);
        JSONObject cancelled = record(id);
        assertEquals(BrilerioDownloadService.STATUS_CANCELLED, cancelled.getInt("status"));
        // A cancelled record has its byte count reset to 0.
        assertEquals(0, cancelled.getLong("bytes"));
    }

    @Test public void plainStartDoesNotOverrideAPendingPause() throws Exception {
        server.failStatus = 503;
        server.failCount = 1000;
        String id = download("film.mp4", "A film", "movie", "");
        // A second start for the same id, sent with no action after the pause, must leave the
        // record paused even though the server now answers normally.
        Intent again = new Intent(host.activity, BrilerioDownloadService.class).putExtra("id", id)
                .putExtra("url", url("film.mp4")).putExtra("file", "A film.mp4");
        host.bridge.pauseDownload(id);
        waitForStatus(id, BrilerioDownloadService.STATUS_PAUSED, 10);
        server.failCount = 0;
        host.activity.startService(again);
        host.pump(2000);
        assertEquals(BrilerioDownloadService.STATUS_PAUSED, record(id).getInt("status"));
    }

    @Test public void refusalsAndFileNames() throws Exception {
        host.pageFinished();
        // With no address opened, there is nothing to download and only a toast is shown.
        host.bridge.downloadCurrent();
        assertEquals("لا يوجد رابط صالح للتحميل", ShadowToast.getTextOfLatestToast());
        host.bridge.avOpen(url("film.mp4"));
        host.bridge.setDownloadMeta("News", "live", "");
        // A live item is refused by its kind, with a toast.
        host.bridge.downloadCurrent();
        assertEquals("التحميل متاح للأفلام والحلقات فقط", ShadowToast.getTextOfLatestToast());
        host.bridge.avOpen(url("list.m3u8?token=1"));
        host.bridge.setDownloadMeta("Show", "series", "");
        // An m3u8 address is refused, query and all, with a toast; none of the three refusals
        // starts a service.
        host.bridge.downloadCurrent();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("بث متجزئ"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().isEmpty());

        // Each row holds the address, title, extension metadata and expected file name. The
        // characters / : " ? become _ and outer spaces are trimmed. The extension is lower-cased
        // without its dot, and the URL's query and fragment are ignored. An empty title gets a
        // default name, and an extension that is missing or too long becomes mp4.
        String[][] cases = {
            {"film.mp4", "  A/B: \"C\"?  ", ".MKV", "A_B_ _C__.mkv"},
            {"clip.avi?token=1#x", "Clip", "", "Clip.avi"},
            {"stream", "", "", "Brilerio-IPTV.mp4"},
            {"v.toolongext", "T", "", "T.mp4"}};
        for (String[] c : cases) {
            host.bridge.avOpen(url(c[0]));
            host.bridge.setDownloadMeta(c[1], "movie", c[2]);
            host.bridge.downloadCurrent();
            // getNextStartedService removes each intent from the queue, so every row reads its
            // own.
            assertEquals(c[3], shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("file"));
        }
    }

    @Test public void pagesJsonPlaylistsAndEmptyBodiesFailForGood() throws Exception {
        serve("page.html", "<!DOCTYPE html><html><body>Not logged in</body></html>");
        serve("api.json", "{\"error\":\"expired\"}");
        serve("playlist", "#EXTM3U\n#EXTINF:10,\nseg1.ts\n");
        serve("empty.mp4", new byte[0]);
        // An HTML page, a JSON error, an M3U playlist without an extension, and an empty body are
        // each judged by their content. Each must fail with a reason and leave no file; records
        // are taken from index 0 because each new one is newest.
        for (String name : Arrays.asList("page.html", "api.json", "playlist", "empty.mp4")) {
            String id = download(name, name, "movie", "mp4");
            JSONObject failed = waitForStatus(id, BrilerioDownloadService.STATUS_FAILED, 10);
            pumpUntil("the service to stop", 5, () -> host.service() == null);
            assertFalse(name, failed.getString("reason").isEmpty());
            assertTrue(name, file(failed) == null);
        }
        // No failed download leaves anything behind in the folder.
        assertEquals(0, new File(MediaStoreStandIn.root(), "Download/Brilerio IPTV").list().length);
    }

    @Test public void notFoundFailsAtOnceAndServerErrorsAreRetried() throws Exception {
        String missing = download("gone.mp4", "Gone", "movie", "");
        JSONObject failed = waitForStatus(missing, BrilerioDownloadService.STATUS_FAILED, 10);
        assertTrue(failed.getString("reason").contains("404"));
        // A 404 fails after one request, without retry.
        assertEquals(1, server.requests.size());

        server.failStatus = 503;
        // The first two requests get 503; they are retried until a later request succeeds with the
        // whole film.
        server.failCount = 2;
        String retried = download("film.mp4", "A film", "movie", "");
        JSONObject done = waitForStatus(retried, BrilerioDownloadService.STATUS_SUCCESS, 15);
        assertArrayEquals(film, Files.readAllBytes(file(done).toPath()));
    }

    @Test public void shortAnswerResumesWithRangeFromTheFileSize() throws Exception {
        server.cutAfterBytes = 2500;
        String id = download("film.mp4", "A film", "movie", "");
        JSONObject done = waitForStatus(id, BrilerioDownloadService.STATUS_SUCCESS, 15);
        // The second request asks to continue from byte 2500, the length already written.
        assertEquals("GET /film.mp4 bytes=2500-", server.requests.get(1));
        assertArrayEquals(film, Files.readAllBytes(file(done).toPath()));
    }

    @Test public void ignoredRangeRestartsFromByteZero() throws Exception {
        server.cutAfterBytes = 2500;
        // The server sends the whole body even when asked for a range, so the service must start
        // over; the third logged request carries no Range header, and the file ends holding the
        // film exactly once.
        server.ignoreRange = true;
        String id = download("film.mp4", "A film", "movie", "");
        JSONObject done = waitForStatus(id, BrilerioDownloadService.STATUS_SUCCESS, 15);
        assertEquals("GET /film.mp4 null", server.requests.get(2));
        assertArrayEquals(film, Files.readAllBytes(file(done).toPath()));
    }

    @Test public void rangeNotSatisfiableRestartsFromByteZero() throws Exception {
        server.cutAfterBytes = 3000;
        String id = download("film.mp4", "A film", "movie", "");
        waitForPart(id, 3000);
        // The served file shrinks below the 3000 bytes already held, so the request for
        // bytes=3000- can't be met; the download restarts and ends with the smaller file.
        byte[] smaller = Arrays.copyOf(film, 2000);
        serve("film.mp4", smaller);
        JSONObject done = waitForStatus(id, BrilerioDownloadService.STATUS_SUCCESS, 15);
        assertEquals("GET /film.mp4 bytes=3000-", server.requests.get(1));
        assertArrayEquals(smaller, Files.readAllBytes(file(done).toPath()));
    }

    @Test public void listIsNewestFirst() throws Exception {
        String first = download("film.mp4", "First", "movie", "");
        waitForStatus(first, BrilerioDownloadService.STATUS_SUCCESS, 15);
        String second = download("film.mp4", "Second", "series", "");
        waitForStatus(second, BrilerioDownloadService.STATUS_SUCCESS, 15);
        JSONArray list = downloads();
        assertEquals(2, list.length());
        // The later download comes first in the list.
        assertEquals(second, list.getJSONObject(0).getString("id"));
        assertEquals(first, list.getJSONObject(1).getString("id"));
    }
}
