/*
 * Runs DownloadTask end to end against a local server. The server returns a CSV for one name under
 * /files/, 404 for any other name, and 1 MiB of zeros under /large/. The download helper starts a
 * download through the web view's download listener, as a page link would. It waits for the toast
 * that marks the end, then returns the first notification from the "DownloadNotification" channel.
 * The tests check the file in Downloads, the texts of the toast and the notification, and the
 * cleanup after a cancel.
 */
package com.bralenor.attend.android.Utilities;

import static com.bralenor.attend.android.TestSupport.idle;
import static com.bralenor.attend.android.TestSupport.launch;
import static com.bralenor.attend.android.TestSupport.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.bralenor.attend.android.TestSupport;
import com.bralenor.attend.android.activities.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.TextToastShadow.class)
public class DownloadTaskTest {
    private static final byte[] CSV = "name,present\nAna,yes\n".getBytes();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/files/timetable.csv");
            // A length of -1 tells HttpServer that the 404 has no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? CSV.length : -1);
            if (found)
                exchange.getResponseBody().write(CSV);
            exchange.close();
        });
        server.createContext("/large/", exchange -> {
            // 1 << 20 = 1,048,576 bytes, enough that the transfer is still running when the test
            // cancels it.
            exchange.sendResponseHeaders(200, 1 << 20);
            exchange.getResponseBody().write(new byte[1 << 20]);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts a download in the web view, as a link on the page does, and waits for its end. */
    private static Notification download(MainActivity activity, String url) throws Exception {
        // A null content disposition with "text/csv" lets the file name come from the URL's last
        // segment.
        page(activity).getDownloadListener().onDownloadStart(url, "test", null, "text/csv", -1);
        // Waits up to 100 × 100 ms = 10 s for the toast.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("DownloadNotification"));
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void linkIsDownloadedToDownloads() throws Exception {
        MainActivity activity = launch().get();
        Notification done = download(activity, base + "timetable.csv");

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "timetable.csv");
        assertArrayEquals(CSV, Files.readAllBytes(file.toPath()));
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
        assertEquals("Download completed", done.extras.getString(Notification.EXTRA_TEXT));
        // The finished notification has a tap action.
        assertNotNull(done.contentIntent);
    }

    @Test
    public void serverErrorEndsInDownloadFailed() throws Exception {
        MainActivity activity = launch().get();
        Notification done = download(activity, base + "missing.csv");

        assertEquals("Download error", ShadowToast.getTextOfLatestToast());
        // The toast and the notification use different texts for the same failure.
        assertEquals("Download failed", done.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelledDownloadReleasesLockAndDropsNotificationAndFile() throws Exception {
        MainActivity activity = launch().get();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "roster.bin");
        // 7 is the notification id, passed directly instead of derived from the clock.
        DownloadTask task = new DownloadTask(activity, "roster.bin", null, 7);
        task.execute(base.replace("/files/", "/large/") + "roster.bin");
        // Waits up to 2 s for the first bytes, so that the cancel lands in the middle of the
        // transfer.
        for (int i = 0; i < 100 && file.length() == 0; i++)
            Thread.sleep(20);

        // false does not interrupt the worker thread, so the task has to notice the cancel itself.
        task.cancel(false);
        // Pumping the main looper lets the cancellation callback run and the status reach
        // FINISHED.
        for (int i = 0; i < 100 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(50);
            idle();
        }
        // After a cancel, the wake lock is released, no notification is left, and the partial file
        // is deleted.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertFalse(file.exists());
    }
}
