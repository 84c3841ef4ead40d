/*
 * Wraps a click listener with a timer per proxy, measured by uptimeMillis, which does not jump
 * when the wall clock changes.
 */
package com.xd.sdklib.helper;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes clicks on, dropping one that comes within MIN_INTERVAL ms of the last passed click.
 */
public class XDClickProxy implements View.OnClickListener {

    private static final long MIN_INTERVAL = 500;

    private final View.OnClickListener origin;
    /**
     * Starting at -MIN_INTERVAL lets the first click pass even when uptime is still near zero.
     */
    private long lastClick = -MIN_INTERVAL;

    public XDClickProxy(View.OnClickListener origin) {
        this.origin = origin;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClick >= MIN_INTERVAL) {
            lastClick = now;
            origin.onClick(v);
        }
    }
}
