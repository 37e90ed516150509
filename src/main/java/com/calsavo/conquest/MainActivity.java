/*
 * Builds a full-screen WebView with the update overlay stacked above it, then runs the update
 * check on a separate thread. That thread gets a main-looper Handler, the listener and the
 * cancelled flag. Progress callbacks redraw the overlay, and onReady loads the chosen page and
 * removes the overlay. onDestroy raises the shared flag.
 */
package com.calsavo.conquest;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the update overlay over a WebView, runs PatchUpdater on a background thread and, once it
 * is ready, opens the local or bundled web client, handing it the game server's host as the
 * "server" query parameter.
 */
public final class MainActivity extends Activity {
    private static final String BUNDLED_CLIENT_URL = "file:///android_asset/dist/index.html";

    /**
     * MainActivityTest expects that, once this is set, no further overlay text appears and no page
     * loads.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private FrameLayout root;
    private WebView webView;
    private UpdateOverlayView overlay;

    private final PatchUpdater.Listener listener = new PatchUpdater.Listener() {
        @Override
        public void onProgress(String title, String status, String detail, int percentComplete, boolean indeterminate) {
            overlay.updateState(title, status, detail, percentComplete, indeterminate);
        }

        @Override
        public void onReady(File localDistDir, String serverHost, boolean updated) {
            // With a null folder, the page packaged in the app assets is opened.
            String page = localDistDir != null
                    ? Uri.fromFile(new File(localDistDir, "index.html")).toString()
                    : BUNDLED_CLIENT_URL;
            // ':' is left unescaped so a host and port arrive as "play.example.org:8443"; other
            // reserved characters are percent-encoded.
            webView.loadUrl(page + "?server=" + Uri.encode(serverHost, ":"));
            root.removeView(overlay);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = new UpdateOverlayView(this);
        // Added after the WebView so it draws on top until onReady removes it.
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        final PatchUpdater updater = new PatchUpdater(this, new Handler(Looper.getMainLooper()), cancelled, listener);
        // Starting a thread lets onCreate return without waiting on network or file work.
        new Thread(updater::runUpdateCheck, "PatchUpdater").start();
    }

    @Override
    protected void onDestroy() {
        cancelled.set(true);
        super.onDestroy();
    }
}
