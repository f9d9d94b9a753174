/*
 * Checks the state right after launch. The host's activity holds the web view, a native player
 * that exists but is hidden, and a bridge. The bundled page URL is loaded and the splash is up.
 * The test then asks the page's WebViewClient for that URL, as the WebView would, and expects the
 * HTML bytes from src/main/assets. After the page reports finished, the splash must be gone and
 * the bridge must report the app version.
 */
package com.brilerio.iptvplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;

import androidx.media3.ui.PlayerView;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

public class StartTest extends HostTestBase {
    private static final String PAGE = "https://appassets.androidplatform.net/assets/web/index.html";

    @Test public void launcherOpensThePageOverTheHiddenPlayer() throws Exception {
        PlayerView player = host.activity.findViewById(R.id.native_player);
        ImageView splash = host.activity.findViewById(R.id.startup_splash);
        assertSame(host.web, host.activity.findViewById(R.id.webview));
        assertNotNull(player.getPlayer());
        assertEquals(View.GONE, player.getVisibility());
        assertNotNull(host.bridge);
        assertEquals(PAGE, host.page.getLastLoadedUrl());
        // The splash is checked before pageFinished on purpose, so the later GONE shows that
        // hiding waits for the page load and not for activity creation.
        assertEquals(View.VISIBLE, splash.getVisibility());

        // The request goes to the client's shouldInterceptRequest and never reaches a network. A
        // null response here would fail on getMimeType, so the page must be served by the app
        // itself.
        WebResourceResponse page = host.page.getWebViewClient().shouldInterceptRequest(host.web, get(PAGE));
        assertEquals("text/html", page.getMimeType());
        // The whole body is compared with the source asset, byte for byte, so any rewriting or
        // truncation of the served page fails the test.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/web/index.html")), page.getData().readAllBytes());

        host.pageFinished();
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals("1.2.9", host.bridge.getAppVersion());
    }

    /**
     * Builds a main-frame GET with no headers, no redirect and no gesture, so the URL is the only
     * input that varies.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
