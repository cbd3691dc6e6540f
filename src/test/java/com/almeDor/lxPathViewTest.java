/*
 * Tests the path view. A drag is turned into points spaced 20 px apart. A separate walk thread
 * then steps through those points and calls the listener once per step, and the path is cleared on
 * the main looper when the walk ends. The last test checks that a new touch made while a step is
 * still running keeps the new path intact when the old walk finishes.
 */
package com.almeDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class lxPathViewTest {

    @Test
    public void drawnPathIsWalkedInTwentyPixelStepsThenEndsAndClears() throws InterruptedException {
        lxPathView v = new lxPathView(RuntimeEnvironment.getApplication());
        final List<String> steps = Collections.synchronizedList(new ArrayList<>());
        // The listener runs on the walk thread, so the list it adds to is synchronized.
        v.listener = (view, step) -> steps.add(step.x + "," + step.y);

        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 105, 210, 0));  // under 20 px: dropped
        // Going from y 200 to 140 is 60 px, so points are filled in at 180, 160 and 140. The DOWN
        // point plus these three, plus the point the release repeats, makes the 5 points checked
        // below.
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 140, 0));  // 60 px up: filled in
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 140, 0));
        assertEquals(5, v.tracker.size());

        // Waits up to 200 × 20 ms = 4 s for the walk thread. The five steps are four moves between
        // the five points plus the end.
        for (int i = 0; i < 200 && steps.size() < 5; i++) Thread.sleep(20);
        // y is flipped so that up is positive; the release repeats the last point; the end sends 0,0
        assertEquals(java.util.Arrays.asList("0.0,20.0", "0.0,20.0", "0.0,20.0", "0.0,0.0", "0.0,0.0"), steps);
        // The walk posts the clear to the main looper, so the tracker only empties once that
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, v.tracker.size());
    }

    @Test
    public void theIconItDrawsIsNotRecycled() {
        // the drone icon is already 90 px wide, so scaling it hands back the same bitmap
        lxPathView v = new lxPathView(RuntimeEnvironment.getApplication());
        assertFalse(v.icon.isRecycled());
    }

    @Test
    public void aNewTouchDuringAStepStartsTheNewPathAtItsFirstPoint() throws InterruptedException {
        lxPathView v = new lxPathView(RuntimeEnvironment.getApplication());
        final CountDownLatch stepping = new CountDownLatch(1);
        v.listener = (view, step) -> {
            stepping.countDown();
            // Busy-waiting for 300 ms keeps the walk stopped in the middle of this step while the
            // test touches the view again.
            long end = System.nanoTime() + 300_000_000L;  // a slow listener holds the walk mid-step
            while (System.nanoTime() < end) { }
        };
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 140, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 140, 0));
        assertTrue(stepping.await(5, TimeUnit.SECONDS));
        // The thread is taken before the new touch, so join waits for the old walk and not for one
        // the new path might start.
        Thread walk = v.animThread;

        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        walk.join();
        // After the old walk ends, only the new DOWN point is left, and the index still points at
        // it. Ending the walk neither cleared nor advanced the new path.
        assertEquals(1, v.tracker.size());
        assertEquals(0, v.tracker.index);
    }
}
