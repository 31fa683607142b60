/*
 * Stand-in for Unity's player (com.unity3d.player.UnityPlayer), the host that loads the plug-ins.
 * Unity is not served here: this keeps the game's activity and logs each message the game would
 * receive, under the tag "Unity", as "object.method(text)".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String text) {
        Log.i("Unity", gameObject + "." + method + "(" + text + ")");
    }
}
