/*
 * Stand-in for the Unity engine's player (the engine is not rebuilt): the game's current
 * activity, and UnitySendMessage, which logs each message and keeps it for a host or a test.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /**
     * Null until a host or test assigns it; Unity's player assigns it itself.
     */
    public static Activity currentActivity;

    /** Each message sent, as {object, method, message}. */
    public static final List<String[]> sentMessages = new ArrayList<String[]>();

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("UnityPlayer", object + "." + method + "(" + message + ")");
        sentMessages.add(new String[]{object, method, message});
    }
}
