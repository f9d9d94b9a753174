/*
 * Tests native playback and remote keys through the bridge. The app reports player events to the
 * page as scripts that begin with EVENT followed by a JSON object, and it forwards keys as
 * KeyboardEvent scripts. The tests find these among the scripts PageShadow records and check their
 * order, along with the player view's state and the bridge's answers. Playback uses ExoPlayer on
 * the film served by HostTestBase and moves forward only while the host is pumped.
 */
package com.brilerio.iptvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.brilerio.iptvplayer.host.PageShadow;

import org.junit.Test;

import java.util.List;

public class PlaybackTest extends HostTestBase {
    /**
     * The prefix of every player event script; indexOf matches this prefix followed by the start
     * of the JSON object.
     */
    private static final String EVENT = "window.__mshkAndroidAvEvent&&window.__mshkAndroidAvEvent(";

    private PlayerView view() { return host.activity.findViewById(R.id.native_player); }

    private Player player() { return view().getPlayer(); }

    /**
     * Returns the first index at or after from whose script starts with EVENT plus part, or -1
     * when there is none.
     */
    private int indexOf(List<String> scripts, int from, String part) {
        for (int i = from; i < scripts.size(); i++) if (scripts.get(i).startsWith(EVENT + part)) return i;
        return -1;
    }

    /**
     * The comma after the code keeps short codes from matching longer ones: keyCode:19, does not
     * match keyCode:190,.
     */
    private String keyScript(String type, int code) {
        return "new KeyboardEvent('" + type + "',{keyCode:" + code + ",";
    }

    @Test public void playsAnMp4ToItsEndAndCloses() {
        play("film.mp4");
        assertEquals(View.VISIBLE, view().getVisibility());
        // Waits in real time until the completion event has been sent.
        pumpUntil("the end of the film", 15, () -> sawScript("streamcompleted"));
        List<String> s = host.scripts();
        int buffering = indexOf(s, 0, "{\"type\":\"bufferingstart\"");
        int prepared = indexOf(s, 0, "{\"type\":\"prepared\",\"duration\":3000}");
        int ready = indexOf(s, 0, "{\"type\":\"bufferingcomplete\"");
        int playing = indexOf(s, 0, "{\"type\":\"state\",\"state\":\"PLAYING\"");
        int time = indexOf(s, playing + 1, "{\"type\":\"time\"");
        int end = indexOf(s, 0, "{\"type\":\"streamcompleted\"");
        // Requires this strict order: buffering start, prepared with the 3000 ms duration,
        // buffering complete, PLAYING, a time event after PLAYING, and completion. A missing event
        // gives -1 and breaks the chain.
        assertTrue(s.toString(), 0 <= buffering && buffering < prepared && prepared < ready && ready < playing && playing < time && time < end);
        assertEquals(3000, host.bridge.avGetDuration());
        // Closing hides the view and resets the state to NONE.
        host.bridge.avClose();
        assertEquals(View.GONE, view().getVisibility());
        assertEquals("NONE", host.bridge.avGetState());
    }

    @Test public void overlayOverThePlayingVideoOnAPhone() {
        play("film.mp4");
        host.bridge.enterBrowseMode();
        // getLastEvaluatedJavascript works because PageShadow calls the parent method first.
        assertTrue(host.page.getLastEvaluatedJavascript().contains("__mshkEnterBrowseOverlay()"));
        host.bridge.resumePlayerFullscreen();
        assertTrue(host.page.getLastEvaluatedJavascript().contains("__mshkExitBrowseOverlay()"));
        host.bridge.showPlayerController();
        assertTrue(host.page.getLastEvaluatedJavascript().contains("__mshkForcePlayerUi()"));
    }

    @Test public void mediaKeyReachesThePage() {
        host.pageFinished();
        host.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The play-pause media key reaches the page as code 10252, both on key down and on key up.
        assertTrue(sawScript(keyScript("keydown", 10252)));
        assertTrue(sawScript(keyScript("keyup", 10252)));
    }

    @Test public void backAsksThePageWhetherToExit() {
        host.pageFinished();
        // The page answers yes to the exit question, so back asks the page to request the exit and
        // the activity stays open.
        PageShadow.confirmExit = true;
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(sawScript("window.MshkTV.requestExit()"));
        assertFalse(host.activity.isFinishing());
    }

    // Rules under the jobs above.

    @Test public void missingFileGivesHttp404Event() {
        play("missing.mp4");
        // A missing file produces an error event with HTTP_404 and leaves the player IDLE.
        pumpUntil("the error event", 10, () -> sawScript("\"type\":\"error\""));
        assertTrue(sawScript("\"message\":\"HTTP_404\""));
        assertEquals("IDLE", host.bridge.avGetState());
    }

    @Test public void jumpAndSpeedStayInBounds() {
        play("film.mp4");
        pumpUntil("prepared", 10, () -> sawScript("\"type\":\"prepared\""));
        host.bridge.avPause();
        // Jumps are clamped: jumping past the 3000 ms end lands near the end, and jumping before
        // zero lands at 0.
        host.bridge.avJump(60_000);
        assertTrue(player().getCurrentPosition() > 2900 && player().getCurrentPosition() <= 3000);
        host.bridge.avJump(-60_000);
        assertEquals(0, player().getCurrentPosition());
        // Speed is clamped to the range 0.25 to 4.
        host.bridge.avSetSpeed(10f);
        assertEquals(4f, player().getPlaybackParameters().speed, 0f);
        host.bridge.avSetSpeed(0.1f);
        assertEquals(0.25f, player().getPlaybackParameters().speed, 0f);
    }

    @Test public void suspendThenRestoreResumesOnlyWhatWasPlaying() {
        play("film.mp4");
        pumpUntil("playing", 10, () -> player().isPlaying());
        host.bridge.avSuspend();
        assertFalse(player().getPlayWhenReady());
        // Restore resumes playback only when suspend found the player set to play; after a pause,
        // suspend and restore leave it paused.
        host.bridge.avRestore();
        assertTrue(player().getPlayWhenReady());
        host.bridge.avPause();
        host.bridge.avSuspend();
        host.bridge.avRestore();
        assertFalse(player().getPlayWhenReady());
    }

    @Test public void displayMethods() {
        // Each display method name maps to one resize mode of the player view.
        host.bridge.avSetDisplayMethod("PLAYER_DISPLAY_MODE_CROPPED");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view().getResizeMode());
        host.bridge.avSetDisplayMethod("PLAYER_DISPLAY_MODE_FULL_SCREEN");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view().getResizeMode());
        host.bridge.avSetDisplayMethod("PLAYER_DISPLAY_MODE_LETTER_BOX");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view().getResizeMode());
    }

    /**
     * Overlay calls need a video and a device that isn't a TV. With no video, enterBrowseMode
     * sends nothing; in TV mode, enter and resume send nothing, while showPlayerController still
     * sends its script.
     */
    @Test public void overlayDoesNothingOnATvOrWithoutTheVideo() {
        host.pageFinished();
        host.bridge.enterBrowseMode();
        assertFalse(sawScript("__mshkEnterBrowseOverlay"));
        play("film.mp4");
        shadowOf((UiModeManager) host.activity.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        int before = host.scripts().size();
        host.bridge.enterBrowseMode();
        host.bridge.resumePlayerFullscreen();
        assertEquals(before, host.scripts().size());
        host.bridge.showPlayerController();
        assertTrue(host.scripts().get(before).contains("__mshkForcePlayerUi()"));
    }

    @Test public void keyMap() {
        host.pageFinished();
        // Each pair gives an Android key code and the code the page receives for it, on key down
        // and on key up.
        int[][] map = {{KeyEvent.KEYCODE_CHANNEL_UP, 427}, {KeyEvent.KEYCODE_CHANNEL_DOWN, 428}, {KeyEvent.KEYCODE_PROG_YELLOW, 405},
            {KeyEvent.KEYCODE_MEDIA_PLAY, 415}, {KeyEvent.KEYCODE_MEDIA_PAUSE, 19}, {KeyEvent.KEYCODE_MEDIA_STOP, 413},
            {KeyEvent.KEYCODE_MEDIA_REWIND, 412}, {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 417}};
        for (int[] pair : map) {
            host.key(pair[0]);
            assertTrue("key " + pair[0], sawScript(keyScript("keydown", pair[1])) && sawScript(keyScript("keyup", pair[1])));
        }
        // D-pad and digit keys are not forwarded to the page as KeyboardEvents.
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.key(KeyEvent.KEYCODE_5);
        assertFalse(sawScript("keyCode:37,") || sawScript("keyCode:13,") || sawScript("keyCode:53,"));
    }

    @Test public void backBeforeThePageIsReadyFinishes() {
        // Before pageFinished there is no page to ask, so back finishes the activity.
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.activity.isFinishing());
    }

    @Test public void backWithoutExitQuestionClosesOnThePage() {
        host.pageFinished();
        // With the page ready and confirmExit false, back is passed to the page as code 10009 and
        // no exit request is made.
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(sawScript(keyScript("keydown", 10009)));
        assertTrue(sawScript(keyScript("keyup", 10009)));
        assertFalse(sawScript("requestExit()"));
    }
}
