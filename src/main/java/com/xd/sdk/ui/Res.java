/*
 * Looks up resource ids by name and type through Resources.getIdentifier, within the context's own
 * package. The forms without a Context, and style and anim always, use XDPlatform._context.
 */
package com.xd.sdk.ui;

import android.content.Context;

import com.xd.xdsdk.XDPlatform;

/**
 * Resource ids by name; without a Context, XDPlatform._context's.
 */
public class Res {

    public static int layout(String name) {
        return layout(XDPlatform._context, name);
    }

    public static int layout(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int id(String name) {
        return id(XDPlatform._context, name);
    }

    public static int id(Context context, String name) {
        return get(context, name, "id");
    }

    public static int drawable(String name) {
        return drawable(XDPlatform._context, name);
    }

    public static int drawable(Context context, String name) {
        return get(context, name, "drawable");
    }

    public static int style(String name) {
        return get(XDPlatform._context, name, "style");
    }

    public static int anim(String name) {
        return get(XDPlatform._context, name, "anim");
    }

    private static int get(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource has that name and type, so callers get 0 rather
        // than an exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
