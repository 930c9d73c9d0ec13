/*
 * Receives Firebase Cloud Messaging callbacks and turns data messages into local notifications.
 * Each data message first ensures the notification channel exists on API 26+. It then posts the
 * notification at once through handleNow, or hands subject and message to NotificationJobService
 * through JobScheduler when the payload asks for a long-running job. Messages that carry only a
 * notification payload are logged and produce no notification from this code. The CHANNEL_ID
 * constant links the channel created here to the notifications built in handleNow.
 */
package com.bralenor.attend.android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.bralenor.attend.android.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AttendanceFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * The same id is used when creating the channel and when building notifications, so on API 26+
     * notifications post into that channel.
     */
    private static final String CHANNEL_ID = "abcd";

    /**
     * The new registration token is only written to the log; nothing here sends it anywhere else.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN", token);
    }

    /**
     * Only the data map drives notifications; keys read are "isLongRunning", "subject" and
     * "message".
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        
        Log.d("", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            createNotificationChannel();
            // Boolean.valueOf yields true only for "true" in any letter case, so a missing key
            // (null) or "yes" gives false and the message is shown immediately.
            Boolean isLongRunning = Boolean.valueOf(remoteMessage.getData().get("isLongRunning"));
            String subject = remoteMessage.getData().get("subject");
            String message = remoteMessage.getData().get("message");
            Log.d("", "Message data payload: " + remoteMessage.getData());

            if (/* Check if data needs to be processed by long running job */ isLongRunning) {
                // For long running jobs schedule work using JobScheduler
                scheduleJob(subject, message);
            } else {
                // Handle message
                handleNow(this, subject, message);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("", "Message Notification Body: " +remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();

    }

    /**
     * Packs subject and message into job extras under the same keys the data map used, for
     * NotificationJobService to read.
     */
    private void scheduleJob(String subject, String message) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("subject", subject);
        extras.putString("message", message);
        // A fixed job id means scheduling again replaces any pending job with that id, and a zero
        // override deadline lets the job run without waiting for other conditions.
        JobInfo job = new JobInfo.Builder(NotificationJobService.JOB_ID, new ComponentName(this, NotificationJobService.class))
                .setExtras(extras)
                .setOverrideDeadline(0)
                .build();
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(job);
    }

    /**
     * Static and given a Context, so it can build and post a notification without a service
     * instance; a null subject or message just leaves that text empty.
     */
    static void handleNow(Context context, String subject, String message) {
        //notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP?R.mipmap.ic_launcher:R.mipmap.ic_launcher_round)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(),
                        Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP?R.mipmap.ic_launcher_round:R.mipmap.ic_launcher))
                        .setContentTitle(subject)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // The id is the current time cast to int, keeping its low 32 bits, so notifications posted
        // in different milliseconds get different ids and do not replace each other.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // notificationId is a unique int for each notification that you must define
        notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

    /**
     * Runs on every data message; creating a channel that already exists with the same id does not
     * create a second one.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager =getSystemService(NotificationManager.class);
            // getSystemService can return null, in which case no channel is registered and the
            // notification is still built with CHANNEL_ID.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
