// Stand-in for Twitter's statuses service, not Twitter's code: no server is reached. An update
// with a session is written to the log and answered with a Tweet of its text.
package com.twitter.sdk.android.core.services;

import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;

public class StatusesService {
    public interface Call<T> {
        void enqueue(Callback<T> callback);
    }

    private final TwitterSession mSession;

    public StatusesService(TwitterSession session) {
        mSession = session;
    }

    public Call<Tweet> update(String status, Long inReplyToStatusId, Boolean possiblySensitive,
                              Double latitude, Double longitude, String placeId,
                              Boolean displayCoordinates, Boolean trimUser, String mediaIds) {
        return callback -> {
            if (mSession == null) {
                callback.failure(new TwitterException("No active session."));
                return;
            }
            Log.i("StatusesService", "@" + mSession.getUserName() + ": " + status);
            callback.success(new Result<>(new Tweet(status)));
        };
    }
}
