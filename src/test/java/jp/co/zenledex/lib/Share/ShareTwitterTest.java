/*
 * Drives Share's Twitter side, SNS type 1, after Share.config has set a consumer key and secret
 * and initialize has run. signIn plays the sign-in screen by answering the activity that
 * snsAuthorize started. It supplies TwitterAuthClient extras for user id 77, a screen name, a
 * token and a secret, and later calls use the session built from them. Other tests check which
 * keys the sign-in intent carries, the account JSON, the ACTION_SEND composer with its cached
 * image, and the rules for implicit posts.
 */
package jp.co.zenledex.lib.Share;

import static jp.co.zenledex.lib.UnityHostExample.answer;
import static jp.co.zenledex.lib.UnityHostExample.deliver;
import static jp.co.zenledex.lib.UnityHostExample.lastMessage;
import static jp.co.zenledex.lib.UnityHostExample.setStatic;
import static jp.co.zenledex.lib.UnityHostExample.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTwitterTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = startGame();
        Share.config("api-key", "api-secret");
        Share.initialize("Share");
        deliver();
    }

    private JSONObject answerOf(String method) throws Exception {
        return new JSONObject(lastMessage("Share." + method));
    }

    private void signIn() throws Exception {
        // Starts authorization, then answers it with RESULT_OK and the four extras from which the
        // session is built.
        Share.snsAuthorize(1, "Share", "");
        deliver();
        answer(game, Activity.RESULT_OK, new Intent()
                .putExtra(TwitterAuthClient.EXTRA_USER_ID, 77L)
                .putExtra(TwitterAuthClient.EXTRA_SCREEN_NAME, "player")
                .putExtra(TwitterAuthClient.EXTRA_TOKEN, "tok")
                .putExtra(TwitterAuthClient.EXTRA_SECRET, "sec"));
    }

    private void assertSignInKeys(String key, String secret) throws Exception {
        Share.snsAuthorize(1, "Share", "");
        deliver();
        // Peeks the sign-in intent without consuming it; the consumer key and secret that Share
        // uses travel as its extras.
        Intent signIn = shadowOf(game).peekNextStartedActivityForResult().intent;
        assertEquals(key, signIn.getStringExtra(TwitterAuthClient.EXTRA_CONSUMER_KEY));
        assertEquals(secret, signIn.getStringExtra(TwitterAuthClient.EXTRA_CONSUMER_SECRET));
    }

    @Test
    public void initializeAfterConfigSignsInWithTheKeys() throws Exception {
        assertEquals(0, answerOf("EmitOnInitialized").getInt("status"));
        assertTrue(Share.isInitialized());

        assertSignInKeys("api-key", "api-secret");
    }

    @Test
    public void appStringsOverrideTheConfiguredKeys() throws Exception {
        // Spied resources give the app strings twitter_api_key and twitter_secret the ids 1 and 2,
        // and return "app-key" and "app-secret" for those ids.
        Resources resources = spy(game.getResources());
        doReturn(1).when(resources).getIdentifier("twitter_api_key", "string", game.getPackageName());
        doReturn(2).when(resources).getIdentifier("twitter_secret", "string", game.getPackageName());
        doReturn("app-key").when(resources).getString(1);
        doReturn("app-secret").when(resources).getString(2);
        // A spied activity that returns those resources is made Unity's current activity only
        // while config runs, and the real game activity is restored afterwards.
        UnityPlayer.currentActivity = spy(game);
        doReturn(resources).when(UnityPlayer.currentActivity).getResources();
        Share.config("api-key", "api-secret");
        UnityPlayer.currentActivity = game;
        // setUp has already initialized Share, so clearing the initialized flag lets initialize
        // run again and pick up the keys from the app strings.
        setStatic(Share.class, "initialized", false);
        Share.initialize("Share");

        assertSignInKeys("app-key", "app-secret");
    }

    @Test
    public void signInThenAccountThenClear() throws Exception {
        signIn();
        assertEquals(0, answerOf("EmitOnAuthorizationFinished").getInt("status"));

        Share.snsIsAuthorized(1, "Share", "");
        assertEquals(0, answerOf("EmitOnAuthorizationChecked").getInt("status"));

        Share.snsGetAccount(1, "Share");
        // The account reports platform 1, the user id as the string "77", and the token and secret
        // from sign-in.
        JSONObject account = answerOf("EmitOnAccountGetFinished").getJSONObject("content");
        assertEquals(1, account.getInt("platform"));
        assertEquals("77", account.getString("id"));
        assertEquals("player", account.getString("name"));
        assertEquals("tok", account.getString("access_token"));
        assertEquals("sec", account.getString("access_token_secret"));

        // After the session is cleared, the check answers status 1.
        Share.snsClearAuthSession(1);
        deliver();
        Share.snsIsAuthorized(1, "Share", "");
        assertEquals(1, answerOf("EmitOnAuthorizationChecked").getInt("status"));
    }

    @Test
    public void cancelledSignInFails() throws Exception {
        Share.snsAuthorize(1, "Share", "");
        deliver();
        // A cancelled Twitter sign-in answers status 1, where a cancel on the Facebook side
        // answers 2.
        answer(game, Activity.RESULT_CANCELED, null);
        assertEquals(1, answerOf("EmitOnAuthorizationFinished").getInt("status"));
    }

    @Test
    public void composerGetsTextUrlAndImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
        byte[] data = png.toByteArray();
        // snsPost gets the image bytes and their length. The composer joins text and URL with one
        // space, writes the image to images/share.png in the cache, and shares it through the
        // jp.co.zenledex.lib.fileprovider authority.
        Share.snsPost(1, "Share", "Score", "https://example.com", data, data.length);
        deliver();

        Intent composer = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, composer.getAction());
        assertEquals("Score https://example.com", composer.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = composer.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("jp.co.zenledex.lib.fileprovider", image.getAuthority());
        assertTrue(new File(game.getCacheDir(), "images/share.png").length() > 0);
    }

    @Test
    public void implicitPostNeedsSessionAndRefusesImages() throws Exception {
        // With a session and no image, an implicit post answers 0. Any image is refused with
        // status 1 and this message, and after snsClearAuthSession the same text-only post fails.
        signIn();
        Share.snsPost(1, "Share", "Score", "", null, 0, true);
        deliver();
        assertEquals(0, answerOf("EmitOnPostFinished").getInt("status"));

        Share.snsPost(1, "Share", "Score", "", new byte[]{1}, 1, true);
        deliver();
        JSONObject refused = answerOf("EmitOnPostFinished");
        assertEquals(1, refused.getInt("status"));
        assertEquals("twitter doesn't support implicit image sharing.", refused.getString("message"));

        Share.snsClearAuthSession(1);
        Share.snsPost(1, "Share", "Score", "", null, 0, true);
        deliver();
        assertEquals(1, answerOf("EmitOnPostFinished").getInt("status"));
    }
}
