/*
 * Checks the path from UNNotificationHelper.registNotification to a posted notification.
 * Registration schedules a JobScheduler job whose PersistableBundle extras hold the parameters.
 * runPendingJobs hands each job's extras to a new UNNotificationJobService and cancels the job
 * afterwards. Tests read extras by their jp.co.zenledex.lib.Notification.* keys and look up the
 * posted notification by tag "key1" and the id taken from those extras. The tap intent saved in
 * the content intent is checked for its activity and extras, and cancel and cancelAll are checked
 * against the pending job list.
 */
package jp.co.zenledex.lib.Notification;

import static jp.co.zenledex.lib.UnityHostExample.notificationManager;
import static jp.co.zenledex.lib.UnityHostExample.runPendingJobs;
import static jp.co.zenledex.lib.UnityHostExample.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.PersistableBundle;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UNNotificationJobServiceTest {
    private Activity game;
    /**
     * The app's JobScheduler, listed to see what registNotification stored before any job runs.
     */
    private JobScheduler scheduler;

    @Before
    public void setUp() throws Exception {
        game = startGame();
        scheduler = (JobScheduler) game.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Fixes the texts, key "key1", small icon "app_icon", channel "news" and an override deadline
     * of 0. Only the style, the two image paths and the trigger delay vary between tests.
     */
    private void regist(String style, String largeIcon, String bigPicture, long trigger) {
        UNNotificationHelper.getInstance().registNotification(game, "key1", style, "Title", "Text", "app_icon",
                largeIcon, "Big title", "Summary", bigPicture, "Big text", "news", trigger, 0);
    }

    /**
     * Writes a 4 by 4 PNG into the cache directory and returns its path, so the large icon and big
     * picture paths name files that exist.
     */
    private String png(String name) throws Exception {
        File file = new File(game.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
        }
        return file.getPath();
    }

    @Test
    public void registNotificationSchedulesOneJobEach() {
        regist("NotApply", "", "", 60000);
        regist("NotApply", "", "", 60000);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(2, jobs.size());

        JobInfo job = jobs.get(0);
        PersistableBundle extras = job.getExtras();
        assertEquals("Text", extras.getString("jp.co.zenledex.lib.Notification.CONTENT_TEXT"));
        assertEquals("news", extras.getString("jp.co.zenledex.lib.Notification.CHANNEL_ID"));
        assertEquals(game.getResources().getIdentifier("app_icon", "drawable", game.getPackageName()),
                extras.getInt("jp.co.zenledex.lib.Notification.SMALL_ICON_ID"));
        // The plain Activity from startGame is Unity's current activity, so its class name is the
        // one stored as the activity to open.
        assertEquals(Activity.class.getName(), extras.getString("jp.co.zenledex.lib.Notification.ACTIVITY_NAME"));
        // With a trigger of 60000 ms and a deadline argument of 0, the job's minimum latency is
        // expected to be 60000 and its maximum delay 90000, that is 30000 past the trigger.
        assertEquals(60000, job.getMinLatencyMillis());
        assertEquals(90000, job.getMaxExecutionDelayMillis());
    }

    @Test
    public void unknownIconFallsBackToTheAppIcon() {
        // An empty icon name finds no drawable, getIdentifier gives 0, and registNotification
        // falls back to the application's icon.
        UNNotificationHelper.getInstance().registNotification(game, null, "NotApply", "", "Text", "",
                "", "", "", "", "", "news", 0, 0);
        PersistableBundle extras = scheduler.getAllPendingJobs().get(0).getExtras();
        assertEquals(game.getApplicationInfo().icon, extras.getInt("jp.co.zenledex.lib.Notification.SMALL_ICON_ID"));
    }

    @Test
    public void scheduleClampsTriggerAndKeepsAGivenDeadline() {
        // Calls schedule directly with a params object in which only extraType is set.
        UNNotificationHelper.RegistParams params = new UNNotificationHelper.RegistParams();
        params.extraType = "jp.co.zenledex.lib.Notification.TYPE.x";
        // A trigger of -5 must become a minimum latency of 0. A nonzero deadline of 1000 is kept
        // as the maximum delay, where a deadline of 0 gave trigger plus 30000 above.
        UNNotificationJobService.schedule(game, params, -5, 1000);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(0, job.getMinLatencyMillis());
        assertEquals(1000, job.getMaxExecutionDelayMillis());
    }

    @Test
    public void jobPostsBigTextNotificationTaggedWithKey() throws Exception {
        regist("BigTextStyle", png("large.png"), "", 0);
        // The id is read before the job runs, because runPendingJobs cancels each job once it has
        // run.
        int id = scheduler.getAllPendingJobs().get(0).getExtras().getInt("jp.co.zenledex.lib.Notification.ID");
        runPendingJobs();

        // The notification is posted under the key as its tag and the id that registNotification
        // assigned.
        Notification notification = shadowOf(notificationManager()).getNotification("key1", id);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Big text", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Summary", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // png wrote a real file at the large icon path, so the service can set a large icon.
        assertNotNull(notification.getLargeIcon());

        // The tap must open Unity's activity class and carry the key, the text, the notification
        // id and the TYPE string built from that id.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), tap.getComponent().getClassName());
        assertEquals("key1", tap.getStringExtra("jp.co.zenledex.lib.Notification.KEY"));
        assertEquals("Text", tap.getStringExtra("jp.co.zenledex.lib.Notification.CONTENT_TEXT"));
        assertEquals(id, tap.getIntExtra("jp.co.zenledex.lib.Notification.ID", -1));
        assertEquals("jp.co.zenledex.lib.Notification.TYPE." + id, tap.getStringExtra("jp.co.zenledex.lib.Notification.TYPE"));
    }

    @Test
    public void eachTapCarriesItsOwnNotification() throws Exception {
        regist("NotApply", "", "", 0);
        regist("NotApply", "", "", 0);
        // The job list is copied before runPendingJobs, since that call cancels every job it runs.
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        runPendingJobs();
        for (JobInfo job : jobs) {
            int id = job.getExtras().getInt("jp.co.zenledex.lib.Notification.ID");
            Notification notification = shadowOf(notificationManager()).getNotification("key1", id);
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(id, tap.getIntExtra("jp.co.zenledex.lib.Notification.ID", -1));
        }
    }

    @Test
    public void jobPostsBigPicture() throws Exception {
        // With BigPictureStyle and an empty large icon path, the big picture template is used and
        // no large icon is set.
        regist("BigPictureStyle", "", png("picture.png"), 0);
        runPendingJobs();
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNull(notification.getLargeIcon());
    }

    @Test
    public void withoutUnityTheTapOpensTheLaunchActivity() throws Exception {
        ComponentName launcher = new ComponentName(game, Activity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        UnityPlayer.currentActivity = null;

        regist("NotApply", "", "", 0);
        runPendingJobs();
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void jobWithoutRequiredExtraPostsNothing() throws Exception {
        UNNotificationHelper.getInstance().registNotification(game, "key1", "NotApply", null, "Text", "app_icon",
                "", "", "", "", "", "news", 0, 0);
        UNNotificationHelper.getInstance().registNotification(game, "key1", "NotApply", "Title", "Text", "app_icon",
                "", "", "", "", "", null, 0, 0);
        runPendingJobs();
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void cancelByTypeAndCancelAll() {
        regist("NotApply", "", "", 60000);
        regist("NotApply", "", "", 60000);
        String type = scheduler.getAllPendingJobs().get(0).getExtras().getString("jp.co.zenledex.lib.Notification.TYPE");
        UNNotificationJobService.cancel(game, type);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        UNNotificationJobService.cancelAll(game);
        assertEquals(0, scheduler.getAllPendingJobs().size());
    }
}
