/*
 * Downloads one URL into a file in the public Downloads directory on a background thread, keeping
 * a single status-bar notification up to date. onPreExecute takes a partial wake lock and posts an
 * indeterminate notification. doInBackground streams the body in 4096-byte chunks and publishes
 * percentages, and onProgressUpdate redraws the notification. onPostExecute or onCancelled then
 * releases the lock and posts the final state. The wake lock, notification manager and builder
 * created in onPreExecute are used by every later step, and the null or error string that
 * doInBackground returns decides which final message is shown.
 */
package com.bralenor.attend.android.Utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bralenor.attend.android.LocaleManager;
import com.bralenor.attend.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * To download the exported file from the web
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {
    /**
     * Used for system services, resources, FileProvider lookups and toasts.
     */
    private Context mContext;
    /**
     * Stays null if the PowerManager service is unavailable.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Fixed in the constructor; every step reads its name and path.
     */
    private File mTargetFile;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private int currentPercentage;
    /**
     * Both percentages start at 0, so the notification is redrawn only when progress reaches a new
     * even value above zero.
     */
    private int previousPercentage;
    /**
     * Passed to every notify and cancel call, so each post replaces the previous one instead of
     * adding another.
     */
    private int mNotificationId;

    /**
     * The target is fileName inside the Downloads directory. fileExtention
     * is not used. notificationId names the one notification that is updated throughout.
     */
    public DownloadTask(Context context, String fileName, String fileExtention, int notificationId) {
        this.mContext = context;
        // The name is joined as given, so a name with ".." parts can resolve outside Downloads;
        // doInBackground checks this before writing.
        mTargetFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        this.mNotificationId = notificationId;
    }

    @Override
    protected String doInBackground(String... urls) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Refuses to write unless the canonical target path lies inside the canonical
            // Downloads path.
            if (!isInDownloadsDirectory(mTargetFile)) {
                return "Invalid target file " + mTargetFile.getName();
            }
            // Only the first URL is used; any others are ignored.
            URL url = new URL(urls[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-null result makes onPostExecute show the failure toast and notification.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // download the file
            input = connection.getInputStream();
            // false truncates any existing file of the same name instead of appending to it.
            output = new FileOutputStream(mTargetFile, false);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    // a partial file is no use
                    mTargetFile.delete();
                    // A cancelled task ends in onCancelled rather than onPostExecute, so this null
                    // result never reaches the success branch.
                    return null;
                }

                // total is a long so total * 100 cannot overflow for large files; for example,
                // 2048 of 4096 bytes publishes 2048 * 100 / 4096 = 50.
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                // The chunk is written only after the cancel check, so a cancelled chunk is never
                // saved.
                output.write(data, 0, count);

                // Pauses 5 ms after each chunk of up to 4096 bytes, which caps writing at about
                // 800 KB per second before read time.
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // On any failure the notification is switched to its failed state here, and
            // e.toString() is returned so that onPostExecute also reports the error.
            CommonExceptionHandler.handleException(e);
            onErrorExecute("error");
            return e.toString();
        } finally {
            // Output is closed before input; the input may already have been closed on cancel.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (Exception e) {
                onErrorExecute("error");
                CommonExceptionHandler.handleException(e);
            }

            // Disconnects in every path once a connection exists, including the early HTTP error
            // return.
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager no lock is taken, and mWakeLock stays null.
        if (pm != null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
        }

        mNotifyManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(mContext.getApplicationContext());

        mBuilder.setContentTitle(mTargetFile.getName());
        mBuilder.setContentText(mContext.getApplicationContext().getResources().getString(R.string.download_in_progress));
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        // Indeterminate progress is shown until the first even percentage arrives.
        mBuilder.setProgress(100, 0, true);

        // Channels exist only from API 26; older versions ignore the channel id set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = "Download_File";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("DownloadNotification", name, importance);

            mNotifyManager.createNotificationChannel(mChannel);

        }
        mBuilder.setChannelId("DownloadNotification");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".provider"; FileProvider throws if no provider
        // is configured with it and a path covering the target file.
        Uri uri = FileProvider.getUriForFile(mContext.getApplicationContext(),
                mContext.getApplicationContext().getPackageName() + ".provider", mTargetFile);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        // Issues the notification
        mBuilder.setContentIntent(pIntent);
        // Posts the in-progress notification that later steps overwrite under the same id.
        mNotifyManager.notify(mNotificationId, mBuilder.build());

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        currentPercentage = progress[0];
        // For example, 37 is skipped as odd, 38 is posted, and a repeated 38 is skipped as
        // unchanged.
        if (previousPercentage != currentPercentage) {
            if (currentPercentage % 2 == 0) {
                mBuilder.setProgress(100, currentPercentage, false).setSubText(
                        CommonUtil.getLocaleStringResource(LocaleManager.getCurrentLocale(mContext)
                                , R.string.downloading_message, mContext) + currentPercentage + "%");
                mNotifyManager.notify(mNotificationId, mBuilder.build());
                previousPercentage = currentPercentage;
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // Waits one second before posting the final state.
            Thread.sleep(1000);
            // onErrorExecute may have released it already
            if (mWakeLock.isHeld())
                mWakeLock.release();
            // Removes the progress notification before the builder is turned into its final form.
            mNotifyManager.cancel(mNotificationId);
            mBuilder.setContentTitle(mTargetFile.getName());
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            mBuilder.setAutoCancel(true);

            boolean isSupportedFileType = getSupportedFile();
            // Any non-null result is an error string from doInBackground; null means the whole
            // body was written.
            if (result != null) {
                showToast(R.string.download_error);
                mBuilder.setContentText(mContext.getResources().getString(R.string.download_failed)).setProgress(0,
                        0, false).setSubText(mContext.getResources().getString(R.string.download_failed));
            } else {


                Intent intent = null;
                // Supported media types keep the content intent from onPreExecute, a VIEW intent
                // with no MIME type.
                if (isSupportedFileType) {
                    showToast(R.string.downloaded_file_view);
                    mBuilder.setContentText(mContext.getResources().getString(R.string.download_completed)).setProgress(0,
                            0, false).setSubText(mContext.getResources().getString(R.string.download_completed));
                } else {
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = FileProvider.getUriForFile(mContext.getApplicationContext(),
                            mContext.getApplicationContext().getPackageName() + ".provider", mTargetFile);
                    intent.setDataAndType(uri, "*/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
                    showToast(R.string.download_completed);
                    mBuilder.setContentText(mContext.getResources().getString(R.string.download_completed)).setProgress(0,
                            0, false).setContentIntent(pendingIntent).setSubText(mContext.getResources().getString(R.string.download_completed));

                }
            }

            // Reposts under the same id, replacing the cancelled progress notification.
            mNotifyManager.notify(mNotificationId, mBuilder.build());

        } catch (Exception e) {
            CommonExceptionHandler.handleException(e);

        }


    }

    /**
     * A cancelled task gets no onPostExecute: release the lock and drop the progress notification.
     */
    @Override
    protected void onCancelled(String result) {
        try {
            // isHeld also covers a lock already released by onErrorExecute.
            if (mWakeLock.isHeld())
                mWakeLock.release();
            mNotifyManager.cancel(mNotificationId);
        } catch (Exception e) {
            CommonExceptionHandler.handleException(e);
        }
    }

    boolean verifyHostName(String hostname) {
        return true;
    }

    /**
     * Appending the separator rejects a sibling such as a Downloads2 folder and the Downloads
     * directory itself. A name like "../x" canonicalizes to a path outside Downloads and fails the
     * test.
     */
    public static boolean isInDownloadsDirectory(File file) throws IOException {
        String basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
        return file.getCanonicalPath().startsWith(basePath + File.separator);
    }

    /**
     * Both calls in doInBackground pass "error", so they take the failed branch; onPostExecute
     * still runs afterwards and posts its own final state.
     */
    protected void onErrorExecute(String result) {
        try {
            Thread.sleep(1000);
            mWakeLock.release();
            mNotifyManager.cancel(mNotificationId);
            mBuilder.setContentTitle(mTargetFile.getName());
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            mBuilder.setAutoCancel(true);
            String downloadMessage;
            if (result != null) {
                downloadMessage = CommonUtil.getLocaleStringResource(
                        LocaleManager.getCurrentLocale(mContext),
                        R.string.download_failed, mContext);
                mBuilder.setContentText(downloadMessage).setProgress(0, 0, false).setSubText(downloadMessage);
            } else {
                downloadMessage = CommonUtil.getLocaleStringResource(
                        LocaleManager.getCurrentLocale(mContext), R.string.downloaded_file_view, mContext);
                mBuilder.setContentText(downloadMessage).setProgress(0, 0, false)
                        .setSubText(
                                CommonUtil.getLocaleStringResource(LocaleManager.getCurrentLocale(mContext)
                                        , R.string.download_completed, mContext));
            }

            mNotifyManager.notify(mNotificationId, mBuilder.build());


        } catch (Exception e) {
            CommonExceptionHandler.handleException(e);

        }


    }

    protected boolean getSupportedFile() {

        // The list holds lowercase extensions without dots, to match the normalized extension.
        String[] supportedextention = new String[]{"3gp", "acc", "flac", "ogg", "m4a", "mid", "mp3", "xmf", "wav", "mkv",
                "mp4", "ts", "webm", "bmp", "gif", "jpg", "png", "webp", "heic"};

        boolean status = false;
        String extention = getFileExtension();

        try {
            // replaceFirst takes a regex, and "." matches any character, so this removes the first
            // character, which is the dot that getFileExtension keeps. For example, "Clip.MP4"
            // becomes ".MP4", then ".mp4", then "mp4", which is in the list.
            status = check(supportedextention, extention.toLowerCase().replaceFirst(".", ""));
            return status;
        } catch (Exception e) {
            // A failure here counts the file as unsupported.
            CommonExceptionHandler.handleException(e);
            return status;
        }

    }

    private static boolean check(String[] texts, String extention) {
        boolean status = false;
        for (String f : texts) {
            // The extension is used as a regex that must match the whole entry, so "mp" does not
            // match "mp3", and an empty extension matches nothing.
            if (f.matches(extention)) {
                status = true;
                break;
            }
        }
        return status;
    }

    private String getFileExtension() {
        String fileName = mTargetFile.getName();
        // lastIndexOf makes "a.tar.gz" give ".gz"; a name with no dot gives "".
        int dotPosition = fileName.lastIndexOf(".");
        if (dotPosition == -1)
            return "";
        else
            return fileName.substring(dotPosition);
    }

    /**
     * Resolves the text in the app's current locale and shows a styled short toast 200 pixels
     * above the bottom edge.
     */
    private void showToast(int ID) {
        Toast toast = Toast.makeText(mContext, CommonUtil.getLocaleStringResource(LocaleManager.getCurrentLocale(mContext)
                , ID, mContext), Toast.LENGTH_SHORT);
        View view = toast.getView();
        view.setBackgroundColor(Color.rgb(20, 100, 142));
        view.setBackgroundResource(R.drawable.rounded_corners);
        TextView text = toast.getView().findViewById(android.R.id.message);
        text.setTextColor(Color.WHITE);
        text.setTextSize(13);
        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        text.setGravity(Gravity.CENTER);
        text.setTypeface(null, Typeface.NORMAL);
        text.setWidth(500);
        toast.setGravity(Gravity.BOTTOM, 0, 200);
        toast.show();

    }
}
