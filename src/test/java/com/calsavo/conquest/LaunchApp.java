package com.calsavo.conquest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, the Android host here, and prints what the screen shows: the
 * update overlay's "title | status | detail" each time it changes, then the URL the WebView loads.
 * Run with: mvn -q test -Dtest=LaunchApp (the plain test run does not pick this class up).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        start(controller, screen -> System.out.println("Overlay: " + screen));
        System.out.println("WebView loads: " + waitForPage(controller.get(), 60_000));
    }

    /** Starts the activity, handing each "title | status | detail" that the overlay shows to shown. */
    static void start(ActivityController<MainActivity> controller, Consumer<String> shown) {
        controller.create();
        ViewGroup root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup card = (ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        Runnable report = () -> shown.accept(text(card, 0) + " | " + text(card, 2) + " | " + text(card, 4));
        report.run();
        // updateState sets the detail last, so each change is reported once it is complete.
        ((TextView) card.getChildAt(4)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                report.run();
            }
        });
        controller.start().postCreate(null).resume().visible();
    }

    /** Runs the main looper until the WebView loads a page, and returns that page's URL. */
    static String waitForPage(MainActivity activity, long timeoutMs) throws InterruptedException {
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (shadowOf(webView).getLastLoadedUrl() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static String text(ViewGroup card, int index) {
        return ((TextView) card.getChildAt(index)).getText().toString();
    }
}
