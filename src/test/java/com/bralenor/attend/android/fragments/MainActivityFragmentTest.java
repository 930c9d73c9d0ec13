/*
 * Drives the main screen through its page bridge and checks what the user ends up seeing. A base64
 * blob passed to saveBlobDroid is written into the public Downloads folder. A PDF then replaces
 * the web fragment in activityContainer with a PDFFragment and shows the action bar, while an
 * image goes to an outside viewer by content URI. Going up must bring back the same WebView at the
 * same address, a recreated PDF screen must keep its file, and a picked photo reaches the page as
 * base64 through androidPhotouploadCallback.
 */
package com.bralenor.attend.android.fragments;

import static com.bralenor.attend.android.TestSupport.bridge;
import static com.bralenor.attend.android.TestSupport.idle;
import static com.bralenor.attend.android.TestSupport.launch;
import static com.bralenor.attend.android.TestSupport.page;
import static com.bralenor.attend.android.TestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.WebView;

import com.bralenor.attend.android.activities.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityFragmentTest {

    /**
     * Saved blobs are read back from this folder, and the picker test puts its photo here so the
     * provider maps it to the same downloads path seen in the expected content URIs.
     */
    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Test
    public void savedPdfOpensInAppAndUpArrowReturnsToSamePage() throws Exception {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        byte[] pdf = "%PDF-1.4 attendance report".getBytes("UTF-8");

        // NO_WRAP keeps the encoded text on one line; otherwise Base64 adds a line break that
        // would sit unescaped inside this hand-built JSON string.
        bridge(activity).saveBlobDroid("{\"filename\":\"report.pdf\",\"blob\":\"" + Base64.encodeToString(pdf, Base64.NO_WRAP) + "\"}");
        idle();
        // A byte-for-byte match shows the base64 round trip lost nothing and the file took the
        // name given in the JSON.
        assertArrayEquals(pdf, Files.readAllBytes(new File(downloads(), "report.pdf").toPath()));
        // A .pdf is shown inside the app: the container now holds a PDFFragment and the action bar
        // is visible, giving the up arrow used next.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(com.bralenor.attend.android.R.id.activityContainer) instanceof PDFFragment);
        assertTrue(activity.getSupportActionBar().isShowing());

        activity.onSupportNavigateUp();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(com.bralenor.attend.android.R.id.activityContainer) instanceof MainActivityFragment);
        // assertSame, not equals: going up must return the very WebView made at launch, whose last
        // loaded address is still the root.
        assertSame(webView, webView(activity));
        assertEquals("http://localhost:8080/", page(activity).getLastLoadedUrl());
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void pdfScreenIsRecreatedWithItsFile() throws Exception {
        ActivityController<MainActivity> controller = launch();
        bridge(controller.get()).saveBlobDroid("{\"filename\":\"report.pdf\",\"blob\":\"JVBERg==\"}");
        idle();

        // recreate destroys and rebuilds the activity, so the fragment read next is the restored
        // one, which must have rebuilt pathUri for the same file.
        controller.recreate();
        PDFFragment pdf = (PDFFragment) controller.get().getSupportFragmentManager().findFragmentById(com.bralenor.attend.android.R.id.activityContainer);
        // The expected URI is the provider authority, then the downloads path, then the file name,
        // the same form getUriForFile gives in the picker test.
        assertEquals("content://com.bralenor.attend.android.provider/downloads/report.pdf", pdf.pathUri.toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void savedImageOpensInViewerAndBadInputReportsError() throws Exception {
        MainActivity activity = launch().get();
        bridge(activity).saveBlobDroid("{\"filename\":\"badge.png\",\"blob\":\"iVBORw0KGgo=\"}");
        // Checked right after the call without idle(), so the viewer must already be started when
        // saveBlobDroid returns.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content://com.bralenor.attend.android.provider/downloads/badge.png", viewer.getDataString());
        assertEquals("image/png", viewer.getType());
        // Without read permission on the content URI the outside viewer could not open a file
        // served by this app's provider.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // JSON with no blob field is bad input; the page is told through runDownloadReportEvent
        // with "error".
        bridge(activity).saveBlobDroid("{\"filename\":\"report.pdf\"}");
        idle();
        assertEquals("javascript: runDownloadReportEvent(\"error\")", page(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void pickedFileIsSentToThePage() throws Exception {
        MainActivity activity = launch().get();
        bridge(activity).photoLibrary("image/*");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The ACTION_GET_CONTENT pick, filtered to the asked type, is wrapped in a chooser and
        // read back from its EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File photo = new File(downloads(), "me.png");
        // Files.write fails when the parent folder is missing, so it is created first.
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Uri uri = FileProvider.getUriForFile(activity, "com.bralenor.attend.android.provider", photo);
        // A cancelled pick comes first; the OK result given afterwards for the same chooser must
        // still produce a new page call, compared with what was evaluated after the cancel.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        idle();
        String before = page(activity).getLastEvaluatedJavascript();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        assertFalse(page(activity).getLastEvaluatedJavascript().equals(before));
        assertEquals("javascript: androidPhotouploadCallback({\"data\":\"AQID\",\"fileName\":\"me.png\",\"mimeType\":\"image\\/png\",\"type\":\"image\\/*\"})",
                page(activity).getLastEvaluatedJavascript());
    }
}
