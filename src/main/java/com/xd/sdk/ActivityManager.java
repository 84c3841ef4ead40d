/*
 * Tracks live activities in one list ordered by when each was last added, so lookups scan from the
 * end to find the newest match. Lookups drop finished or destroyed entries as they pass them.
 * Every method that touches the list holds the instance lock, so callers on any thread see one
 * consistent list.
 */
package com.xd.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities of the game and of the SDK screens, newest last.
 */
public class ActivityManager {

    private static ActivityManager instance;

    private final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        // Removing first keeps each activity in the list at most once and moves a re-added one to
        // the end, so it counts as newest again.
        activities.remove(activity);
        activities.add(activity);
    }

    /**
     * The newest added activity that is still running, or null.
     */
    public Activity currentActivity() {
        return fetchActivity(Activity.class);
    }

    /**
     * The newest running activity of that class (or a subclass), or null.
     */
    public synchronized Activity fetchActivity(Class<?> cls) {
        // Walking backward means that removing index i never shifts an entry still to be visited.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity.isFinishing() || activity.isDestroyed()) {
                activities.remove(i);
            } else if (cls.isInstance(activity)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Finishes and forgets every activity of that class.
     */
    public synchronized void finishActivity(Class<?> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            // Unlike fetchActivity, this matches only the exact class, so instances of subclasses
            // stay open.
            if (activity.getClass() == cls) {
                activities.remove(i);
                activity.finish();
            }
        }
    }
}
