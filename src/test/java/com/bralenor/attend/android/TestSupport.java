package com.bralenor.attend.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;
import android.widget.Toast;

import com.bralenor.attend.android.activities.MainActivity;
import com.bralenor.attend.android.services.FrontendInterfaceService;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as Android does under Robolectric, with the host's quirks set up
 * (Downloads under external storage, toasts with the platform's view).
 */
public class TestSupport {

    /** Starts MainActivity with the intent and waits out the splash until the web screen shows. */
    public static ActivityController<MainActivity> launch(Intent intent) throws InterruptedException {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        //  FileProvider caches its roots in a static map, which outlives each test's storage folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        for (int i = 0; i < 100 && webView(controller.get()) == null; i++) {
            Thread.sleep(100);
            idle();
        }
        idle();
        //  Leave the permission request out of the activities the test sees started
        while (shadowOf(controller.get()).getNextStartedActivity() != null) ;
        return controller;
    }

    public static ActivityController<MainActivity> launch() throws InterruptedException {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    public static ShadowWebView page(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    public static FrontendInterfaceService bridge(MainActivity activity) {
        return (FrontendInterfaceService) page(activity).getJavascriptInterface("Android");
    }

    /** Robolectric's toasts have no view, as on Android 11+; the app styles it as up to Android 10. */
    @Implements(Toast.class)
    public static class TextToastShadow extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            toast.setView(android.widget.ToastPresenter.getTextToastView(context, text));
            return toast;
        }
    }
}
