/*
 * Replaces WebView.evaluateJavascript under Robolectric, so every script the app sends is appended
 * to SCRIPTS, where Host and the tests read it back. The script that asks the exit question is
 * answered at once from confirmExit.
 */
package com.brilerio.iptvplayer.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's part of the page: Robolectric's WebView runs no JavaScript, so this keeps every script
 * that the app asks the page to run, and answers the app's question __mshkShouldConfirmExit() as the
 * page would (set by the example's "confirm" line or a test).
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /**
     * Static and synchronized because scripts can be added from any thread while the test thread
     * reads them; Host clears it when it is built.
     */
    public static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so a value set on the test thread is seen wherever the callback fires; HostTestBase
     * resets it to false before each test.
     */
    public static volatile boolean confirmExit;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Keeps the parent's bookkeeping, such as getLastEvaluatedJavascript, which tests also
        // read.
        super.evaluateJavascript(script, callback);
        SCRIPTS.add(script);
        if (callback != null && script.contains("__mshkShouldConfirmExit")) {
            // Answers synchronously with the string "true" or "false". Scripts passed without a
            // callback get no answer, even if they ask the question.
            callback.onReceiveValue(Boolean.toString(confirmExit));
        }
    }
}
