// Stand-in for Twitter Kit's session store, not Twitter's code: the one active session.
package com.twitter.sdk.android.core;

public class SessionManager {
    private TwitterSession mActiveSession;

    public TwitterSession getActiveSession() {
        return mActiveSession;
    }

    public void setActiveSession(TwitterSession session) {
        mActiveSession = session;
    }

    public void clearActiveSession() {
        mActiveSession = null;
    }
}
