/*
 * Shows a local notification later through JobScheduler. schedule copies each registration field
 * into the job's persistable extras, uses the extra type's hash code as job id, and sets a delay
 * and a deadline. When the job runs, onStartJob moves the work to a new thread, which reads the
 * fields back, builds the notification with an optional large icon, big-picture or big-text style
 * and a tap intent, posts it, and then marks the job finished. cancel and cancelAll remove pending
 * jobs by id or all at once.
 */
package jp.co.zenledex.lib.Notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PersistableBundle;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

public class UNNotificationJobService extends JobService {
    private static final String TAG = "UNNotificationJobService";
    /**
     * Default window, in milliseconds, between the earliest start and the deadline when the caller
     * passes a non-positive value.
     */
    private static final long OVERRIDE_DEADLINE = 30000;

    public static void schedule(
            Context context,
            UNNotificationHelper.RegistParams registParams,
            long triggerAtMillis,
            long overrideDeadline) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("jp.co.zenledex.lib.Notification.TYPE", registParams.extraType);
        extras.putString("jp.co.zenledex.lib.Notification.KEY", registParams.key);
        extras.putString("jp.co.zenledex.lib.Notification.STYLE", registParams.style);
        extras.putInt("jp.co.zenledex.lib.Notification.SMALL_ICON_ID", registParams.smallIconId);
        extras.putInt("jp.co.zenledex.lib.Notification.ID", registParams.notificationId);
        extras.putString("jp.co.zenledex.lib.Notification.CONTENT_TITLE", registParams.contentTitle);
        extras.putString("jp.co.zenledex.lib.Notification.CONTENT_TEXT", registParams.contentText);
        extras.putString("jp.co.zenledex.lib.Notification.LARGE_ICON_PATH_NAME", registParams.largeIconPathName);
        extras.putString("jp.co.zenledex.lib.Notification.BIG_CONTENT_TITLE", registParams.bigContentTitle);
        extras.putString("jp.co.zenledex.lib.Notification.SUMMARY_TEXT", registParams.summaryText);
        extras.putString("jp.co.zenledex.lib.Notification.BIG_PICTURE_PATH_NAME", registParams.bigPicturePathName);
        extras.putString("jp.co.zenledex.lib.Notification.BIG_TEXT", registParams.bigText);
        extras.putString("jp.co.zenledex.lib.Notification.ACTIVITY_NAME", registParams.activityName);
        extras.putString("jp.co.zenledex.lib.Notification.CHANNEL_ID", registParams.channelId);

        // triggerAtMillisに0以下があれば0に調整
        triggerAtMillis = (triggerAtMillis > 0) ? triggerAtMillis : 0;

        // Example: triggerAtMillis 60000 with overrideDeadline 0 gives a minimum latency of 60000
        // and a deadline of 60000 + 30000 = 90000 ms; a trigger of -5 becomes 0, so the job may
        // start at once and must run within 30000 ms.
        overrideDeadline = (overrideDeadline > 0) ? overrideDeadline : OVERRIDE_DEADLINE;

        ComponentName jobService = new ComponentName(context, UNNotificationJobService.class);
        // Scheduling again with the same extra type gives the same job id, which replaces the
        // pending job rather than adding a second one; extraType must be non-null here.
        JobInfo jobInfo = new JobInfo.Builder(registParams.extraType.hashCode(), jobService)
                .setExtras(extras)
                .setMinimumLatency(triggerAtMillis)  // 遅延開始
                .setOverrideDeadline(triggerAtMillis + overrideDeadline)  // 実行期限
                .build();

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);
    }

    public static void cancel(Context context, String key) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // Removes the job whose id equals this string's hash code, the same scheme schedule uses
        // with the extra type.
        jobScheduler.cancel(key.hashCode());
    }

    public static void cancelAll(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // Cancels every pending job of this app, not only those scheduled by this class.
        jobScheduler.cancelAll();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Returning true tells the system the work continues after this method returns; the thread
        // ends the job with jobFinished once the notification is posted.
        new Thread(new AlarmRunnable(params)).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule the stopped job.
        jobFinished(params, false);
        return false;
    }

    private void registRemoteNotification(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        // 必須
        String extraType = extras.getString("jp.co.zenledex.lib.Notification.TYPE");
        // -1 stands for a missing int extra and is checked below together with the required
        // strings.
        int smallIconId = extras.getInt("jp.co.zenledex.lib.Notification.SMALL_ICON_ID", -1);
        // 任意
        String key = extras.getString("jp.co.zenledex.lib.Notification.KEY"); // あるか不明
        String style = extras.getString("jp.co.zenledex.lib.Notification.STYLE");
        String contentTitle = extras.getString("jp.co.zenledex.lib.Notification.CONTENT_TITLE");
        String contentText = extras.getString("jp.co.zenledex.lib.Notification.CONTENT_TEXT");
        String largeIconPathName = extras.getString("jp.co.zenledex.lib.Notification.LARGE_ICON_PATH_NAME");
        String bigContentTitle = extras.getString("jp.co.zenledex.lib.Notification.BIG_CONTENT_TITLE");
        String summaryText = extras.getString("jp.co.zenledex.lib.Notification.SUMMARY_TEXT");
        String bigPicturePathName = extras.getString("jp.co.zenledex.lib.Notification.BIG_PICTURE_PATH_NAME");
        String bigText = extras.getString("jp.co.zenledex.lib.Notification.BIG_TEXT");
        int notificationId = extras.getInt("jp.co.zenledex.lib.Notification.ID", -1);
        String activityName = extras.getString("jp.co.zenledex.lib.Notification.ACTIVITY_NAME");
        String channelId = extras.getString("jp.co.zenledex.lib.Notification.CHANNEL_ID");

        // title, text はないと弾く
        if (extraType == null || smallIconId == -1 || contentTitle == null || contentText == null || notificationId == -1 || channelId == null) {
            // Returning here still lets the runnable call jobFinished, so a rejected job is ended
            // rather than left running.
            return;
        }

        // activityの準備
        Class<?> activity = null;
        // The running activity's class is preferred; the stored activity name is used only when no
        // activity is current, and a name that fails to load leaves activity null.
        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity != null) {
            activity = currentActivity.getClass();
        } else {
            try {
                activity = Class.forName(activityName);
            } catch (ClassNotFoundException e) {
                // do nothing
            }
        }

        // 基本の通知設定
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(smallIconId)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true);

        // large icon 設定
        if (largeIconPathName.length() > 0) {
            // An unreadable file makes decodeFile return null, and the notification is then shown
            // without a large icon.
            Bitmap bitmap = BitmapFactory.decodeFile(largeIconPathName);
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }

        }

        // notification style 設定
        // style は未設定だと通常の text を設定（つまりなくてもokなのでスルー）
        if (style.equals("BigPictureStyle") && bigPicturePathName.length() > 0) {
            // If the picture cannot be decoded, no style is set and the plain text layout stays;
            // the big-text branch is not tried instead.
            Bitmap bitmap = BitmapFactory.decodeFile(bigPicturePathName);
            if (bitmap != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(bitmap);
                // An empty title or summary is skipped, leaving the style's own default for that
                // part.
                if (bigContentTitle.length() > 0) {
                    bigPictureStyle.setBigContentTitle(bigContentTitle);
                }
                if (summaryText.length() > 0) {
                    bigPictureStyle.setSummaryText(summaryText);
                }

                builder.setStyle(bigPictureStyle);
            }
        } else if (style.equals("BigTextStyle") && bigText.length() > 0) {
            // Used only when the style names it and the text is non-empty; any other style value
            // leaves the plain layout.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(bigText);

            if (bigContentTitle.length() > 0) {
                bigTextStyle.setBigContentTitle(bigContentTitle);
            }
            if (summaryText.length() > 0) {
                bigTextStyle.setSummaryText(summaryText);
            }

            builder.setStyle(bigTextStyle);
        }

        // pendingIntent 準備
        int intentRequestCode = 0;
        // PendingIntent matching ignores extras: an existing intent for the same activity and
        // request code keeps its earlier extras, so each notification's id is its request code.
        if (extraType.startsWith("jp.co.zenledex.lib.Notification.TYPE")) {
            // Example: with notification id 7 and a type carrying this prefix, the request code is
            // 7; types without the prefix keep 0.
            intentRequestCode = notificationId;
        }
        // Tapping opens the chosen activity with type, key, text and id as extras, and the
        // auto-cancel set above removes the notification on tap.
        builder.setContentIntent(PendingIntent.getActivity(
                this,
                intentRequestCode,
                new Intent(this, activity)
                        .putExtra("jp.co.zenledex.lib.Notification.TYPE", extraType)
                        .putExtra("jp.co.zenledex.lib.Notification.KEY", key)
                        .putExtra("jp.co.zenledex.lib.Notification.CONTENT_TEXT", contentText)
                        .putExtra("jp.co.zenledex.lib.Notification.ID", notificationId),
                PendingIntent.FLAG_IMMUTABLE
        ));

        // 通知登録
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (key == null) {
            // Posting again with the same id, and the same tag when a key is present, replaces the
            // earlier notification; notifications with different keys may share an id.
            notificationManager.notify(notificationId, builder.build());
        } else {
            notificationManager.notify(key, notificationId, builder.build());
        }
    }


    /**
     * Runs on the thread started by onStartJob; after registRemoteNotification returns it calls
     * jobFinished with false, so the job is not rescheduled.
     */
    private class AlarmRunnable implements Runnable {
        private static final String TAG = "UNNotificationJobService.AlarmRunnable";
        private JobParameters mParams;

        public AlarmRunnable(JobParameters params) {
            mParams = params;
        }

        @Override
        public void run() {
            registRemoteNotification(mParams);
            jobFinished(mParams, false);
        }
    }

}
