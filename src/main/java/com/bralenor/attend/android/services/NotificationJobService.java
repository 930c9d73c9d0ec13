/*
 * Shows a notification from the subject and message stored in the job's extras, through
 * AttendanceFirebaseMessagingService.handleNow.
 */
package com.bralenor.attend.android.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

/**
 * Runs a long-running push message scheduled by AttendanceFirebaseMessagingService: shows its notification
 */
public class NotificationJobService extends JobService {
    static final int JOB_ID = 1;

    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        AttendanceFirebaseMessagingService.handleNow(this, extras.getString("subject"), extras.getString("message"));
        // false says the work ended inside onStartJob. onStopJob's false asks for no reschedule.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
