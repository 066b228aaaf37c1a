// Stand-in for Amazon Device Messaging, not Amazon's code: a device that always has ADM and
// registers at once. The registration id is kept in the app's preferences, and each result is
// delivered as ADM does, a REGISTRATION broadcast to the app's own package.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.amazon.device.messaging";

    private final Context mContext;
    private final SharedPreferences mPreferences;

    public ADM(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isSupported() {
        return true;
    }

    public String getRegistrationId() {
        return mPreferences.getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        String registrationId = "amzn1.adm-registration." + UUID.randomUUID();
        mPreferences.edit().putString(EXTRA_REGISTRATION_ID, registrationId).apply();
        deliver(EXTRA_REGISTRATION_ID, registrationId);
    }

    public void startUnregister() {
        String registrationId = getRegistrationId();
        mPreferences.edit().remove(EXTRA_REGISTRATION_ID).apply();
        deliver(EXTRA_UNREGISTERED, registrationId);
    }

    private void deliver(String extra, String registrationId) {
        mContext.sendBroadcast(new Intent(ACTION_REGISTRATION)
                .setPackage(mContext.getPackageName())
                .putExtra(extra, registrationId));
    }
}
