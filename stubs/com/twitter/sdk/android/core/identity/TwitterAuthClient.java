// Stand-in for Twitter Kit's sign-in client, not Twitter's code: Twitter's sign-in service is
// not rebuilt. authorize starts a sign-in activity for result; the result's extras, handed back
// through onActivityResult, become the active session.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public static final String ACTION_SIGN_IN = "com.twitter.sdk.android.SIGN_IN";
    public static final int REQUEST_CODE = 140;
    public static final String EXTRA_CONSUMER_KEY = "consumer_key";
    public static final String EXTRA_CONSUMER_SECRET = "consumer_secret";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_SCREEN_NAME = "screen_name";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SECRET = "secret";

    private Callback<TwitterSession> mCallback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        // A second authorize call replaces the pending callback, so the first caller never hears
        // back; Twitter Kit instead fails the new call while a sign-in is in progress.
        mCallback = callback;
        TwitterAuthConfig config = Twitter.getInstance().getAuthConfig();
        // Unlike Twitter Kit, this stub does not refuse an activity that is finishing.
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_CONSUMER_KEY, config.getConsumerKey())
                .putExtra(EXTRA_CONSUMER_SECRET, config.getConsumerSecret()), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || mCallback == null) {
            return;
        }
        Callback<TwitterSession> callback = mCallback;
        mCallback = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
            return;
        }
        TwitterSession session = new TwitterSession(
                new TwitterAuthToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_SECRET)),
                data.getLongExtra(EXTRA_USER_ID, 0), data.getStringExtra(EXTRA_SCREEN_NAME));
        Twitter.getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }
}
