/*
 * Exercises the ADM push helper in a process that UnityHostExample.startGame sets up fresh before
 * each test, which also resets the helper's singleton and makes a plain Activity Unity's current
 * one. Each test asks for a registration id with object "Push" and four method names. It then lets
 * deliver() run broadcasts, posted work and started services. Answers are read back from the
 * UnityPlayer log with lastMessage("Push.<method>"). Registration, its error, unregistration, an
 * incoming message with the notification job it schedules, and the checksum helper are checked in
 * turn.
 */
package jp.co.zenledex.lib.ADM;

import static jp.co.zenledex.lib.UnityHostExample.deliver;
import static jp.co.zenledex.lib.UnityHostExample.lastMessage;
import static jp.co.zenledex.lib.UnityHostExample.notificationManager;
import static jp.co.zenledex.lib.UnityHostExample.runPendingJobs;
import static jp.co.zenledex.lib.UnityHostExample.startGame;
import static jp.co.zenledex.lib.UnityHostExample.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import com.amazon.device.messaging.ADM;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UNADMHelperTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = startGame();
    }

    /**
     * Uses key "key" and the callback names that lastMessage later finds as "Push.Registered",
     * "Push.Unregistered", "Push.Error" and "Push.Message".
     */
    private void obtain() {
        UNADMHelper.obtainRegistrationId("key", "Push", "Registered", "Unregistered", "Error", "Message");
    }

    /**
     * Limits the broadcast to the game's own package, then runs deliver() so that any service the
     * receiver starts has handled the intent before the assertions.
     */
    private void broadcast(Intent intent) throws Exception {
        game.sendBroadcast(intent.setPackage(game.getPackageName()));
        deliver();
    }

    @Test
    public void availableAndSupported() {
        assertTrue(UNADMHelper.isAvailable());
        assertTrue(UNADMHelper.isSupported());
    }

    @Test
    public void registersOnceThenAnswersTheStoredId() throws Exception {
        obtain();
        // Null here shows that the first call does not answer synchronously.
        assertNull(lastMessage("Push.Registered"));
        deliver();
        String id = new ADM(game).getRegistrationId();
        assertNotNull(id);
        assertEquals(id, lastMessage("Push.Registered"));

        // Clearing the log means the next lastMessage can only see what the second obtain sends,
        // not the earlier answer.
        ShadowLog.clear();
        obtain();
        assertEquals(id, lastMessage("Push.Registered"));
        // No started service is left, so the second call did not go back to ADM.
        assertNull(shadowOf(game.getApplication()).getNextStartedService());
    }

    @Test
    public void registrationErrorGoesToError() throws Exception {
        obtain();
        // A registration broadcast that carries EXTRA_ERROR must have its error string passed
        // unchanged to the Error method.
        broadcast(new Intent(ADM.ACTION_REGISTRATION).putExtra(ADM.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));
        assertEquals("SERVICE_NOT_AVAILABLE", lastMessage("Push.Error"));
    }

    @Test
    public void unregisterOnlyWhenRegistered() throws Exception {
        // unregister called before deliver() has completed registration starts no service. Once
        // the id exists, unregister answers that same id to Unregistered, and ADM no longer holds
        // one.
        obtain();
        UNADMHelper.unregister();
        assertNull(shadowOf(game.getApplication()).getNextStartedService());
        deliver();
        String id = lastMessage("Push.Registered");

        UNADMHelper.unregister();
        deliver();
        assertEquals(id, lastMessage("Push.Unregistered"));
        assertNull(new ADM(game).getRegistrationId());
    }

    @Test
    public void messageReachesGameAndPostsNotification() throws Exception {
        // "app_icon" resolves to a drawable, and the posted small icon is later compared with that
        // drawable's id.
        UNADMHelper.setRemoteNotificationOptions("app_icon", "");
        obtain();
        deliver();
        // The message reaches Unity's Message method as soon as the broadcast is delivered. The
        // notification only exists after runPendingJobs has run the job that the message
        // scheduled, and it keeps the text and the "news" channel.
        broadcast(new Intent(ADM.ACTION_RECEIVE).putExtra("message", "Stamina full").putExtra("android_channel_id", "news"));
        assertEquals("Stamina full", lastMessage("Push.Message"));
        runPendingJobs();

        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals("Stamina full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("news", notification.getChannelId());
        int icon = game.getResources().getIdentifier("app_icon", "drawable", game.getPackageName());
        assertEquals(icon, notification.getSmallIcon().getResId());
    }

    @Test
    public void messageWithoutTextIsDropped() throws Exception {
        obtain();
        broadcast(new Intent(ADM.ACTION_RECEIVE).putExtra("android_channel_id", "news"));
        assertNull(lastMessage("Push.Message"));
        runPendingJobs();
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void md5ChecksumOfPairsInUtf8ByteOrder() {
        Map<String, String> map = new HashMap<>();
        map.put("b", "2");
        map.put("a", "1");
        assertEquals("Xvb142mSeo7pSjdDDASyeA==\n", UNADMMessageHandler.calculateMD5Checksum(map));

        // U+FF5E (EF ..) before U+1F600 (F0 ..), though UTF-16 order puts U+1F600 first.
        Map<String, String> outsideBmp = new HashMap<>();
        // This key is U+1F600 written as its two UTF-16 surrogate code units.
        outsideBmp.put("\uD83D\uDE00", "y");
        outsideBmp.put("\uFF5E", "x");
        assertEquals("Av3uy0vHK19dku4aitABRA==\n", UNADMMessageHandler.calculateMD5Checksum(outsideBmp));
    }
}
