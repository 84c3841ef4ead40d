/*
 * Reads the id lazily from the XDDevice preferences through XDPlatform._context, which must
 * already be set, and caches it in the single instance.
 */
package com.xd.sdk;

import android.content.SharedPreferences;

import com.xd.xdsdk.XDPlatform;

import java.util.UUID;

/**
 * This device's id: made once and kept in the preferences.
 */
public class Device {

    private static final String PREFS_NAME = "XDDevice";

    private static Device instance;

    private String id;

    public static synchronized Device instance() {
        if (instance == null) {
            instance = new Device();
        }
        return instance;
    }

    public synchronized String getId() {
        if (id == null) {
            SharedPreferences settings = XDPlatform._context.getSharedPreferences(PREFS_NAME, 0);
            id = settings.getString("id", "");
            // An empty stored value counts as missing, so a new UUID replaces it and is written in
            // the background with apply().
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
                settings.edit().putString("id", id).apply();
            }
        }
        return id;
    }
}
