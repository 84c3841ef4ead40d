/*
 * Lets Robolectric tests wait for work that background threads post to the main looper. idle runs
 * the looper's queue forty times with 10 ms sleeps, about 400 ms in all. until idles and sleeps 5
 * ms at a time until its condition holds, by default for up to 30 s.
 */
package helper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Idles the main looper while answers arrive from background threads. */
public class Loop {

    /** Lets answers in flight arrive. */
    public static void idle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        until(condition, 30000);
    }

    public static void until(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            // The condition is checked before any idling, so one that is already true returns at
            // once; once the limit has passed, the test fails.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
