/*
 * Checks how lgTouchView maps horizontal pixels onto its value range and which state codes it
 * passes to touchListener: 1 on down, 2 on each move and 3 on up, each with the current value.
 */
package com.almeDor;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class lgTouchViewTest {

    @Test
    public void dragMapsPixelsOntoTheRangeAndReportsStates() {
        lgTouchView v = new lgTouchView(RuntimeEnvironment.getApplication(), null);
        final List<String> seen = new ArrayList<>();
        v.touchListener = (value, state) -> seen.add(state + ":" + value);
        // At 200 px wide, each pixel is worth 10/200 = 0.05 of the 10..20 range.
        v.setLayoutParams(new FrameLayout.LayoutParams(200, 50));
        v.minValue = 10;
        v.maxValue = 20;
        v.value = 15;

        // Down reports state 1 with the value still at 15.
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // At 0.05 per pixel, x=120 gives 16, and x=400 overshoots 20 and is clamped to it.
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 120, 10, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 400, 10, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 10, 0));
        assertEquals(Arrays.asList("1:15.0", "2:16.0", "2:20.0", "3:20.0"), seen);

        // Once disabled, the view reports no further touches.
        v.enabled = false;
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 10, 0));
        assertEquals(4, seen.size());
    }
}
