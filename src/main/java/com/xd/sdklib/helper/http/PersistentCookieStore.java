/*
 * Wraps loopj's cookie store, which keeps cookies in the context's shared preferences across
 * restarts.
 */
package com.xd.sdklib.helper.http;

import android.content.Context;

/**
 * loopj 的 PersistentCookieStore
 */
public class PersistentCookieStore extends com.loopj.android.http.PersistentCookieStore {

    public PersistentCookieStore(Context context) {
        super(context);
    }
}
