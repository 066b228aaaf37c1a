package jp.co.zenledex.lib;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;


import com.amazon.device.messaging.ADM;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.co.zenledex.lib.ADM.UNADMHelper;
import jp.co.zenledex.lib.Notification.UNNotificationJobService;
import jp.co.zenledex.lib.Share.Share;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays the part of the Unity game that loads the plug-in, and of Android, which
 * delivers broadcasts, runs the started services and the pending jobs.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void play() throws Exception {
        Activity game = startGame();

        // Share: Twitter keys, then both SDKs.
        Share.config("example-api-key", "example-secret");
        Share.initialize("ShareReceiver");
        deliver();

        // Twitter sign-in: the sign-in screen answers with a signed-in user.
        Share.snsAuthorize(1, "ShareReceiver", "");
        deliver();
        answer(game, Activity.RESULT_OK, new Intent()
                .putExtra(TwitterAuthClient.EXTRA_USER_ID, 4242L)
                .putExtra(TwitterAuthClient.EXTRA_SCREEN_NAME, "zenledex_player")
                .putExtra(TwitterAuthClient.EXTRA_TOKEN, "token-1")
                .putExtra(TwitterAuthClient.EXTRA_SECRET, "secret-1"));
        Share.snsPost(1, "ShareReceiver", "High score 1200!", "https://example.com/game");
        deliver();
        Intent composer = shadowOf(game).getNextStartedActivity();
        System.out.println("composer: " + composer.getStringExtra(Intent.EXTRA_TEXT));

        // ADM: icons, registration, then one message from ADM's server.
        UNADMHelper.setRemoteNotificationOptions("app_icon", "");
        UNADMHelper.obtainRegistrationId("example-key", "PushReceiver",
                "OnRegistered", "OnUnregistered", "OnRegistrationError", "OnMessage");
        deliver();
        game.sendBroadcast(new Intent(ADM.ACTION_RECEIVE).setPackage(game.getPackageName())
                .putExtra("message", "Your stamina is full")
                .putExtra("android_channel_id", "game_news"));
        deliver();
        runPendingJobs();

        for (String line : unityMessages()) {
            System.out.println("UnitySendMessage " + line);
        }
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
            System.out.println("notification: title=\"" + notification.extras.getString(Notification.EXTRA_TITLE)
                    + "\" text=\"" + notification.extras.getString(Notification.EXTRA_TEXT) + "\"");
        }
    }

    // ---- the host's part, also used by the tests ----

    /** A fresh game process: the plug-in's state is new, and the game's activity is Unity's. */
    public static Activity startGame() throws Exception {
        for (String name : new String[]{"initialized", "twAuthConfig", "twAuthClient", "fbCbManager"}) {
            setStatic(Share.class, name, name.equals("initialized") ? false : null);
        }
        setStatic(UNADMHelper.class, "mInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Android's part: broadcasts and posted work run, and each started service handles its intent. */
    public static void deliver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            idleAll();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            if (started.getComponent() == null) {
                continue; // another app's service, such as one the Facebook SDK asks for
            }
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, started).create().startCommand(0, 1);
        }
    }

    private static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's part: each pending job runs now, and the job is done when it finishes. */
    public static void runPendingJobs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            JobParameters params = mock(JobParameters.class);
            when(params.getExtras()).thenReturn(job.getExtras());
            UNNotificationJobService service = Robolectric.buildService(UNNotificationJobService.class).create().get();
            service.onStartJob(params);
            for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++) {
                Thread.sleep(10);
            }
            scheduler.cancel(job.getId());
        }
    }

    /** The game's activity hands the result of the activity it started to the plug-in. */
    public static void answer(Activity game, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        Share.onActivityResult(started.requestCode, resultCode, data);
        idleAll();
    }

    /** What Unity received, a line each: object.method: message */
    public static List<String> unityMessages() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The message of the last call to object.method, or null when there was none. */
    public static String lastMessage(String objectAndMethod) {
        String message = null;
        for (String line : unityMessages()) {
            if (line.startsWith(objectAndMethod + ": ")) {
                message = line.substring(objectAndMethod.length() + 2);
            }
        }
        return message;
    }

    public static NotificationManager notificationManager() {
        Context context = RuntimeEnvironment.getApplication();
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
