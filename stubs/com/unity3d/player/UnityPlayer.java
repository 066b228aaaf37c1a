// Stand-in for Unity's player (the engine that loads this plug-in), not Unity's code: only the
// members the plug-in calls. Each UnitySendMessage goes to the Android log, one line a call.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The game's activity; Unity sets it when the activity starts. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + ": " + message);
    }
}
