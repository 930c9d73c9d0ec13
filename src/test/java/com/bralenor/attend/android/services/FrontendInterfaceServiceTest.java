/*
 * Checks FrontendInterfaceService, the object the web page calls, on a launched MainActivity.
 * Storage calls share their store with the activity's getData and removeData. Links either load
 * into the WebView or start an intent, with a toast when no app takes it. Device info, alerts and
 * the chosen language go back to the page as javascript: calls, checked through the last evaluated
 * script. A language change stores the code, then either reloads the current page with translated
 * texts or restarts MainActivity.
 */
package com.bralenor.attend.android.services;

import static com.bralenor.attend.android.TestSupport.bridge;
import static com.bralenor.attend.android.TestSupport.idle;
import static com.bralenor.attend.android.TestSupport.launch;
import static com.bralenor.attend.android.TestSupport.page;
import static com.bralenor.attend.android.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.bralenor.attend.android.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class FrontendInterfaceServiceTest {

    @Test
    public void pageStorageReadsAndWritesPreferences() throws Exception {
        MainActivity activity = launch().get();
        FrontendInterfaceService bridge = bridge(activity);

        // A value written by the page is read back through the activity, so both use the same
        // store, and after removal it reads as null.
        assertTrue(bridge.setData("userId", "42"));
        assertEquals("42", activity.getData("userId"));
        assertEquals("42", bridge.getData("userId"));
        assertTrue(bridge.removeData("userId"));
        assertNull(bridge.getData("userId"));

        // An empty key or empty value is refused with false rather than stored; an empty key reads
        // as null and removing a null key gives false.
        assertFalse(bridge.setData("", "42"));
        assertFalse(bridge.setData("userId", ""));
        assertNull(bridge.getData(""));
        assertFalse(bridge.removeData(null));
    }

    @Test
    public void changeUrlLoadsThePage() throws Exception {
        MainActivity activity = launch().get();
        bridge(activity).changeURL("http://localhost:8080/reports");
        idle();
        assertEquals("http://localhost:8080/reports", page(activity).getLastLoadedUrl());
    }

    @Test
    public void linksEmailAndPhoneOpenTheirApps() throws Exception {
        MainActivity activity = launch().get();
        FrontendInterfaceService bridge = bridge(activity);

        bridge.openExternalURL("https://example.org/help");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        bridge.openEmail("mailto:office@school.local");
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        bridge.openDialPad("tel:5550100");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The tel: URI is passed through unchanged as the dial intent's data.
        assertEquals("tel:5550100", dial.getDataString());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves; the bridge answers with this toast instead of failing.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.openDialPad("tel:5550100");
        assertEquals("No app found to open this", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyPutsTextOnClipboard() throws Exception {
        MainActivity activity = launch().get();
        bridge(activity).copyToClipBoard("ROOM-12");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ROOM-12", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deviceInfoGivesWifiMac() throws Exception {
        MainActivity activity = launch().get();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:11:22:33:44:55");
        // The MAC is set on the application context's WifiManager and reaches the page as the
        // single-quoted argument of sendDeviceInfoForMarkingAttendance.
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        bridge(activity).getDeviceInfoForMarkingAttendance();
        idle();
        assertEquals("javascript: sendDeviceInfoForMarkingAttendance('02:11:22:33:44:55')", page(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void alertsAndProfilePictureAreCalledInThePage() throws Exception {
        MainActivity activity = launch().get();
        FrontendInterfaceService bridge = bridge(activity);

        // Each argument is wrapped in double quotes with inner quotes escaped: Your "answer" is in
        // becomes "Your \"answer\" is in".
        bridge.showAlert("Saved", "Your \"answer\" is in", "onAlertClosed");
        assertEquals("javascript: showGlobalAlert(\"Saved\", \"Your \\\"answer\\\" is in\", \"onAlertClosed\")",
                page(activity).getLastEvaluatedJavascript());
        bridge.clickChangeProfilePicture();
        assertEquals("javascript: clickChangeProfilePicture()", page(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void languageChangesTextsAndReloads() throws Exception {
        MainActivity activity = launch().get();
        FrontendInterfaceService bridge = bridge(activity);
        page(activity).pushEntryToHistory("http://localhost:8080/timetable");
        page(activity).pushEntryToHistory("http://localhost:8080/other");
        // Two history entries then goBack leave timetable as the current page, so the reload after
        // the change must load the current entry, not the newest.
        webView(activity).goBack();

        // false keeps the activity: the code is stored under Locale.Helper.Selected.Language, the
        // current page is loaded again, and the activity's own texts switch, as the Spanish title
        // of the exit dialog on back press shows.
        bridge.setLanguage("es", false);
        idle();
        assertEquals("es", activity.getData("Locale.Helper.Selected.Language"));
        assertEquals("http://localhost:8080/timetable", page(activity).getLastLoadedUrl());
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Salir", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        // true restarts instead: the code is stored, the activity finishes and a new MainActivity
        // is started.
        bridge.setLanguage("ko", true);
        assertEquals("ko", activity.getData("Locale.Helper.Selected.Language"));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstPageLoadTellsPageTheLanguageWhenNoneSaved() throws Exception {
        MainActivity activity = launch().get();
        activity.removeData("Locale.Helper.Selected.Language");
        // With no saved language, a finished root page sends selectedLang with 'en' in this test
        // environment.
        page(activity).getWebViewClient().onPageFinished(webView(activity), "http://localhost:8080/");
        assertEquals("javascript: selectedLang('en')", page(activity).getLastEvaluatedJavascript());
    }
}
