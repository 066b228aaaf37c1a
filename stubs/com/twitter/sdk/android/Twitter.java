// Stand-in for Twitter Kit, not Twitter's code: Twitter's sign-in and posting service is not
// rebuilt. This kit holds the app's keys and the active session once Fabric has started it.
package com.twitter.sdk.android;

import android.content.Context;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
    private static Twitter sInstance;

    private final TwitterAuthConfig mAuthConfig;
    private final SessionManager mSessionManager = new SessionManager();

    public Twitter(TwitterAuthConfig authConfig) {
        mAuthConfig = authConfig;
    }

    @Override
    protected void onStart(Context context) {
        sInstance = this;
    }

    public static Twitter getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Fabric.with(context, new Twitter(config)) has not run");
        }
        return sInstance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return mAuthConfig;
    }

    public static SessionManager getSessionManager() {
        return getInstance().mSessionManager;
    }

    public static TwitterApiClient getApiClient(TwitterSession session) {
        return new TwitterApiClient(session);
    }
}
