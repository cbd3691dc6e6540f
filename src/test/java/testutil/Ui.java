/*
 * Waiting and clicking steps that run the main looper, so work posted from other threads or by
 * clicks takes effect before a test checks it.
 */
package testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Steps the screen tests share. */
public class Ui {
    /** Runs the main looper, its clock with the wall clock, until the condition holds, for at most 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so one that already holds returns at once.
        // Each pass sleeps 10 ms and moves the looper clock 10 ms, so delayed posts come due at
        // about real-time pace.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public static void click(View v) {
        v.performClick();
        // Idling runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
