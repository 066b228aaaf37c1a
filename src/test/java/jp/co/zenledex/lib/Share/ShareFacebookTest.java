/*
 * Drives Share's Facebook side, SNS type 2, through the Unity entry points. Each answer is read as
 * the JSON that Share sends to "Share.<method>", using its status and message fields. setUp
 * initializes Share without Twitter keys and clears the current AccessToken, and signedInWith
 * installs a token with chosen permissions. For login and share dialogs, the test inspects the
 * FacebookActivity intent that was started for result. It then feeds a result back through
 * answer(), which passes it to Share.onActivityResult.
 */
package jp.co.zenledex.lib.Share;

import static jp.co.zenledex.lib.UnityHostExample.answer;
import static jp.co.zenledex.lib.UnityHostExample.deliver;
import static jp.co.zenledex.lib.UnityHostExample.lastMessage;
import static jp.co.zenledex.lib.UnityHostExample.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareFacebookTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = startGame();
        Share.initialize("Share");
        deliver();
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Parses the last answer that Share sent to the named method as JSON.
     */
    private JSONObject answerOf(String method) throws Exception {
        return new JSONObject(lastMessage("Share." + method));
    }

    /**
     * Installs a token for the app's own Facebook application id, with user id "1", the given
     * permissions and every other token field null.
     */
    private void signedInWith(String... permissions) {
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "1",
                Arrays.asList(permissions), null, null, null, null, null, null));
    }

    @SuppressWarnings("unchecked")
    private Set<String> requestedPermissions() throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(game).peekNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        Object request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method getPermissions = request.getClass().getDeclaredMethod("getPermissions");
        getPermissions.setAccessible(true);
        return (Set<String>) getPermissions.invoke(request);
    }

    @Test
    public void initializeWithoutTwitterSucceeds() throws Exception {
        // setUp ran initialize without calling config, so status 0 shows that the Facebook side
        // initializes without Twitter keys.
        assertEquals(0, answerOf("EmitOnInitialized").getInt("status"));
        assertTrue(FacebookSdk.isInitialized());
    }

    @Test
    public void authorizeAsksThePermissionsAndHearsTheCancel() throws Exception {
        // The read permissions in optsJson are requested exactly as given, and a cancelled login
        // answers status 2.
        Share.snsAuthorize(2, "Share", "{\"facebookReadPermissions\":[\"email\"]}");
        deliver();
        assertEquals(Collections.singleton("email"), requestedPermissions());
        answer(game, Activity.RESULT_CANCELED, null);
        assertEquals(2, answerOf("EmitOnAuthorizationFinished").getInt("status"));
    }

    @Test
    public void authorizeChoosesPublishOrDefaultPermissions() throws Exception {
        // When both read and publish permissions are given, only the publish set is requested. The
        // started activity is consumed before the second call so that the next peek sees the new
        // request.
        Share.snsAuthorize(2, "Share", "{\"facebookReadPermissions\":[\"email\"],\"facebookPublishPermissions\":[\"publish_actions\"]}");
        deliver();
        assertEquals(Collections.singleton("publish_actions"), requestedPermissions());
        shadowOf(game).getNextStartedActivityForResult();

        // Empty options fall back to requesting public_profile alone.
        Share.snsAuthorize(2, "Share", "");
        deliver();
        assertEquals(Collections.singleton("public_profile"), requestedPermissions());
    }

    @Test
    public void authorizeRefusesIllegalJson() throws Exception {
        // No deliver() is needed, because malformed optsJson is answered at once with status 1 and
        // this exact message.
        Share.snsAuthorize(2, "Share", "{not json");
        JSONObject failed = answerOf("EmitOnAuthorizationFinished");
        assertEquals(1, failed.getInt("status"));
        assertEquals("JSON Parse Error: optsJson is illegal.", failed.getString("message"));
    }

    @Test
    public void isAuthorizedNeedsEveryPermission() throws Exception {
        // Empty options are checked against public_profile, which the token holds, giving status
        // 0. Asking for email and user_friends gives 1, because user_friends is missing.
        signedInWith("public_profile", "email");
        Share.snsIsAuthorized(2, "Share", "");
        deliver();
        assertEquals(0, answerOf("EmitOnAuthorizationChecked").getInt("status"));

        Share.snsIsAuthorized(2, "Share", "{\"facebookReadPermissions\":[\"email\",\"user_friends\"]}");
        deliver();
        assertEquals(1, answerOf("EmitOnAuthorizationChecked").getInt("status"));
    }

    @Test
    public void clearLogsOut() throws Exception {
        // Clearing the Facebook session leaves no current token once deliver() has run the posted
        // work.
        signedInWith("public_profile");
        Share.snsClearAuthSession(2);
        deliver();
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void getAccountWithoutTokenFails() throws Exception {
        // Without a token, the account request is answered at once with this message.
        Share.snsGetAccount(2, "Share");
        assertEquals("AccessToken is not found.", answerOf("EmitOnAccountGetFinished").getString("message"));
    }

    @Test
    public void postLinkThroughTheDialog() throws Exception {
        // Empty text with a URL opens the share dialog in FacebookActivity.
        Share.snsPost(2, "Share", "", "https://example.com");
        deliver();
        Intent dialog = shadowOf(game).peekNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        // FacebookActivity answers as a closed dialog does: the call id and a cancel.
        answer(game, Activity.RESULT_CANCELED, NativeProtocol.createProtocolResultIntent(dialog, null, new FacebookOperationCanceledException()));
        // A dialog that was closed answers status 2, the same status as a cancelled login.
        assertEquals(2, answerOf("EmitOnPostFinished").getInt("status"));
    }

    @Test
    public void postWithoutSubjectFails() throws Exception {
        // Text alone does not count as a share subject, so with no URL and no image the post fails
        // with this message.
        Share.snsPost(2, "Share", "text", "");
        deliver();
        assertEquals("Facebook SDK requires image or URL or any sharing subject.",
                answerOf("EmitOnPostFinished").getString("message"));
    }

    @Test
    public void implicitPostWithoutPublishingTokenFails() throws Exception {
        // The seven-argument form with true as its last argument asks for an implicit post, and
        // with no token it answers status 1.
        Share.snsPost(2, "Share", "", "https://example.com", null, 0, true);
        deliver();
        assertEquals(1, answerOf("EmitOnPostFinished").getInt("status"));
    }
}
