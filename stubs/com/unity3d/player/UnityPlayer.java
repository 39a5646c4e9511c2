package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer, the host engine that loads this plug-in; Unity is not rebuilt
 * here. It holds only what the plug-in uses: the running activity, and UnitySendMessage, which logs
 * each message under the tag "Unity" instead of handing it to a game object.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
