/*
 * Stand-in for the TyrantDB analytics tracker (not served here): it keeps and logs what it is
 * told.
 */
package com.xindong.tyrantdb;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TyrantdbGameTracker {

    public enum TGTUserType { TGTTypeAnonymous, TGTTypeRegistered }

    public enum TGTUserSex { TGTSexMale, TGTSexFemale, TGTSexUnknown }

    /** Everything the tracker was told, one line each. */
    public static final List<String> events = new ArrayList<String>();

    private static void keep(String event) {
        Log.i("TyrantdbGameTracker", event);
        events.add(event);
    }

    public static void init(Activity activity, String appId, String channel, String version, boolean isOfficial) {
        keep("init " + appId + " " + channel + " " + version);
    }

    public static void setUser(String userId, TGTUserType type, TGTUserSex sex, int age, String name) {
        keep("setUser " + userId + " " + type + " " + name);
    }

    public static void setLevel(int level) {
        keep("setLevel " + level);
    }

    public static void setServer(String server) {
        keep("setServer " + server);
    }

    public static void onResume(Activity activity) {
        keep("onResume");
    }

    public static void onStop(Activity activity) {
        keep("onStop");
    }
}
