/*
 * Delivers pushes by starting AttendanceFirebaseMessagingService with the message as intent
 * extras, which become a RemoteMessage. A data message with subject and message is posted at once
 * on channel "abcd", named "Messages". One with only a notification payload posts nothing, and one
 * flagged isLongRunning posts nothing until the NotificationJobService job it schedules is run.
 */
package com.bralenor.attend.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AttendanceFirebaseMessagingServiceTest {

    private static void deliver(Intent message) {
        // create then startCommand with flags 0 and start id 1 runs onStartCommand once, which
        // hands the extras to onMessageReceived.
        Robolectric.buildService(AttendanceFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    private static void assertShown(String subject, String message) {
        // Only the first posted notification is checked; its title and text come from the subject
        // and message extras.
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("abcd", notification.getChannelId());
        assertEquals(subject, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message, notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void messageIsShownOnItsChannel() {
        deliver(new Intent().putExtra("from", "school").putExtra("subject", "Class moved").putExtra("message", "Room 12 today"));
        assertEquals("Messages", manager().getNotificationChannel("abcd").getName().toString());
        assertShown("Class moved", "Room 12 today");
    }

    @Test
    public void messageWithoutDataShowsNothing() {
        // Only "from" and "notification_body" are set, so the message has a sender and a
        // notification but an empty data map.
        deliver(new Intent().putExtra("from", "school").putExtra("notification_body", "hello"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void longRunningMessageIsShownWhenItsJobRuns() {
        deliver(new Intent().putExtra("subject", "Report ready").putExtra("message", "See attendance").putExtra("isLongRunning", "true"));
        // isLongRunning is passed as the string "true"; such a message posts nothing now and
        // schedules a job instead.
        assertEquals(0, notifications().size());

        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(NotificationJobService.class.getName(), job.getService().getClassName());

        // Only the job id and its extras are filled in, so subject and message must reach the job
        // service through those extras.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
        // The job is run by calling onStartJob directly on a freshly created service.
        Robolectric.buildService(NotificationJobService.class).create().get().onStartJob(params);
        assertShown("Report ready", "See attendance");
    }
}
