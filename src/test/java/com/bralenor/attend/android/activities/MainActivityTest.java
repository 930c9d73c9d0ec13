/*
 * Drives MainActivity under Robolectric through these paths: the splash before the web screen,
 * back presses moving from web history to an exit dialog, app links loaded a set time after
 * resume, a first-launch link that stores a server address, and the push token handed to the page.
 * Most tests start the activity through TestSupport.launch, which waits for the web view and
 * drains the started activities.
 */
package com.bralenor.attend.android.activities;

import static com.bralenor.attend.android.TestSupport.idle;
import static com.bralenor.attend.android.TestSupport.launch;
import static com.bralenor.attend.android.TestSupport.page;
import static com.bralenor.attend.android.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.bralenor.attend.android.R;
import com.bralenor.attend.android.fragments.MainActivityFragment;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsSplashThenStartPageWithBridge() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Straight after setup, before the splash has been waited out, no fragment is shown yet.
        assertNull(controller.get().currentFragment);

        MainActivity activity = launch().get();
        assertTrue(activity.currentFragment instanceof MainActivityFragment);
        assertEquals("http://localhost:8080/", page(activity).getLastLoadedUrl());
        assertTrue(page(activity).getJavascriptInterface("Android") != null);
        // The start asks for camera, fine location and storage-write permissions together.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // With no language chosen, "en" is stored.
        assertEquals("en", activity.getData("Locale.Helper.Selected.Language"));
    }

    @Test
    public void backGoesThroughWebHistoryThenAsksToExit() throws Exception {
        MainActivity activity = launch().get();
        // Two history entries, so the first back press steps back instead of asking to exit.
        page(activity).pushEntryToHistory("http://localhost:8080/");
        page(activity).pushEntryToHistory("http://localhost:8080/second");

        activity.onBackPressed();
        assertEquals(1, page(activity).getGoBackInvocations());
        // The first back press only calls goBack and opens no exit dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Do you want to close the app?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the activity running. The positive button below finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appLinkLoadsItsUrlAfterThreeSeconds() throws Exception {
        ActivityController<MainActivity> controller = launch();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.bralenor.prescreen1.android://https://example.org/")));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // A link whose embedded URL points to another host leaves the loaded page unchanged, even
        // after 3.1 s.
        assertEquals("http://localhost:8080/", page(controller.get()).getLastLoadedUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.bralenor.prescreen1.android://http://localhost:8080/event/7")));
        controller.pause().resume();

        // Measured from resume: at 2.9 s the page has not changed, and after a further 0.2 s the
        // linked page is loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals("http://localhost:8080/", page(controller.get()).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("http://localhost:8080/event/7", page(controller.get()).getLastLoadedUrl());
        // Once handled, the link is cleared from the intent's data.
        assertNull(controller.get().getIntent().getData());
    }

    @Test
    public void firstLaunchLinkLoadsItsPageAndSavesServerOnce() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://link.local/open?deeplink_path=http://school.local:8080/home"));
        MainActivity activity = launch(link).get();
        // The page named in deeplink_path is loaded. The stored server keeps its host and port,
        // switches the scheme to https and drops the path.
        assertEquals("http://school.local:8080/home", page(activity).getLastLoadedUrl());
        assertEquals("https://school.local:8080", activity.getData("serverUrl"));
        // The loader dialog is shown during the first-launch handling and then hidden.
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());

        ShadowDialog.reset();
        MainActivity second = launch(link).get();
        // A second launch with the same link loads the stored server and shows no loader.
        assertEquals("https://school.local:8080", page(second).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstLaunchLinkErrorsAreRetriedThenLoaderHides() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:someone@school.local"))).get();
        Dialog loader = ShadowDialog.getLatestDialog();
        assertFalse(loader.isShowing());
        // A mailto link shows the loader exactly once. It ends hidden, and the default start page
        // loads.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("http://localhost:8080/", page(activity).getLastLoadedUrl());
    }

    @Test
    public void pushTokenIsSavedAndHandedToThePage() throws Exception {
        // Fixes ANDROID_ID so that the device id sent to the page is known in advance.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        MainActivity activity = launch().get();
        String token = activity.getData("FCMToken");
        assertTrue(token != null && !token.isEmpty());

        // The load end is triggered by hand. The page then receives the token, the device id and
        // 'android' in one JavaScript call.
        page(activity).getWebViewClient().onPageFinished(webView(activity), "http://localhost:8080/");
        assertEquals("javascript: saveFireBaseTokenAndDeviceId(\"" + token + "\", \""
                + "a1b2c3\", 'android')", page(activity).getLastEvaluatedJavascript());
    }
}
