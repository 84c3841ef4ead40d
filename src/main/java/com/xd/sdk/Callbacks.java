/*
 * Keeps callbacks in a static map under random UUID keys. register hands out the key, and
 * onSuccess takes the entry out under the class lock, then calls it outside the lock with no
 * values. An unknown or already used key does nothing.
 */
package com.xd.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds callbacks under keys that an Intent can carry to another activity.
 */
public class Callbacks {

    private static final Map<String, Callback> callbacks = new HashMap<String, Callback>();

    public static synchronized String register(Callback callback) {
        String key = UUID.randomUUID().toString();
        callbacks.put(key, callback);
        return key;
    }

    /**
     * Calls the callback of that key once and forgets it.
     */
    public static void onSuccess(String key) {
        Callback callback;
        synchronized (Callbacks.class) {
            callback = callbacks.remove(key);
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
