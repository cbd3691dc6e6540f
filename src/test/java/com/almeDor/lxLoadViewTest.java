/*
 * Checks the timed show of lxLoadView: the callback given to show runs once when the timeout
 * expires, after the view is already hidden, and calling hide() before then cancels the callback.
 */
package com.almeDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class lxLoadViewTest {

    @Test
    public void timeoutHidesThenReportsUnlessHiddenBefore() {
        lxLoadView v = new lxLoadView(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();   // the detached spinner's frames move the clock
        // An array, so the lambdas can count how many times the timeout fired.
        final int[] timeouts = {0};
        v.show("wait", 1000, view -> {
            // By the time the callback runs, the view has already stopped loading.
            assertFalse(view.isLoading());
            timeouts[0]++;
        });
        assertTrue(v.isLoading());
        assertEquals(View.VISIBLE, v.getVisibility());
        // 900 ms is short of the 1000 ms timeout, and the next 100 ms reach it exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(0, timeouts[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, timeouts[0]);
        assertEquals(View.GONE, v.getVisibility());

        v.show("wait", 1000, view -> timeouts[0]++);
        // hide() cancels the pending timeout, so the count is still 1 even after 2000 ms.
        v.hide();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, timeouts[0]);
    }
}
