/*
 * Bridges a Unity game to Twitter and Facebook: Unity calls the public static methods with an
 * integer SNS id and the name of a Unity object, and outcomes go back to that object through
 * UnitySendMessage as a JSON string with status, message and optional content. config must run
 * before initialize for Twitter to be set up. initialize sets the shared initialized flag on the
 * UI thread, and until it does the other entry points report "Not initialized", except
 * snsClearAuthSession, which just returns. Each entry point dispatches to TwitterDelegate or
 * FacebookDelegate, whose SDK work reports back through the listener classes and notifyResult. The
 * host activity must forward onActivityResult so SDK login and share dialogs can deliver results.
 */
package jp.co.zenledex.lib.Share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.unity3d.player.UnityPlayer;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 共有機能
public class Share
{
    // シェアプロトコル一覧
    static class SupportedSNS {
        /**
         * The int sns argument of every public entry point is matched against these values, and
         * the same value is sent back as the "platform" field of an account result.
         */
        protected static final int Twitter = 1;
        protected static final int Facebook = 2;
    }

    // シェア機能の各メソッド完了後の状態
    private static class OperationStatus {
        /**
         * Sent as the "status" field of each JSON message to Unity, so the Unity side must use the
         * same numbers.
         */
        static final int SUCCESS = 0;
        static final int FAILED = 1;
        static final int CANCELED = 2;
        static final int CONTINUED = 3;
    }

    // Unity側へ通知するコールバック名
    private static class OperationCallbackName
    {
        /**
         * Method names on the receiving Unity object that UnitySendMessage invokes; each operation
         * always reports through its own name, whether it succeeded or failed.
         */
        static final String onAuthorizationFinished = "EmitOnAuthorizationFinished";
        static final String onAuthorizationChecked = "EmitOnAuthorizationChecked";
        static final String onAccountGetFinished = "EmitOnAccountGetFinished";
        static final String onPostFinished = "EmitOnPostFinished";
        static final String onInitialized = "EmitOnInitialized";
    }


    // ここから下、内部定義
    private static CallbackManager fbCbManager;                             // FacebookAPICallback Manager
    /**
     * Created in initialize only when config has set twAuthConfig, so it stays null if config was
     * not called first.
     */
    private static TwitterAuthClient twAuthClient;
    /**
     * Set by config and read by initialize; changing it after initialize has no effect because
     * Twitter setup only happens there.
     */
    private static TwitterAuthConfig twAuthConfig;                          // Twitter 設定値
    /**
     * Replaced with a new dialog on every non-implicit Facebook post.
     */
    private static ShareDialog shareDialog;                                 // ShareDialog using FacebookSDK

    /**
     * Written on the UI thread at the end of initialize, so calls made between initialize and that
     * point still see false.
     */
    private static boolean initialized = false;


    /**
     * Starts login for the chosen SNS; the result arrives later as onAuthorizationFinished on
     * objectName. args is only read for Facebook, where it is a JSON object that may list read and
     * publish permissions. An unknown sns value does nothing and sends no callback.
     */
    public static void snsAuthorize(int sns, String objectName, String args)
    {
        if (!initialized) {
            notifyNotInitialized(objectName, OperationCallbackName.onAuthorizationFinished);
            return;
        }

        switch (sns) {
            case SupportedSNS.Twitter:  TwitterDelegate.beginToAuthorize(objectName); break;
            case SupportedSNS.Facebook: FacebookDelegate.beginToAuthorize(objectName, args); break;
            default: break;
        }
    }



    private static final String AUTH_PARAM_SNS_TYPE = "sns";
    /**
     * Keys read from the JSON args passed to Facebook authorize and authorization checks; each
     * maps to a JSON array of permission names.
     */
    private static final String AUTH_PARAM_FB_READ_PERMISSIONS = "facebookReadPermissions";
    private static final String AUTH_PARAM_FB_PUBLISH_PERMISSIONS = "facebookPublishPermissions";
    /**
     * Requested, and checked for, when args names no permissions at all.
     */
    private static final String FB_PERMISSION_DEFAULT = "public_profile";
    private static final String AUTH_PARAM_RECEIVER_NAME = "receiverName";


    /**
     * Reports the signed-in user's id, name and tokens as onAccountGetFinished; an unknown sns
     * value sends no callback.
     */
    public static void snsGetAccount(int sns, String objectName)
    {
        if (!initialized) {
            notifyNotInitialized(objectName, OperationCallbackName.onAccountGetFinished);
            return;
        }

        switch (sns) {
            case SupportedSNS.Twitter:  TwitterDelegate.beginToGetUserProperties(objectName); break;
            case SupportedSNS.Facebook: FacebookDelegate.beginToGetUserProperties(objectName); break;
            default: break;
        }
    }


    /**
     * Signs the user out of the chosen SNS. No result is sent to Unity, including when the plugin
     * is not initialized.
     */
    public static void snsClearAuthSession(int sns)
    {
        if (!initialized) {
            return;
        }

        switch (sns) {
            case SupportedSNS.Twitter:  TwitterDelegate.beginToClearAuthSession(); break;
            case SupportedSNS.Facebook: FacebookDelegate.beginToClearAuthSession(); break;
            default: break;
        }
    }


    /**
     * Reports onAuthorizationChecked with SUCCESS when a usable session exists, FAILED otherwise.
     * Unlike the other dispatchers, an unknown sns value here still gets a FAILED reply. For
     * Facebook, args lists the permissions the current token must hold.
     */
    public static void snsIsAuthorized(int sns, String objectName, String args)
    {
        if (!initialized){
            notifyNotInitialized(objectName, OperationCallbackName.onAuthorizationChecked);
            return;
        }

        switch (sns) {
            case SupportedSNS.Twitter:  TwitterDelegate.beginToQueryAuthorized(objectName); break;
            case SupportedSNS.Facebook: FacebookDelegate.beginToQueryAuthorized(objectName, args); break;
            default: notifyResult(objectName, OperationCallbackName.onAuthorizationChecked, OperationStatus.FAILED, "Unknown SNS type"); break;
        }
    }



    // ================
    // 投稿部分
    // ================
    private static class PostOptions {
        /**
         * Defaults are overwritten by snsPost with whatever the caller passed, so url, description
         * and data may still arrive as null.
         */
        String description = "";
        String url = "";
        byte[] data = null;
        /**
         * Number of bytes of data to decode as an image; it is cast to int and must be no larger
         * than data.length.
         */
        long dataSize = 0;
        /**
         * When true the post is sent through the SDK API without showing a dialog or composer.
         */
        boolean implicit = false;

        PostOptions() {}
    }

    /**
     * Text and link only: no image and the interactive (non-implicit) path.
     */
    public static void snsPost(int sns, String receiverName, String description, String url) {
        snsPost(sns, receiverName, description, url, null, 0);
    }

    // snsPost()重み付け用
    public static void snsPost(int sns, String receiverName, String description, String url, byte[] data, long dataSize) {snsPost(sns, receiverName, description, url, data, dataSize, false);}

    /**
     * Copies the arguments into a PostOptions and dispatches on the UI thread, so the delegates'
     * post code, including dialog and composer creation, always runs on the main thread. The
     * result arrives as onPostFinished on receiverName.
     */
    @SuppressWarnings("unused")
    public static void snsPost(final int sns, final String receiverName, String description, String url, byte[] data, long dataSize, boolean isImplicit)
    {
        if (!initialized){
            notifyNotInitialized(receiverName, OperationCallbackName.onPostFinished);
            return;
        }

        final PostOptions options = new PostOptions();

        options.description = description;
        options.url = url;
        options.data = data;
        options.dataSize = dataSize;
        options.implicit = isImplicit;


        // メインスレッドから呼び出し
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() { public void run() {
            switch (sns) {
                case SupportedSNS.Twitter:  TwitterDelegate.beginToPost(receiverName, options); break;
                case SupportedSNS.Facebook: FacebookDelegate.beginToPost(receiverName, options); break;
                default: break;
            }
        }});
    }



    // ************************************************************
    // 初期化後のシェア機能
    // ************************************************************

    // ここから下は各SNS毎にくくって、１つのクラスとして定義

    // ----------------
    // Twitter系
    // ----------------
    private static class TwitterDelegate
    {
        // ----------------
        // 認証
        // ----------------
        static void beginToAuthorize(final String receiverName)
        {
            // Captured before posting to the UI thread so the login starts from the same activity
            // that was current when Unity called.
            final Activity unityActivity = UnityPlayer.currentActivity;

            unityActivity.runOnUiThread(new Runnable() { public void run() {
                // The result comes back through onActivityResult, which forwards to this client,
                // then to TwitterLoginCallback.
                twAuthClient.authorize(unityActivity, new TwitterLoginCallback(receiverName));
            }});
        }

        // ----------------
        // セッションクリア
        // ----------------
        static void beginToClearAuthSession()
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() { public void run() {
                // Drops only the stored active session; nothing is reported to Unity.
                Twitter.getSessionManager().clearActiveSession();
            }});
        }

        // ----------------
        // セッションクエリ
        // ----------------
        static void beginToQueryAuthorized(String receiverName)
        {
            // Only checks that a session is stored locally; it runs on the calling thread and does
            // not contact Twitter.
            if (Twitter.getSessionManager().getActiveSession() != null) {
                notifyResult(receiverName, OperationCallbackName.onAuthorizationChecked, OperationStatus.SUCCESS, "OK");
            }
            else {
                notifyResult(receiverName, OperationCallbackName.onAuthorizationChecked, OperationStatus.FAILED, "Failed");
            }
        }

        // ----------------
        // 投稿
        // ----------------
        static void beginToPost(String receiverName, PostOptions options)
        {
            // The link is appended to the text after one space, for example description "Hi" with
            // url "u" gives "Hi u"; an empty or null url leaves the text unchanged.
            String description = options.description;
            if( options.url != null && options.url.length() > 0){
                description += " " + options.url;
            }

            // Implicit posts go straight to the statuses update API with the active session, which
            // supports text only here, so any image makes the request fail with onPostFinished
            // FAILED before anything is sent.
            if( options.implicit ){
                if( options.data != null && options.data.length > 0 ){
                    new TwitterShareCallback(receiverName).failure(new TwitterException("twitter doesn't support implicit image sharing."));
                    return;
                }

                // Sends a status update with only the text set; TwitterShareCallback reports the
                // server result as onPostFinished.
                Twitter.getApiClient(Twitter.getSessionManager().getActiveSession())
                        .getStatusesService()
                        .update(description, null, false, null, null, null, false, null, null)
                        .enqueue(new TwitterShareCallback(receiverName));
            }
            else {
                // Non-implicit posts open the tweet composer prefilled with the text. This path
                // attaches no TwitterShareCallback, so after the composer is shown no
                // onPostFinished is sent.
                Activity activity = UnityPlayer.currentActivity;
                TweetComposer.Builder builder = new TweetComposer.Builder(activity).text(description);
                if( options.data != null && options.data.length > 0){
                    Context context = UnityPlayer.currentActivity.getApplicationContext();
                    // The image is written under the app's cache directory in an images folder,
                    // which the app's FileProvider must expose for the composer to read it.
                    File dir = new File(context.getCacheDir(), "images");

                    try {
                        // Any exception while creating the folder ends the post with
                        // onPostFinished FAILED and the exception message.
                        if (!dir.exists()) {dir.mkdirs();}
                    } catch (Exception e) {
                        new TwitterShareCallback(receiverName).failure(new TwitterException(e.getMessage()));
                        return;
                    }

                    // A fixed file name, so each image post overwrites the previous one.
                    File imagePath = new File(dir, "share.png");
                    // Only the first dataSize bytes of data are decoded.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(options.data, 0, (int)options.dataSize);
                    try (FileOutputStream stream = new FileOutputStream(imagePath)) {
                        // Re-encodes as PNG; PNG is lossless, so the quality argument has no
                        // effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                    } catch (Exception e) {
                        new TwitterShareCallback(receiverName).failure(new TwitterException(e.getMessage()));
                        return;
                    }

                    try {
                        // The authority is the package name plus ".fileprovider" and must match
                        // the provider declared by the app; a mismatch throws and is reported as
                        // FAILED.
                        final Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imagePath);
                        builder.image(contentUri);
                    }
                    catch(Exception e){
                        new TwitterShareCallback(receiverName).failure(new TwitterException(e.getMessage()));
                        return;
                    }
                }
                // Reached with or without an image; any failure above has already returned.
                builder.show();
            }
        }

        // ----------------
        // ユーザ情報取得
        // ----------------
        static void beginToGetUserProperties(String receiverName)
        {
            // Reads the locally stored session; nothing is fetched from the network, so the result
            // is sent synchronously.
            TwitterSession activeSession = Twitter.getSessionManager().getActiveSession();

            Map<String,Object> resultMap = new HashMap<String,Object>();

            // Result shape shared with the Facebook version: platform, id, name, access_token and
            // access_token_secret.
            resultMap.put("platform", SupportedSNS.Twitter);

            resultMap.put("id", String.valueOf(activeSession.getUserId()));
            resultMap.put("name", activeSession.getUserName());

            TwitterAuthToken authToken = activeSession.getAuthToken();
            // Token parts are added only when present, so Unity must treat both keys as optional
            // for Twitter.
            if(authToken.token != null){
                resultMap.put("access_token", authToken.token);
            }
            if(authToken.secret != null){
                resultMap.put("access_token_secret", authToken.secret);
            }

            notifyResult(receiverName, OperationCallbackName.onAccountGetFinished, OperationStatus.SUCCESS, "OK", resultMap);
        }
    }


    // ----------------
    // Facebook系
    // ----------------
    private static class FacebookDelegate
    {
        // ----------------
        // 認証
        // ----------------
        static void beginToAuthorize(final String receiverName, final String args)
        {
            // Both arrays come from the args JSON; a missing key or a non-array value yields an
            // empty array.
            final String[] facebookReadPermissions;
            final String[] facebookPublishPermissions;
            try{
                Map<String,Object> argsMap = toMapWithJsonString(args);
                facebookReadPermissions = toStringArray(argsMap, AUTH_PARAM_FB_READ_PERMISSIONS);
                facebookPublishPermissions = toStringArray(argsMap, AUTH_PARAM_FB_PUBLISH_PERMISSIONS);
            }
            catch(JSONException e){
                // Malformed args end the request here with onAuthorizationFinished FAILED, before
                // the UI thread is involved.
                notifyResult(receiverName, OperationCallbackName.onAuthorizationFinished, OperationStatus.FAILED, "JSON Parse Error: optsJson is illegal.");
                return;
            }

            final Activity unityActivity = UnityPlayer.currentActivity;

            // メインスレッドから呼び出し
            unityActivity.runOnUiThread(new Runnable() { public void run() {
                LoginManager loginManager = LoginManager.getInstance();
                // Binds this receiver's callback to the shared callback manager before login
                // starts, so the login result delivered through onActivityResult reaches this
                // receiver.
                loginManager.registerCallback(fbCbManager, new FacebookLoginCallback(receiverName));

                String[] readPermissions = facebookReadPermissions.clone();
                String[] publishPermissions = facebookPublishPermissions.clone();

                // With no permissions named, a plain read login for public_profile is made.
                if( readPermissions.length == 0 && publishPermissions.length == 0 ){
                    readPermissions = new String[]{FB_PERMISSION_DEFAULT};
                }

                // Publish permissions take priority: when any are named, only they are requested
                // and the read list is not sent in this call. For example read ["email"] with
                // publish ["publish_actions"] requests only "publish_actions".
                if ( publishPermissions.length > 0 ){
                    loginManager.logInWithPublishPermissions(unityActivity, Arrays.asList(publishPermissions));
                }
                else {
                    loginManager.logInWithReadPermissions(unityActivity, Arrays.asList(readPermissions));
                }
            }});
        }

        // ----------------
        // セッションクリア
        // ----------------
        static void beginToClearAuthSession()
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() { public void run() {
                // Clears the current Facebook login; nothing is reported to Unity.
                LoginManager.getInstance().logOut();
            }});
        }

        // ----------------
        // セッションクエリ
        // ----------------
        static void beginToQueryAuthorized(String receiverName, String args)
        {
            // Parsed the same way as in beginToAuthorize, so the same args string can be reused
            // for both calls.
            final String[] facebookReadPermissions;
            final String[] facebookPublishPermissions;
            try{
                Map<String,Object> argsMap = toMapWithJsonString(args);
                facebookReadPermissions = toStringArray(argsMap, AUTH_PARAM_FB_READ_PERMISSIONS);
                facebookPublishPermissions = toStringArray(argsMap, AUTH_PARAM_FB_PUBLISH_PERMISSIONS);
            }
            catch(JSONException e){
                notifyResult(receiverName, OperationCallbackName.onAuthorizationChecked, OperationStatus.FAILED, "JSON Parse Error: optsJson is illegal.");
                return;
            }
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() { public void run() {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // The union of read and publish permissions, falling back to public_profile when
                // both are empty, is what the current token must hold.
                List<String> permissions = new ArrayList<String>();

                permissions.addAll(Arrays.asList(facebookReadPermissions));
                permissions.addAll(Arrays.asList(facebookPublishPermissions));

                if(permissions.size() == 0){
                    permissions.add(FB_PERMISSION_DEFAULT);
                }

                // SUCCESS needs a token that holds every requested permission, for example a token
                // with only public_profile fails a check for ["email"].
                if( accessToken != null && accessToken.getPermissions().containsAll(permissions) )	{
                    notifyResult(receiverName, OperationCallbackName.onAuthorizationChecked, OperationStatus.SUCCESS, "OK");
                }
                else {
                    notifyResult(receiverName, OperationCallbackName.onAuthorizationChecked, OperationStatus.FAILED, "Failed");
                }
            }});
        }

        // ----------------
        // 投稿
        // ----------------
        static void beginToPost(final String receiverName, final PostOptions options)
        {
            // Needs an image or a URL; the description is not used by the Facebook post at all.
            if( (options.url == null || options.url.isEmpty() ) && (options.data == null || options.data.length == 0) ){
                new FacebookShareCallback(receiverName).onError(new FacebookException("Facebook SDK requires image or URL or any sharing subject."));
                return;
            }

            // Create ShareContent
            ShareContent content;
            // Image data wins over a URL: when both are given the post is a photo and the URL is
            // dropped.
            if( options.data != null && options.data.length > 0 ){
                // canShow checks whether the share dialog can present this content type; a false
                // result ends the post with onPostFinished FAILED, even for implicit posts that do
                // not use the dialog.
                if (!ShareDialog.canShow(SharePhotoContent.class)) {
                    new FacebookShareCallback(receiverName).onError(new FacebookException("no permission for SharePhotoContent"));
                    return;
                }
                // Decodes only the first dataSize bytes, as in the Twitter path.
                Bitmap bitmap = BitmapFactory.decodeByteArray(options.data, 0, (int)options.dataSize);
                SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
                content = new SharePhotoContent.Builder().addPhoto(photo).build();
            } else {
                if (!ShareDialog.canShow(ShareLinkContent.class)) {
                    new FacebookShareCallback(receiverName).onError(new FacebookException("no permission for ShareLinkContent"));
                    return;
                }

                // Reached only when url is non-empty, because the first check rejected posts with
                // neither image nor URL.
                Uri uri = Uri.parse(options.url);
                content = new ShareLinkContent.Builder().setContentUrl(uri).build();
            }

            // ここで、実際にシェアの投稿を行う
            if( options.implicit ){
                // Implicit posts use ShareApi, which shares directly with the current token and no
                // dialog.
                ShareApi shareApi = new ShareApi(content);
                shareApi.share(new FacebookShareCallback(receiverName));
            }
            else {
                Activity activity = UnityPlayer.currentActivity;
                // A new dialog per post, registered on the shared callback manager so the result
                // returned via onActivityResult reaches this receiver's FacebookShareCallback.
                shareDialog = new ShareDialog(activity);
                shareDialog.registerCallback(fbCbManager, new FacebookShareCallback(receiverName));
                shareDialog.show(content);
            }
        }


        // ----------------
        // ユーザ情報取得
        // ----------------
        static void beginToGetUserProperties(final String receiverName)
        {
            // Without a current token the request is not sent and Unity gets onAccountGetFinished
            // FAILED right away.
            AccessToken token = AccessToken.getCurrentAccessToken();
            if(token == null){
                notifyResult(receiverName, OperationCallbackName.onAccountGetFinished, OperationStatus.FAILED, "AccessToken is not found.");
                return;
            }

            // Asks the Graph API for the current user; the callback runs when the request
            // completes, after beginToGetUserProperties has returned.
            GraphRequest request = GraphRequest.newMeRequest(token,
                    new GraphRequest.GraphJSONObjectCallback() { @Override public void onCompleted(JSONObject object, GraphResponse response) {
                        handleUserPropertyGetResult(receiverName, object);
                    }
                }
            );

            Bundle parameters = new Bundle();
            // Limits the response to id and name, the two fields handleUserPropertyGetResult
            // reads.
            parameters.putString("fields", "id,name");
            request.setParameters(parameters);
            request.executeAsync();
        }

        /**
         * Builds the same result shape as the Twitter version. access_token_secret is always an
         * empty string for Facebook, and access_token stays empty unless a current token exists
         * when the response arrives.
         */
        private static void handleUserPropertyGetResult(String receiverName, JSONObject userProp)
        {
            Map<String,Object> resultMap = new HashMap<String,Object>();

            try {
                resultMap.put("platform", SupportedSNS.Facebook);
                // getString throws when a field is missing, which is reported as FAILED with the
                // JSON error message.
                resultMap.put("id", userProp.getString("id"));
                resultMap.put("name", userProp.getString("name"));
                resultMap.put("access_token", "");
                resultMap.put("access_token_secret", "");
            }
            catch (JSONException e) {
                notifyResult(receiverName, OperationCallbackName.onAccountGetFinished, OperationStatus.FAILED, String.format("Fetching JSON value was failed: %s", e.getMessage()));
                return;
            }

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if(accessToken != null){
                resultMap.put("access_token", accessToken.getToken());
            }
            notifyResult(receiverName, OperationCallbackName.onAccountGetFinished, OperationStatus.SUCCESS, "OK", resultMap);
        }
    }


    // Twitter Listeners
    // Twitter auth
    private static class TwitterLoginCallback extends Callback<TwitterSession>
    {
        /**
         * Unity object that receives onAuthorizationFinished for this login attempt.
         */
        public String callbackObjectName = null;

        public TwitterLoginCallback(String objectName)
        {
            super();
            callbackObjectName = objectName;
        }

        @Override
        public void success(Result<TwitterSession> result)
        {
            // Only the outcome is sent; session details are read later through snsGetAccount.
            Share.notifyResult(callbackObjectName, OperationCallbackName.onAuthorizationFinished, OperationStatus.SUCCESS, "OK");
        }

        @Override
        public void failure(TwitterException exception)
        {
            Share.notifyResult(callbackObjectName, OperationCallbackName.onAuthorizationFinished, OperationStatus.FAILED, exception.getMessage());
        }
    }


    // Twitter share
    private static class TwitterShareCallback extends Callback<Tweet>
    {
        /**
         * Unity object that receives onPostFinished; this callback also reports failures that
         * beginToPost detects itself.
         */
        public String callbackObjectName = null;

        public TwitterShareCallback(String objectName)
        {
            super();
            callbackObjectName = objectName;
        }

        @Override
        public void success(Result result)
        {
            Share.notifyResult(callbackObjectName, OperationCallbackName.onPostFinished, OperationStatus.SUCCESS, "OK");
        }

        @Override
        public void failure(TwitterException exception)
        {
            Share.notifyResult(callbackObjectName, OperationCallbackName.onPostFinished, OperationStatus.FAILED, exception.getMessage());
        }
    }

    // Facebook login callback
    private static class FacebookLoginCallback implements FacebookCallback<LoginResult>
    {
        /**
         * Unity object that receives onAuthorizationFinished; the three outcomes map to SUCCESS,
         * CANCELED and FAILED.
         */
        public String callbackObjectName = null;

        public FacebookLoginCallback(String objectName)
        {
            super();
            callbackObjectName = objectName;
        }

        @Override
        public void onSuccess(LoginResult loginResult)
        {
            Share.notifyResult(callbackObjectName, OperationCallbackName.onAuthorizationFinished, OperationStatus.SUCCESS, "OK");
        }

        @Override
        public void onCancel()
        {
            Share.notifyResult(callbackObjectName, OperationCallbackName.onAuthorizationFinished, OperationStatus.CANCELED, "Canceled");
        }

        @Override
        public void onError(FacebookException exception)
        {
            Share.notifyResult(callbackObjectName, OperationCallbackName.onAuthorizationFinished, OperationStatus.FAILED, exception.getMessage());
        }
    }


    // Facebook ShareCallback
    private static class FacebookShareCallback implements FacebookCallback<Sharer.Result>
    {
        /**
         * Unity object that receives onPostFinished; used for both ShareApi and ShareDialog posts,
         * and for errors beginToPost raises before sharing.
         */
        public String callbackObjectName = null;

        public FacebookShareCallback(String objectName)
        {
            super();
            callbackObjectName = objectName;
        }


        @Override
        public void onSuccess(Sharer.Result result){
            Share.notifyResult(callbackObjectName, OperationCallbackName.onPostFinished, OperationStatus.SUCCESS, "OK");
        }

        @Override
        public void onCancel(){
            Share.notifyResult(callbackObjectName, OperationCallbackName.onPostFinished, OperationStatus.CANCELED, "Canceled");
        }

        @Override
        public void onError(FacebookException exception){
            Share.notifyResult(callbackObjectName, OperationCallbackName.onPostFinished, OperationStatus.FAILED, exception.getMessage());
        }
    }


    // account utils
    @SuppressWarnings("unused")
    public static void config(String twitter_api_key, String twitter_secret_key)
    {
        // Reads string resources named twitter_api_key and twitter_secret from the app package;
        // when a resource exists it overrides the matching argument.
        Activity activity = UnityPlayer.currentActivity;
        Resources resource = activity.getResources();

        // twitter api key
        int id = resource.getIdentifier("twitter_api_key", "string", activity.getPackageName());
        // getIdentifier returns 0 when no such resource exists, which selects the value passed in.
        String twitterApiKey = (id != 0)? resource.getString(id) : twitter_api_key;

        // twitter secret
        id = resource.getIdentifier("twitter_secret", "string", activity.getPackageName());
        String twitterSecretKey = (id != 0)? resource.getString(id) : twitter_secret_key;

        // twitter config
        twAuthConfig = new TwitterAuthConfig(twitterApiKey, twitterSecretKey);
    }


    /**
     * Converts a JSON object into a map recursively: nested objects become maps, arrays become
     * lists and JSON null becomes Java null, via fromJson.
     */
    public static Map<String,Object> toMap(JSONObject object) throws JSONException
    {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext())
        {
            String key = keysItr.next();
            Object value = fromJson(object.get(key));
            map.put(key, value);
        }

        return map;
    }

    /**
     * The key must be present and its value must print as an integer, for example 3 or "3".
     */
    private static int toInt(Map<String,Object> map, String key){
        return Integer.parseInt(map.get(key).toString());
    }

    private static String toString(Map<String,Object> map, String key){
        return map.get(key).toString();
    }

    /**
     * Returns an empty array when the key is missing or its value is not a list, so callers never
     * receive null. List entries must be strings; other element types make toArray throw.
     */
    private static String[] toStringArray(Map<String,Object> map, String key)
    {
        Object obj = map.get(key);
        List<String> list = new ArrayList<String>();

        if( obj instanceof List) {
            list = (List<String>) obj;
        }

        return list.toArray(new String[0]);
    }

    /**
     * Converts each element with fromJson, so nested arrays become nested lists in the same order.
     */
    private static List toList(JSONArray array) throws JSONException
    {
        List<Object> list = new ArrayList<Object>();

        for(int i = 0 ; i < array.length() ; i++) {
            Object value = fromJson(array.get(i));
            list.add(value);
        }

        return list;
    }

    /**
     * Unwraps one JSON value: JSONObject.NULL becomes null, objects and arrays are converted
     * recursively, and strings, numbers and booleans are returned unchanged.
     */
    private static Object fromJson(Object json) throws JSONException
    {
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }


    /**
     * An empty string gives an empty map without parsing, so callers treat "" like "{}". Any other
     * text must be a JSON object or a JSONException is thrown. For example
     * '{"facebookReadPermissions":["email"]}' yields a map whose value is a one-element list.
     */
    private static Map<String,Object> toMapWithJsonString(String json) throws JSONException
    {
        Map<String, Object> map = new HashMap<String, Object>();
        if (json.isEmpty()) {
            return map;
        }

        JSONObject object = new JSONObject(json);

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext())
        {
            String key = keysItr.next();
            Object value = fromJson(object.opt(key));
            map.put(key, value);
        }

        return map;
    }


    /**
     * A second call after success replies SUCCESS at once without setting anything up again. Setup
     * runs on the UI thread, and onInitialized is sent only after initialized becomes true, so
     * Unity can issue other calls once it receives that message.
     */
    public static void initialize(final String objectName)
    {
        if (initialized)
        {
            notifyResult(objectName, OperationCallbackName.onInitialized, OperationStatus.SUCCESS, "OK");
            return;
        }

        final Activity unityActivity = UnityPlayer.currentActivity;

        unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Facebook init
                FacebookSdk.sdkInitialize(unityActivity.getApplicationContext());
                fbCbManager = CallbackManager.Factory.create();


                // Twitter init
                if (twAuthConfig != null) {
                    Fabric.with(unityActivity.getApplicationContext(), new Twitter(twAuthConfig));
                    twAuthClient = new TwitterAuthClient();
                }

                initialized = true;
                notifyResult(objectName, OperationCallbackName.onInitialized, OperationStatus.SUCCESS, "OK");
            }
        });
    }


    public static void onCreate(Bundle savedInstanceState)
    {

    }


    public static boolean isInitialized() {
        return initialized;
    }


    /**
     * Must be called from the host activity's onActivityResult; each SDK checks the request code
     * and handles only its own results. Either client is skipped while it is still null.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( fbCbManager != null ){ fbCbManager.onActivityResult(requestCode, resultCode, data); }
        if( twAuthClient != null ){ twAuthClient.onActivityResult(requestCode, resultCode, data); }
    }

    /**
     * Sends a result without a content object.
     */
    static void notifyResult(String objectName, String callbackName, int status, String message)
    {
        notifyResult(objectName, callbackName, status, message, null);
    }

    /**
     * Builds {"status":..., "message":..., "content":...}; content is omitted when null, and a
     * nested map becomes a nested JSON object. For example notifyNotInitialized produces status 1
     * and message "Not initialized" with no content.
     */
    static void notifyResult(String objectName, String callbackName, int status, String message, Map<String,Object> content)
    {
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("status", status);
        map.put("message", message);

        if(content != null){
            map.put("content", content);
        }

        notify(objectName, callbackName, map);
    }

    static void notifyNotInitialized(String objectName, String callbackName)
    {
        // Always FAILED, so Unity's handler for each callback must cope with a call made before
        // initialization.
        notifyResult(objectName, callbackName, OperationStatus.FAILED, "Not initialized");
    }

    static void notify(String objectName, String callbackName, Map<String,Object> map)
    {
        // Calls the method callbackName on the Unity GameObject named objectName, passing the map
        // serialized as one JSON string.
        UnityPlayer.UnitySendMessage(objectName, callbackName, new JSONObject(map).toString());
    }
}
