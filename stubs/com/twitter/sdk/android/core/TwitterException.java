// Stand-in for Twitter Kit's exception, not Twitter's code.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
