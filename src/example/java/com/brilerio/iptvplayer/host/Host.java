/*
 * Plays the platform's part around the app inside a Robolectric process. The constructor launches
 * MainActivity and reads, from the WebView's shadow, the object registered under AndroidBridge;
 * pageFinished delivers the page-load callback; pump moves the main looper forward in steps. Each
 * step also starts any services the app asked for and sends to the output consumer whatever
 * scripts, toasts and notification text are new since the last step. The counters scriptsSeen and
 * toastsSeen and the field lastNotification make sure each item is printed once. These are plain
 * fields, so calls come from one thread.
 */
package com.brilerio.iptvplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.brilerio.iptvplayer.BrilerioDownloadService;
import com.brilerio.iptvplayer.MainActivity;
import com.brilerio.iptvplayer.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Does the host's part for the app under Robolectric: launches MainActivity as the launcher does,
 * finishes the page load as the WebView would, runs the main looper while background work goes on,
 * and runs each started service once, handing it every later intent until it stops itself.
 */
public final class Host {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView web;
    public final PageShadow page;
    public final MainActivity.NativeBridge bridge;
    private final Consumer<String> output;
    /**
     * The single running download service, built from the first start intent; null when none runs,
     * and set back to null once the service stops itself.
     */
    private ServiceController<BrilerioDownloadService> service;
    /**
     * Counts every startCommand over the Host's life, so each delivered intent gets a new start
     * id, beginning at 1.
     */
    private int startId;
    /**
     * How many entries of PageShadow.SCRIPTS have already been passed to the output.
     */
    private int scriptsSeen;
    private int toastsSeen;
    /**
     * The last notification line printed. It starts empty, so the first real line always prints,
     * and the same line is not printed twice in a row.
     */
    private String lastNotification = "";

    public Host(Consumer<String> output) {
        this.output = output;
        // SCRIPTS is static and outlives each Host, so it is cleared before the activity starts;
        // otherwise scriptsSeen would point into scripts from an earlier run.
        PageShadow.SCRIPTS.clear();
        // setup() runs the activity through create, start and resume to a visible activity, as a
        // launcher start would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
        page = Shadow.extract(web);
        // The cast fails if the object registered under this name is not a NativeBridge.
        bridge = (MainActivity.NativeBridge) page.getJavascriptInterface("AndroidBridge");
    }

    /** The page has loaded: what the WebView tells its client once the page is there. */
    public Host pageFinished() {
        // Hands the client the URL the activity last loaded, so the app sees the page it asked
        // for; the 600 ms of pumping afterwards lets the scripts it sends in reply run.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        pump(600);
        return this;
    }

    /** Lets time pass: runs the main looper in 100 ms steps while other threads work. */
    public void pump(long millis) {
        // Works in 100 ms steps, so 250 runs three steps (300 ms of looper time) and 0 runs none.
        // Looper time is simulated, while the 20 ms sleep gives real threads (HTTP, player,
        // service) wall-clock time to work.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Runs after the looper step, so intents started by work posted during that step are
            // handled in the same step.
            runServices();
            report();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the pumping early.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Presses and releases a remote key. */
    public void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Lets the key's handlers, and any scripts they post, run before returning.
        pump(100);
    }

    /**
     * Null when no service runs; tests poll this to see that the service has stopped.
     */
    public BrilerioDownloadService service() { return service == null ? null : service.get(); }

    /**
     * A copy, so callers can iterate while other threads keep appending.
     */
    public List<String> scripts() { return new ArrayList<>(PageShadow.SCRIPTS); }

    public void finish() {
        // Tears the activity down in lifecycle order, then destroys the service if one is still
        // held.
        controller.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    private void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        // A service that stopped itself is reported once more, so its last notification prints,
        // and then dropped; a later start intent builds a new instance.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            report();
            service.destroy();
            service = null;
        }
        // Drains every intent started since the last step. The first one creates the service;
        // later ones are given to the same instance through withIntent before startCommand, as
        // repeated startService calls reach a running service.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(BrilerioDownloadService.class, next).create();
            else service.withIntent(next);
            service.startCommand(0, ++startId);
        }
    }

    private void report() {
        List<String> scripts = scripts();
        while (scriptsSeen < scripts.size()) output.accept("< script: " + scripts.get(scriptsSeen++));
        // Only the newest toast text is printed, so when several toasts appear within one step the
        // earlier ones are not reported.
        if (toastsSeen < ShadowToast.shownToastCount()) {
            toastsSeen = ShadowToast.shownToastCount();
            output.accept("< toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted under this id is preferred; failing that, the service's foreground
        // notification is used.
        Notification n = shadowOf(nm).getNotification(12901);
        if (n == null && service != null) n = shadowOf(service.get()).getLastForegroundNotification();
        if (n == null) return;
        // Gives, for example, "< notification: T — text [40/100]"; when the progress extras are
        // absent both read as 0, giving [0/0].
        String line = "< notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " — "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + (n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? " [progress unknown]"
                : " [" + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) + "]");
        // Printed only when the line differs from the last one; the assignment inside the call
        // records it.
        if (!line.equals(lastNotification)) output.accept(lastNotification = line);
    }
}
