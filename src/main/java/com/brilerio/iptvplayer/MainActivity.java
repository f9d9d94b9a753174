/*
 * Hosts a full-screen WebView that renders the interface from bundled assets, with an ExoPlayer
 * surface beneath it. The page drives playback, downloads, HTTP requests and device queries
 * through the AndroidBridge JavaScript interface. Player state is mirrored into volatile fields
 * that the bridge reads synchronously. Player listener callbacks and a repeating ticker push JSON
 * events back into the page through emitAvEvent once the page has finished loading. Remote keys
 * are either left to the WebView or re-injected as DOM keyboard events, and back presses ask the
 * page whether to confirm exit. Raw player_api.php GET responses sit in a short-lived in-memory
 * cache that bridge calls and a small prefetch pool fill, and onDestroy tears all of it down.
 */
package com.brilerio.iptvplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.webkit.WebViewAssetLoader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge methods are invoked on a WebView background thread, not the main thread. Anything
 * touching the player or views is therefore posted through runOnUiThread, and fields read from
 * both sides are volatile or atomic.
 */
public class MainActivity extends Activity {
    private WebView webView;
    private PlayerView playerView;
    private ImageView startupSplash;
    private ExoPlayer player;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Playback state string reported to the page. The values used are NONE, IDLE, PREPARING,
     * READY, PLAYING and PAUSED. NONE is the initial value and is set again only by avClose, and
     * the ticker and listeners check for it so they stay silent while no media session is open.
     */
    private volatile String avState = "NONE";
    /**
     * Last position and duration in milliseconds, refreshed by the ticker about every 900 ms and
     * by the READY callback. avGetCurrentTime and avGetDuration return these snapshots, so their
     * values can lag the player slightly.
     */
    private volatile long avPositionMs = 0;
    private volatile long avDurationMs = 0;
    /**
     * True between showNativePlayer and hideNativePlayer; it gates browse-overlay switching and
     * the forced player UI.
     */
    private volatile boolean nativePlayerVisible = false;
    /**
     * Set when a page load finishes and never reset. Until then emitAvEvent and injectDomKey do
     * nothing, and back simply finishes the activity.
     */
    private volatile boolean webReady = false;
    /**
     * Records whether playback was running when onPause or avSuspend paused it. avRestore resumes
     * playback only when this is true, and it clears the flag when it does.
     */
    private volatile boolean resumeAfterSuspend = false;
    /**
     * Media URL from the most recent avOpen; enqueueCurrentDownload hands this URL to the download
     * service.
     */
    private final AtomicReference<String> currentUrl = new AtomicReference<>("");
    /**
     * Metadata written by setDownloadMeta and used to name and classify the next download. The
     * title defaults to Brilerio-IPTV when the page passes null.
     */
    private final AtomicReference<String> currentTitle = new AtomicReference<>("Brilerio-IPTV");
    private final AtomicReference<String> currentKind = new AtomicReference<>("");
    private final AtomicReference<String> currentExtension = new AtomicReference<>("");

    // كاش قصير الأمد لاستجابات player_api.php الخام.
    private static final long PREFETCH_TTL_MS = 3 * 60 * 1000L;

    /**
     * Immutable cache entry pairing the JSON envelope produced by httpRequestInternal with the
     * wall-clock millis at which it was stored. Its age is measured against PREFETCH_TTL_MS, which
     * is 3 * 60 * 1000 = 180000 ms.
     */
    private static final class CachedHttpResponse {
        final String raw;
        final long savedAt;
        CachedHttpResponse(String raw, long savedAt) {
            this.raw = raw;
            this.savedAt = savedAt;
        }
    }

    /**
     * Keyed by the exact URL string, so the same request with reordered query parameters becomes a
     * separate entry.
     */
    private final ConcurrentHashMap<String, CachedHttpResponse> prefetchedHttp = new ConcurrentHashMap<>();
    /**
     * URLs whose prefetch is currently running. When Set.add returns false, a second concurrent
     * prefetch of the same URL is not started.
     */
    private final Set<String> prefetchInFlight = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Three worker threads run prefetches in parallel; onDestroy shuts the pool down with
     * shutdownNow.
     */
    private final ExecutorService prefetchExecutor = Executors.newFixedThreadPool(3);

    /**
     * Self-rescheduling main-thread loop that samples the player every 900 ms; onCreate starts it
     * and onDestroy stops it. A TIME_UNSET duration is reported as 0, and negative positions are
     * clamped to 0.
     */
    private final Runnable playbackTicker = new Runnable() {
        @Override public void run() {
            ExoPlayer p = player;
            if (p != null) {
                long pos = p.getCurrentPosition();
                long dur = p.getDuration();
                avPositionMs = Math.max(0L, pos);
                avDurationMs = dur == C.TIME_UNSET ? 0L : Math.max(0L, dur);
                // Time events go out only while a media session is open, but the sampled fields
                // are updated either way.
                if (!"NONE".equals(avState)) {
                    JSONObject e = new JSONObject();
                    try {
                        e.put("type", "time");
                        e.put("position", avPositionMs);
                        e.put("duration", avDurationMs);
                        e.put("bufferedPercent", p.getBufferedPercentage());
                    } catch (Exception ignored) {}
                    emitAvEvent(e);
                }
            }
            // The loop reposts itself even when the player is null, so it keeps running until
            // removeCallbacks in onDestroy.
            mainHandler.postDelayed(this, 900);
        }
    };

    /**
     * Order matters here. The window feature must be requested before setContentView, and the
     * views must be looked up before setupPlayer and setupWebView use them. The ticker starts
     * last, once the player exists.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        enterImmersiveMode();
        setContentView(R.layout.activity_main);
        playerView = findViewById(R.id.native_player);
        webView = findViewById(R.id.webview);
        startupSplash = findViewById(R.id.startup_splash);
        setupPlayer();
        setupWebView();
        // From Android 13 onward, back is delivered through this dispatcher callback at overlay
        // priority. Older versions reach handleAppBack through onBackPressed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, this::handleAppBack);
        }
        mainHandler.post(playbackTicker);
    }

    /**
     * Hides the status and navigation bars with sticky immersive flags. It is called again on
     * resume, on focus regain and on view switches because the system can bring the bars back.
     */
    private void enterImmersiveMode() {
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Static and package-visible, so the factory can be built without an activity instance.
     * Cross-protocol redirects are allowed, so an http URL that redirects to https still plays.
     * Connect and read timeouts are 15 s and 25 s.
     */
    static DefaultHttpDataSource.Factory createBrilerioHttpFactory() {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 BrilerioIPTV/1.2.9")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(25000);
        // Default headers sent with every media request made through this factory.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        headers.put("Connection", "keep-alive");
        factory.setDefaultRequestProperties(headers);
        return factory;
    }

    /**
     * Builds the single ExoPlayer used for the activity's whole lifetime. Media requests flow from
     * DefaultMediaSourceFactory through DefaultDataSource, which delegates network URIs to the
     * custom HTTP factory.
     */
    private void setupPlayer() {
        DefaultHttpDataSource.Factory http = createBrilerioHttpFactory();
        DefaultDataSource.Factory data = new DefaultDataSource.Factory(this, http);
        DefaultMediaSourceFactory sources = new DefaultMediaSourceFactory(data);
        player = new ExoPlayer.Builder(this).setMediaSourceFactory(sources).build();
        playerView.setPlayer(player);
        // واجهة التحكم تُرسم داخل WebView، لذلك نخفي أدوات Media3.
        playerView.setUseController(false);
        playerView.setControllerAutoShow(false);
        // FIT letterboxes the video inside the view; avSetDisplayMethod can later switch to ZOOM
        // or FILL.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        player.addListener(new Player.Listener() {
            // Translates Media3 playback states into page events. BUFFERING sends bufferingstart,
            // and READY sends prepared with the duration followed by bufferingcomplete. ENDED
            // sends streamcompleted, while IDLE only updates the state silently, and only when a
            // session is open.
            @Override public void onPlaybackStateChanged(int playbackState) {
                JSONObject e = new JSONObject();
                try {
                    if (playbackState == Player.STATE_BUFFERING) {
                        avState = "PREPARING";
                        e.put("type", "bufferingstart");
                    } else if (playbackState == Player.STATE_READY) {
                        avDurationMs = sanitizeDuration(player.getDuration());
                        // READY can arrive with playback already under way, in which case the
                        // state becomes PLAYING rather than READY.
                        avState = player.isPlaying() ? "PLAYING" : "READY";
                        e.put("type", "prepared");
                        e.put("duration", avDurationMs);
                        emitAvEvent(e);
                        JSONObject b = new JSONObject();
                        b.put("type", "bufferingcomplete");
                        emitAvEvent(b);
                        // Returns early because both events were already emitted above.
                        return;
                    } else if (playbackState == Player.STATE_ENDED) {
                        avState = "READY";
                        e.put("type", "streamcompleted");
                    } else if (playbackState == Player.STATE_IDLE && !"NONE".equals(avState)) {
                        avState = "IDLE";
                        return;
                    } else return;
                    emitAvEvent(e);
                } catch (Exception ignored) {}
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                if ("NONE".equals(avState)) return;
                // A stop counts as PAUSED only while the player is READY. Losing isPlaying during
                // buffering or after the end keeps the previous state; for example, PREPARING
                // stays PREPARING.
                avState = isPlaying ? "PLAYING" : (player.getPlaybackState() == Player.STATE_READY ? "PAUSED" : avState);
                JSONObject e = new JSONObject();
                try { e.put("type", "state"); e.put("state", avState); } catch (Exception ignored) {}
                emitAvEvent(e);
            }
            // Walks the cause chain looking for an HTTP status. A 404 from the server gives the
            // message HTTP_404, and anything else gives MEDIA3_ plus the numeric Media3 error
            // code. That numeric code is also sent as the code field.
            @Override public void onPlayerError(PlaybackException error) {
                avState = "IDLE";
                JSONObject e = new JSONObject();
                try {
                    String code = "PLAYER_ERROR";
                    Throwable c = error;
                    while (c != null) {
                        if (c instanceof HttpDataSource.InvalidResponseCodeException) {
                            code = "HTTP_" + ((HttpDataSource.InvalidResponseCodeException) c).responseCode;
                            break;
                        }
                        c = c.getCause();
                    }
                    if ("PLAYER_ERROR".equals(code)) code = "MEDIA3_" + error.errorCode;
                    e.put("type", "error");
                    e.put("code", Integer.toString(error.errorCode));
                    e.put("message", code);
                } catch (Exception ignored) {}
                emitAvEvent(e);
            }
        });
    }

    /**
     * Web contents debugging is on only for debuggable builds. The page is served from bundled
     * assets under a virtual https origin through WebViewAssetLoader, so it loads without file
     * URLs. The bridge object appears to the page as window.AndroidBridge.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView() {
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setSupportZoom(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends an app marker to the default WebView user agent rather than replacing it.
        s.setUserAgentString(s.getUserAgentString() + " BrilerioIPTV-Android/1.2.9");
        webView.addJavascriptInterface(new NativeBridge(), "AndroidBridge");
        webView.setWebChromeClient(new WebChromeClient());
        // Maps /assets/ on the loader's default domain to the APK's assets folder, so the URL
        // loaded below resolves to assets/web/index.html.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder().addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        webView.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Requests outside the asset path get null from the loader and fall back to normal
                // network loading.
                WebResourceResponse r = loader.shouldInterceptRequest(request.getUrl());
                return r == null ? super.shouldInterceptRequest(view, request) : r;
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Marking the page ready unblocks bridge events and key injection; the splash is
                // then hidden after 450 ms.
                webReady = true;
                super.onPageFinished(view, url);
                mainHandler.postDelayed(() -> hideStartupSplash(), 450);
            }
        });
        webView.loadUrl("https://appassets.androidplatform.net/assets/web/index.html");
        webView.requestFocus();
    }

    /**
     * Fades the splash over 280 ms, then removes it from layout and restores full alpha. The
     * visibility check turns calls from later page loads into no-ops.
     */
    private void hideStartupSplash() {
        if (startupSplash == null || startupSplash.getVisibility() != View.VISIBLE) return;
        startupSplash.animate().alpha(0f).setDuration(280).withEndAction(() -> {
            startupSplash.setVisibility(View.GONE);
            startupSplash.setAlpha(1f);
        }).start();
    }

    /**
     * Callable from any thread: the script is built here and evaluated on the WebView's thread
     * through post. Events are dropped before webReady. They are also dropped silently when the
     * page has not defined window.__mshkAndroidAvEvent, because of the guard inside the script.
     */
    private void emitAvEvent(JSONObject event) {
        if (!webReady || webView == null) return;
        String js = "window.__mshkAndroidAvEvent&&window.__mshkAndroidAvEvent(" + event.toString() + ");";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    /**
     * Synthesizes a keyboard event on window, carrying the mapped code in both keyCode and which.
     * For example, a held media-stop key with repeat count 2 sends keydown with keyCode 413 and
     * repeat true.
     */
    private void injectDomKey(int keyCode, boolean down, boolean repeat) {
        if (!webReady || webView == null) return;
        String type = down ? "keydown" : "keyup";
        String js = "window.dispatchEvent(new KeyboardEvent('" + type + "',{keyCode:" + keyCode + ",which:" + keyCode + ",repeat:" + (repeat ? "true" : "false") + ",bubbles:true,cancelable:true}));";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    /**
     * Back and any key that mapAndroidKeyToDom maps to 0 go through normal dispatch, which lets
     * back reach onBackPressed or the registered callback.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
        int dom = mapAndroidKeyToDom(keyCode);
        if (dom == 0) return super.dispatchKeyEvent(event);

        // الأسهم وOK والأرقام تمر عبر معالجة WebView العادية؛ بقية المفاتيح تُحقن كأحداث DOM.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) ||
            (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)) {
            return super.dispatchKeyEvent(event);
        }

        // Returning true consumes the key, so each Android down or up action becomes exactly one
        // DOM keydown or keyup.
        injectDomKey(dom, event.getAction() == KeyEvent.ACTION_DOWN, event.getRepeatCount() > 0);
        return true;
    }

    /**
     * Asks the page whether exit needs confirmation. evaluateJavascript delivers the result as a
     * JSON string, hence the comparison with the literal true. If it is true, the page's exit
     * request runs. Otherwise a synthetic keydown and keyup with code 10009, the code
     * mapAndroidKeyToDom gives back, let the page handle back itself.
     */
    private void handleAppBack() {
        if (!webReady || webView == null) { finish(); return; }
        webView.evaluateJavascript("(window.__mshkShouldConfirmExit&&window.__mshkShouldConfirmExit())?true:false", result -> {
            if ("true".equals(result)) webView.evaluateJavascript("window.MshkTV&&window.MshkTV.requestExit&&window.MshkTV.requestExit()", null);
            else {
                injectDomKey(10009, true, false);
                injectDomKey(10009, false, false);
            }
        });
    }

    /**
     * Pre-Android 13 route into the same back handling; the platform default of finishing is never
     * called here.
     */
    @Override public void onBackPressed() { handleAppBack(); }

    /**
     * Re-applies the immersive flags whenever the window regains focus.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) enterImmersiveMode();
    }

    /**
     * Applies only on phones and tablets: with the native player showing, it keeps the WebView on
     * top and tells the page to show its browse overlay. On a television, or with no player
     * visible, it does nothing.
     */
    private void enterBrowseMode() {
        if (!nativePlayerVisible || isTvDevice()) return;
        if (webView != null) {
            webView.bringToFront();
            webView.evaluateJavascript("window.__mshkEnterBrowseOverlay&&window.__mshkEnterBrowseOverlay()", null);
            webView.requestFocus();
            enterImmersiveMode();
        }
    }

    /**
     * Counterpart to enterBrowseMode with the same guards, asking the page to leave its browse
     * overlay.
     */
    private void resumePlayerFullscreen() {
        if (!nativePlayerVisible || isTvDevice()) return;
        if (webView != null) {
            webView.bringToFront();
            webView.evaluateJavascript("window.__mshkExitBrowseOverlay&&window.__mshkExitBrowseOverlay()", null);
            webView.requestFocus();
            enterImmersiveMode();
        }
    }

    /**
     * The player view is raised first and the WebView after it. The transparent page therefore
     * stays on top as the control layer, video draws underneath, and key focus stays in the
     * WebView.
     */
    private void showNativePlayer() {
        runOnUiThread(() -> {
            nativePlayerVisible = true;
            playerView.setVisibility(View.VISIBLE);
            playerView.setUseController(false);
            playerView.bringToFront();
            webView.evaluateJavascript("window.__mshkExitBrowseOverlay&&window.__mshkExitBrowseOverlay()", null);
            webView.bringToFront();
            webView.requestFocus();
            enterImmersiveMode();
        });
    }

    /**
     * Clears the flag before hiding, so browse-mode calls that arrive afterwards are ignored. It
     * also resets the page's browse overlay.
     */
    private void hideNativePlayer() {
        runOnUiThread(() -> {
            nativePlayerVisible = false;
            playerView.hideController();
            playerView.setVisibility(View.GONE);
            webView.bringToFront();
            webView.evaluateJavascript("window.__mshkExitBrowseOverlay&&window.__mshkExitBrowseOverlay()", null);
            webView.requestFocus();
            enterImmersiveMode();
        });
    }

    /**
     * Replaces / : * ? " < > and | with underscores, collapses runs of whitespace, falls back to
     * Brilerio-IPTV when nothing remains, and caps the result at 120 characters. For example, "
     * Movie: Part 1/2 " becomes "Movie_ Part 1_2".
     */
    private String safeDownloadName(String title) {
        String clean = title == null ? "" : title.trim();
        clean = clean.replaceAll("[\\/:*?\"<>|]", "_").replaceAll("\\s+", " ").trim();
        if (clean.isEmpty()) clean = "Brilerio-IPTV";
        if (clean.length() > 120) clean = clean.substring(0, 120).trim();
        return clean;
    }

    private SharedPreferences downloadPrefs() { return getSharedPreferences(BrilerioDownloadService.PREFS, Context.MODE_PRIVATE); }

    /**
     * Collects every string value whose key starts with d_ as a JSON object, skipping values that
     * fail to parse. The result is sorted newest first by createdAt, and a missing createdAt
     * counts as 0, so those entries sort last. Errors are swallowed, so the page always receives a
     * JSON array string.
     */
    private String getDownloadsJsonInternal() {
        JSONArray out = new JSONArray();
        try {
            List<JSONObject> items = new ArrayList<>();
            for (Map.Entry<String, ?> entry : downloadPrefs().getAll().entrySet()) {
                if (entry.getKey().startsWith("d_") && entry.getValue() instanceof String) {
                    try { items.add(new JSONObject((String) entry.getValue())); } catch (Exception ignored) {}
                }
            }
            Collections.sort(items, (a, b) -> Long.compare(b.optLong("createdAt", 0), a.optLong("createdAt", 0)));
            for (JSONObject item : items) out.put(item);
        } catch (Exception ignored) {}
        return out.toString();
    }

    /**
     * Forwards an action for an existing download id to BrilerioDownloadService through
     * startService. Blank ids or actions are ignored, and a failed start shows a toast.
     */
    private void controlDownload(String id, String action) {
        String cleanId = id == null ? "" : id.trim();
        String cleanAction = action == null ? "" : action.trim();
        if (cleanId.isEmpty() || cleanAction.isEmpty()) return;
        try {
            Intent i = new Intent(this, BrilerioDownloadService.class);
            i.putExtra(BrilerioDownloadService.EXTRA_ID, cleanId);
            i.putExtra(BrilerioDownloadService.EXTRA_ACTION, cleanAction);
            startService(i);
        } catch (Exception ignored) { Toast.makeText(this, "تعذر تنفيذ أمر التحميل", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Refuses with a toast when there is no URL, when the content kind is live, or when the URL
     * contains .m3u8 anywhere. Otherwise it picks an extension and stops playback. It then starts
     * the download service, in the foreground on Android 8 and above, and dispatches a
     * brilerio:tv-back event to the page.
     */
    private void enqueueCurrentDownload() {
        String url = currentUrl.get();
        if (url == null || url.trim().isEmpty()) { Toast.makeText(this, "لا يوجد رابط صالح للتحميل", Toast.LENGTH_SHORT).show(); return; }
        if ("live".equalsIgnoreCase(currentKind.get())) { Toast.makeText(this, "التحميل متاح للأفلام والحلقات فقط", Toast.LENGTH_SHORT).show(); return; }
        if (url.toLowerCase(Locale.US).contains(".m3u8")) { Toast.makeText(this, "هذا المحتوى يعمل كبث متجزئ ولا يمكن تنزيله كملف مباشر", Toast.LENGTH_LONG).show(); return; }
        try {
            String ext = currentExtension.get() == null ? "" : currentExtension.get().trim().toLowerCase(Locale.US);
            if (ext.startsWith(".")) ext = ext.substring(1);
            if (ext.isEmpty()) {
                String clean = url.split("[?#]", 2)[0];
                // The dot must come after the last slash and must not be the final character, so a
                // dotted host name or a trailing dot is never taken as an extension.
                int slash = clean.lastIndexOf('/'); int dot = clean.lastIndexOf('.');
                if (dot > slash && dot < clean.length() - 1) ext = clean.substring(dot + 1);
            }
            if (!ext.matches("[a-z0-9]{2,5}")) ext = "mp4";
            String fileName = safeDownloadName(currentTitle.get()) + "." + ext;
            // Each enqueue gets a fresh random id, so downloading the same URL twice creates two
            // separate entries.
            String id = UUID.randomUUID().toString();
            Intent i = new Intent(this, BrilerioDownloadService.class);
            i.putExtra(BrilerioDownloadService.EXTRA_ID, id); i.putExtra(BrilerioDownloadService.EXTRA_URL, url); i.putExtra(BrilerioDownloadService.EXTRA_TITLE, currentTitle.get() == null || currentTitle.get().trim().isEmpty() ? "Brilerio IPTV" : currentTitle.get());
            i.putExtra(BrilerioDownloadService.EXTRA_FILE, fileName); i.putExtra(BrilerioDownloadService.EXTRA_KIND, currentKind.get());
            // نوقف التشغيل قبل تسليم الرابط لخدمة التحميل.
            try { if (player != null) { player.stop(); player.clearMediaItems(); } } catch (Exception ignored) {}
            // startForegroundService exists only from API 26, hence the version check and the call
            // through the helper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ApiModelHelper.startForegroundService(this, i); else startService(i);
            Toast.makeText(this, "بدأ التحميل وسيستمر في الخلفية: " + fileName, Toast.LENGTH_LONG).show();
            if (webView != null) webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('brilerio:tv-back'))", null);
        } catch (Exception error) { Toast.makeText(this, "تعذر بدء التحميل", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Falls back to the fixed string 1.2.9 if the package lookup throws. The result is also part
     * of the bridge's HTTP user agent.
     */
    private String appVersion() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) { return "1.2.9"; }
    }

    /**
     * Counts as a television when the UI mode is TELEVISION or the device declares the leanback
     * feature. The check runs on every call and is not cached.
     */
    private boolean isTvDevice() {
        UiModeManager manager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        return (manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Returns ANDROID_ID lowercased unless it is missing, blank or equal to one specific rejected
     * value. In those cases a random UUID is generated once and stored in this activity's private
     * preferences, so later calls return the same id. Clearing app data produces a new fallback
     * id.
     */
    private String stableDeviceId() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.trim().isEmpty() && !"9774d56d682e549c".equals(androidId)) return androidId.toLowerCase(Locale.US);
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        String fallback = prefs.getString("fallback_device_id", null);
        if (fallback == null) {
            fallback = UUID.randomUUID().toString();
            prefs.edit().putString("fallback_device_id", fallback).apply();
        }
        return fallback;
    }

    /**
     * Returns the first IPv4 address found on an up, non-loopback interface, in enumeration order.
     * It returns an empty string if there is none or if enumeration throws.
     */
    private String localIpv4() {
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp() || iface.isLoopback()) continue;
                for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Checks transports in the order ethernet, wifi, cellular, so a network reporting both wifi
     * and cellular is reported as wifi. Any other transport, no active network or an exception
     * gives unknown.
     */
    private String connectionType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = network == null || cm == null ? null : cm.getNetworkCapabilities(network);
            if (caps == null) return "unknown";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        } catch (Exception ignored) {}
        return "unknown";
    }

    /**
     * Reads the whole stream as UTF-8 line by line and adds a newline after each line. The text
     * therefore always ends with a newline, and CRLF line endings become LF. A null stream yields
     * an empty string.
     */
    private String readStream(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line; while ((line = reader.readLine()) != null) builder.append(line).append('\n');
        }
        return builder.toString();
    }

    /**
     * Only GET requests whose URL contains /player_api.php? are served from or stored into the
     * prefetch cache; a null or empty method counts as GET.
     */
    private boolean isCacheableGet(String method, String url) {
        return (method == null || method.isEmpty() || "GET".equalsIgnoreCase(method)) && url != null && url.contains("/player_api.php?");
    }

    /**
     * Entries expire lazily: one older than 180000 ms is removed when read. The two-argument
     * remove deletes it only if no newer entry replaced it in the meantime. For example, an entry
     * saved at t=0 is still served at t=179000 and dropped at t=180001.
     */
    private String getFreshPrefetched(String url) {
        if (url == null) return null;
        CachedHttpResponse entry = prefetchedHttp.get(url);
        if (entry == null) return null;
        if (System.currentTimeMillis() - entry.savedAt > PREFETCH_TTL_MS) {
            prefetchedHttp.remove(url, entry);
            return null;
        }
        return entry.raw;
    }

    /**
     * Parses the envelope from httpRequestInternal and stores it only when ok is true, which means
     * a 2xx status. Errors, 3xx statuses and connection failures are never cached.
     */
    private void cacheSuccessfulHttp(String url, String raw) {
        if (url == null || raw == null || raw.isEmpty()) return;
        try {
            JSONObject parsed = new JSONObject(raw);
            if (parsed.optBoolean("ok", false)) {
                prefetchedHttp.put(url, new CachedHttpResponse(raw, System.currentTimeMillis()));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Skips URLs without /player_api.php?, URLs that already have a fresh cache entry, and URLs
     * already being fetched. The in-flight mark is cleared in finally, so a failed fetch can be
     * retried by the next prefetch call.
     */
    private void prefetchHttp(String url) {
        if (url == null || url.trim().isEmpty() || !url.contains("/player_api.php?")) return;
        if (getFreshPrefetched(url) != null || !prefetchInFlight.add(url)) return;
        prefetchExecutor.execute(() -> {
            try {
                String raw = httpRequestInternal("GET", url, "", "");
                cacheSuccessfulHttp(url, raw);
            } finally {
                prefetchInFlight.remove(url);
            }
        });
    }

    /**
     * Performs a blocking request and always returns a JSON envelope string with ok, status and
     * body, never throwing. A failure produces ok false, status 0, an empty body and an error
     * field naming the exception class and message. It must run off the main thread, where the
     * platform rejects network I/O.
     */
    private String httpRequestInternal(String method, String url, String body, String authorization) {
        HttpURLConnection connection = null;
        JSONObject result = new JSONObject();
        try {
            URL target = new URL(url);
            connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod(method == null || method.isEmpty() ? "GET" : method.toUpperCase(Locale.US));
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/json, text/plain, */*");
            // Identity encoding means the server is not invited to compress, since readStream
            // decodes the raw bytes as UTF-8 text without inflating them.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "Brilerio-IPTV-Android/" + appVersion());
            if (authorization != null && !authorization.isEmpty()) connection.setRequestProperty("Authorization", authorization);
            // A body is written only for non-GET methods with non-empty content, as JSON with a
            // fixed length; a body passed with GET is dropped.
            if (body != null && !body.isEmpty() && !"GET".equalsIgnoreCase(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.getOutputStream().write(bytes);
            }
            // Statuses 200 to 399 read the input stream and all others the error stream, but ok is
            // true only for 200 to 299. A 304, for instance, returns its body with ok false.
            int status = connection.getResponseCode();
            String response = readStream(status >= 200 && status < 400 ? connection.getInputStream() : connection.getErrorStream());
            result.put("ok", status >= 200 && status < 300);
            result.put("status", status);
            result.put("body", response);
        } catch (Exception error) {
            try {
                result.put("ok", false);
                result.put("status", 0);
                result.put("body", "");
                result.put("error", error.getClass().getSimpleName() + ": " + error.getMessage());
            } catch (Exception ignored) {}
        } finally {
            // Disconnecting in finally releases the connection on every path, including failures.
            if (connection != null) connection.disconnect();
        }
        return result.toString();
    }

    /**
     * Records whether playback was running and pauses it. onResume does not restart playback; that
     * is left to the page calling avRestore.
     */
    @Override protected void onPause() {
        super.onPause();
        if (player != null) {
            resumeAfterSuspend = player.isPlaying();
            if (player.isPlaying()) player.pause();
        }
    }
    @Override protected void onResume() { super.onResume(); enterImmersiveMode(); }
    /**
     * Teardown order: stop the ticker first so it cannot touch a released player, then stop the
     * prefetch workers and drop cached responses. Next, release and null the player, and finally
     * detach the bridge and destroy the WebView.
     */
    @Override protected void onDestroy() {
        mainHandler.removeCallbacks(playbackTicker);
        prefetchExecutor.shutdownNow();
        prefetchedHttp.clear();
        prefetchInFlight.clear();
        if (player != null) {
            player.release();
            player = null;
        }
        if (webView != null) {
            webView.removeJavascriptInterface("AndroidBridge");
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * True for back, channel up and down, and the media play, pause, stop, fast-forward and rewind
     * keys.
     */
    private boolean isPlaybackCommand(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK ||
            keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_STOP ||
            keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND;
    }

    /**
     * Translates Android key codes into the DOM key codes the page listens for. Arrows become 37
     * to 40, all three enter keys become 13, and both digit rows become 48 to 57; for example,
     * KEYCODE_NUMPAD_7 gives 48 + 7 = 55. Unmapped keys return 0, which dispatchKeyEvent treats as
     * not handled.
     */
    private int mapAndroidKeyToDom(int androidKeyCode) {
        if (androidKeyCode == KeyEvent.KEYCODE_BACK) return 10009;
        if (androidKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) return 37;
        if (androidKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return 39;
        if (androidKeyCode == KeyEvent.KEYCODE_DPAD_UP) return 38;
        if (androidKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) return 40;
        if (androidKeyCode == KeyEvent.KEYCODE_DPAD_CENTER || androidKeyCode == KeyEvent.KEYCODE_ENTER || androidKeyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) return 13;
        if (androidKeyCode >= KeyEvent.KEYCODE_0 && androidKeyCode <= KeyEvent.KEYCODE_9) return 48 + (androidKeyCode - KeyEvent.KEYCODE_0);
        if (androidKeyCode >= KeyEvent.KEYCODE_NUMPAD_0 && androidKeyCode <= KeyEvent.KEYCODE_NUMPAD_9) return 48 + (androidKeyCode - KeyEvent.KEYCODE_NUMPAD_0);
        if (androidKeyCode == KeyEvent.KEYCODE_PROG_YELLOW) return 405;
        if (androidKeyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return 10252;
        if (androidKeyCode == KeyEvent.KEYCODE_MEDIA_PLAY) return 415;
        if (androidKeyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) return 19;
        if (androidKeyCode == KeyEvent.KEYCODE_MEDIA_STOP) return 413;
        if (androidKeyCode == KeyEvent.KEYCODE_MEDIA_REWIND) return 412;
        if (androidKeyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) return 417;
        if (androidKeyCode == KeyEvent.KEYCODE_CHANNEL_UP) return 427;
        if (androidKeyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) return 428;
        return 0;
    }

    /**
     * Maps an unknown or negative Media3 duration to 0.
     */
    private long sanitizeDuration(long d) { return d == C.TIME_UNSET || d < 0 ? 0 : d; }

    /**
     * Object exposed to the page as AndroidBridge; only methods annotated with JavascriptInterface
     * are callable from JavaScript. Player and view work is handed to the main thread, while the
     * getters return the volatile snapshot fields directly.
     */
    public final class NativeBridge {
        @JavascriptInterface public String getDeviceId() { return stableDeviceId(); }
        @JavascriptInterface public String getAppVersion() { return appVersion(); }
        @JavascriptInterface public boolean isTelevision() { return isTvDevice(); }
        /**
         * Returns a JSON string describing the device. deviceId carries the android-id: prefix
         * even when the value is the stored fallback UUID, and mac is always empty with macStatus
         * set to unavailable.
         */
        @JavascriptInterface public String getDeviceInfo() {
            JSONObject o = new JSONObject();
            try {
                o.put("platform", "android");
                o.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
                o.put("name", (Build.MANUFACTURER + " " + Build.MODEL).trim());
                o.put("model", Build.MODEL == null ? "" : Build.MODEL);
                o.put("firmware", Build.DISPLAY == null ? "" : Build.DISPLAY);
                o.put("osVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
                o.put("deviceId", "android-id:" + stableDeviceId());
                o.put("appVersion", appVersion());
                o.put("localIp", localIpv4());
                o.put("connectionType", connectionType());
                o.put("mac", "");
                o.put("macStatus", "unavailable");
                o.put("television", isTvDevice());
            } catch (Exception ignored) {}
            return o.toString();
        }
        /**
         * Synchronous from the page's side: a cacheable GET with a fresh cached response returns
         * it without network access. Otherwise the request runs on the calling bridge thread, and
         * a successful cacheable result refreshes the cache.
         */
        @JavascriptInterface public String httpRequest(String method, String url, String body, String authorization) {
            if (isCacheableGet(method, url)) {
                String cached = getFreshPrefetched(url);
                if (cached != null) return cached;
            }
            String raw = httpRequestInternal(method, url, body, authorization);
            if (isCacheableGet(method, url)) cacheSuccessfulHttp(url, raw);
            return raw;
        }

        /**
         * Returns immediately while the fetch runs on the prefetch pool, so a later httpRequest
         * for the same URL can hit the cache. The qualified call targets the activity method, not
         * this same-named bridge method.
         */
        @JavascriptInterface public void prefetchHttp(String url) {
            MainActivity.this.prefetchHttp(url);
        }
        /**
         * Finishes the activity on the main thread.
         */
        @JavascriptInterface public void exitApp() { runOnUiThread(MainActivity.this::finish); }
        /**
         * Values persist until the next call, so downloadCurrent uses whatever was set last. Null
         * arguments become the same defaults the fields start with.
         */
        @JavascriptInterface public void setDownloadMeta(String title, String kind, String extension) {
            currentTitle.set(title == null ? "Brilerio-IPTV" : title); currentKind.set(kind == null ? "" : kind); currentExtension.set(extension == null ? "" : extension);
        }
        @JavascriptInterface public void downloadCurrent() { runOnUiThread(MainActivity.this::enqueueCurrentDownload); }
        @JavascriptInterface public String getDownloadsJson() { return getDownloadsJsonInternal(); }
        @JavascriptInterface public void pauseDownload(String id) { runOnUiThread(() -> controlDownload(id, BrilerioDownloadService.ACTION_PAUSE)); }
        @JavascriptInterface public void resumeDownload(String id) { runOnUiThread(() -> controlDownload(id, BrilerioDownloadService.ACTION_RESUME)); }
        @JavascriptInterface public void cancelDownload(String id) { runOnUiThread(() -> controlDownload(id, BrilerioDownloadService.ACTION_CANCEL)); }
        @JavascriptInterface public void deleteDownload(String id) { runOnUiThread(() -> controlDownload(id, BrilerioDownloadService.ACTION_DELETE)); }
        /**
         * MainActivity.this:: selects the activity's private method rather than this same-named
         * bridge method.
         */
        @JavascriptInterface public void enterBrowseMode() { runOnUiThread(MainActivity.this::enterBrowseMode); }
        /**
         * Resets the mirrored state to IDLE with zeroed times before the main thread swaps in the
         * media item. Nothing loads until avPrepare and nothing shows until avPlay. The stored URL
         * is the one later offered to downloads.
         */
        @JavascriptInterface public void avOpen(String url) { currentUrl.set(url == null ? "" : url); avState = "IDLE"; avPositionMs = 0; avDurationMs = 0; runOnUiThread(() -> { player.stop(); player.clearMediaItems(); player.setMediaItem(MediaItem.fromUri(currentUrl.get())); }); }
        /**
         * The state becomes PREPARING immediately, ahead of the buffering callback.
         */
        @JavascriptInterface public void avPrepare() { avState = "PREPARING"; runOnUiThread(() -> player.prepare()); }
        /**
         * Showing the player view and starting playback happen together on the main thread.
         */
        @JavascriptInterface public void avPlay() { runOnUiThread(() -> { showNativePlayer(); player.play(); }); }
        @JavascriptInterface public void avPause() { runOnUiThread(player::pause); }
        /**
         * stop keeps the media item but drops the player to idle, so avPrepare is needed again
         * before play. Only the position resets here, not the duration.
         */
        @JavascriptInterface public void avStop() { runOnUiThread(() -> { player.stop(); avState = "IDLE"; avPositionMs = 0; }); }
        /**
         * Ends the session: NONE silences the ticker and state events, and the player view is
         * hidden.
         */
        @JavascriptInterface public void avClose() { avState = "NONE"; avPositionMs = 0; avDurationMs = 0; runOnUiThread(() -> { player.stop(); player.clearMediaItems(); hideNativePlayer(); }); }
        /**
         * Negative targets are clamped to 0; unlike avJump, there is no upper clamp.
         */
        @JavascriptInterface public void avSeekTo(long position) { runOnUiThread(() -> player.seekTo(Math.max(0, position))); }
        /**
         * Relative seek clamped to 0 and, when the duration is known, to the end. For example, at
         * 5000 ms a jump of -10000 lands at 0, and at 58000 ms into a 60000 ms item a jump of
         * +10000 lands at 60000.
         */
        @JavascriptInterface public void avJump(long deltaMs) { runOnUiThread(() -> { long p = Math.max(0, player.getCurrentPosition() + deltaMs); long d = player.getDuration(); if (d != C.TIME_UNSET && d > 0) p = Math.min(p, d); player.seekTo(p); }); }
        /**
         * The getters return the last mirrored values without touching the player, so they work
         * from the bridge thread.
         */
        @JavascriptInterface public String avGetState() { return avState; }
        @JavascriptInterface public long avGetDuration() { return avDurationMs; }
        @JavascriptInterface public long avGetCurrentTime() { return avPositionMs; }
        /**
         * Speed is clamped to the range 0.25 to 4; for example, 8 becomes 4 and 0.1 becomes 0.25.
         */
        @JavascriptInterface public void avSetSpeed(final float speed) { final float clamped = Math.max(0.25f, Math.min(4f, speed)); runOnUiThread(() -> player.setPlaybackSpeed(clamped)); }
        /**
         * A mode string containing CROPPED zooms and crops, FULL_SCREEN stretches, and anything
         * else, including null, fits inside the view. CROPPED is checked first.
         */
        @JavascriptInterface public void avSetDisplayMethod(final String m) { runOnUiThread(() -> playerView.setResizeMode(m != null && m.contains("CROPPED") ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : (m != null && m.contains("FULL_SCREEN") ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT))); }
        /**
         * Paired with avRestore: it remembers whether the player was playing, so restore resumes
         * only playback that this suspend interrupted.
         */
        @JavascriptInterface public void avSuspend() { runOnUiThread(() -> { resumeAfterSuspend = player != null && player.isPlaying(); if (player != null) player.pause(); }); }
        /**
         * Resumes only if a URL was opened and playback had been running. The flag is cleared, so
         * a second restore does nothing.
         */
        @JavascriptInterface public void avRestore() { runOnUiThread(() -> { if (player != null && resumeAfterSuspend && !currentUrl.get().isEmpty()) { resumeAfterSuspend = false; player.play(); } }); }
        /**
         * Asks the page to show its player controls, but only while the native player is showing.
         */
        @JavascriptInterface public void showPlayerController() { runOnUiThread(() -> { if (nativePlayerVisible && webView != null) webView.evaluateJavascript("window.__mshkForcePlayerUi&&window.__mshkForcePlayerUi()", null); }); }
        /**
         * The qualified reference runs the activity's resumePlayerFullscreen rather than recursing
         * into this same-named bridge method.
         */
        @JavascriptInterface public void resumePlayerFullscreen() { runOnUiThread(MainActivity.this::resumePlayerFullscreen); }
    }
}
