/*
 * Tests the two countdown views. Each is attached to an activity window because its countdown
 * thread posts updates to the view. The main looper is idled while the test waits, so those posts
 * run. The delay view takes its text from the listener and hides after one timeout. The stop view
 * only calls back when it is not reset before the time runs out.
 */
package com.almeDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class lxTimsViewTest {

    /** The countdown threads post to the view, which needs a window. */
    private static FrameLayout window() {
        // Making the root the activity's content view attaches it, and every view added to it, to
        // a window.
        FrameLayout root = new FrameLayout(Robolectric.buildActivity(Activity.class).setup().get());
        ((Activity) root.getContext()).setContentView(root);
        return root;
    }

    private static void waitFor(int[] count) throws InterruptedException {
        // Polls for up to 150 × 20 ms = 3 s. It idles the main looper on every pass, because the
        // countdown callbacks only run once their posts are handled.
        for (int i = 0; i < 150 && count[0] == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void delayCountdownShowsTheListenersTextThenTimesOutAndHides() throws InterruptedException {
        FrameLayout root = window();
        lxDelayTimsView v = new lxDelayTimsView(root.getContext());
        root.addView(v);
        final int[] timeouts = {0};
        // The countdown is 300 ms. The shown text is whatever getTimeText returns, here "left".
        v.show(300, 0xFF00BB00, new lxDelayTimsView.TimerListener() {
            @Override public String getTimeText(lxDelayTimsView item, long ms) { return "left"; }
            @Override public void onTimeout(lxDelayTimsView item) { timeouts[0]++; }
        });
        waitFor(timeouts);
        assertEquals(1, timeouts[0]);
        assertEquals("left", v.timeText.getText().toString());
        assertFalse(v.isActive());
        assertEquals(View.GONE, v.getVisibility());
    }

    @Test
    public void stopCountdownFinishesOnlyWhenNotResetBeforeTheEnd() throws InterruptedException {
        FrameLayout root = window();
        lxStopTimsView v = new lxStopTimsView(root.getContext());
        root.addView(v);
        final int[] finished = {0};
        v.show(300, sender -> finished[0]++);
        // The reset comes before the 300 ms end, so the callback must never fire.
        v.reset();                                     // released early: no stop
        // Sleeping past 300 ms and then idling lets any late finish post run, so a count of 0
        // proves that the reset cancelled it.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, finished[0]);

        v.show(300, sender -> finished[0]++);
        waitFor(finished);
        assertEquals(1, finished[0]);
        assertFalse(v.isShowing());
        assertEquals(View.GONE, v.getVisibility());
    }
}
