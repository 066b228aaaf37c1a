// Stand-in for Twitter Kit's composer, not Twitter's code: shows the text and image through
// Android's share sheet (ACTION_SEND). Like the real composer, it gives no result.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TweetComposer {
    public static class Builder {
        private final Context mContext;
        private String mText = "";
        private Uri mImage;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        public Builder image(Uri image) {
            mImage = image;
            return this;
        }

        public void show() {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, mText);
            if (mImage != null) {
                intent.setType("image/png").putExtra(Intent.EXTRA_STREAM, mImage)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            mContext.startActivity(intent);
        }
    }
}
