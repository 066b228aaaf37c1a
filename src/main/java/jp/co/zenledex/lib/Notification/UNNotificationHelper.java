package jp.co.zenledex.lib.Notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * ローカル通知のヘルパー: UNNotificationJobService に通知ジョブを登録する
 */
public class UNNotificationHelper {
    /**
     * インスタンス
     */
    private static UNNotificationHelper mInstance;

    /**
     * Next notification id. Seeded from the clock so that ids stay apart across processes; each
     * notification takes its own, so two in a row do not replace each other.
     */
    private final AtomicInteger mNextNotificationId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    /**
     * What UNNotificationJobService.schedule stores in the job's extras.
     */
    public static class RegistParams {
        public String extraType;
        public String key;
        public String style;
        public int smallIconId;
        public int notificationId;
        public String contentTitle;
        public String contentText;
        public String largeIconPathName;
        public String bigContentTitle;
        public String summaryText;
        public String bigPicturePathName;
        public String bigText;
        public String activityName;
        public String channelId;
    }

    private UNNotificationHelper() {
    }

    public static UNNotificationHelper getInstance() {
        if (null == mInstance)
            mInstance = new UNNotificationHelper();

        return mInstance;
    }

    /**
     * Schedules a notification job. The small icon is the drawable named smallIconResName, or the
     * application's icon when there is none by that name. extraType carries the notification id,
     * so each call is a job of its own; pass it to UNNotificationJobService.cancel to cancel it.
     */
    public void registNotification(
            Context context,
            String key,
            String style,
            String contentTitle,
            String contentText,
            String smallIconResName,
            String largeIconPathName,
            String bigContentTitle,
            String summaryText,
            String bigPicturePathName,
            String bigText,
            String channelId,
            long triggerAtMillis,
            long overrideDeadline) {
        RegistParams params = new RegistParams();
        params.notificationId = mNextNotificationId.getAndIncrement();
        params.extraType = "jp.co.zenledex.lib.Notification.TYPE." + params.notificationId;
        params.key = key;
        params.style = style;
        params.smallIconId = context.getResources().getIdentifier(smallIconResName, "drawable", context.getPackageName());
        if (params.smallIconId == 0) {
            params.smallIconId = context.getApplicationInfo().icon;
        }
        params.contentTitle = contentTitle;
        params.contentText = contentText;
        params.largeIconPathName = largeIconPathName;
        params.bigContentTitle = bigContentTitle;
        params.summaryText = summaryText;
        params.bigPicturePathName = bigPicturePathName;
        params.bigText = bigText;
        params.activityName = getActivityName(context);
        params.channelId = channelId;

        UNNotificationJobService.schedule(context, params, triggerAtMillis, overrideDeadline);
    }

    /**
     * The activity that a tap opens: Unity's when it runs, else the package's launch activity.
     */
    private String getActivityName(Context context) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            return activity.getClass().getName();
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return (launch != null) ? launch.getComponent().getClassName() : null;
    }
}
