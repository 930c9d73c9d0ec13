package com.bralenor.attend.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.bralenor.attend.android.activities.MainActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, not a test (the test run includes only *Test classes): MainActivity as Android launches
 * it, past the splash, then what the screen holds. With -Dlink=URI the running app then gets that
 * VIEW intent, as a link opened on the device.
 *   mvn -q test -Dtest=AppStart [-Dlink=com.bralenor.prescreen1.android://http://localhost:8080/page]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity activity = controller.get();
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }

        WebView webView = TestSupport.webView(activity);
        ShadowWebView page = shadowOf(webView);
        //  The page ends loading, as the browser reports it
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        TestSupport.idle();

        System.out.println("screen:      " + activity.getSupportFragmentManager().findFragmentById(R.id.activityContainer).getClass().getSimpleName());
        System.out.println("URL loaded:  " + page.getLastLoadedUrl());
        System.out.println("bridge:      Android -> " + page.getJavascriptInterface("Android").getClass().getSimpleName());
        System.out.println("permissions: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        System.out.println("language:    " + activity.getData("Locale.Helper.Selected.Language"));
        System.out.println("JavaScript:  " + page.getLastEvaluatedJavascript());
    }
}
