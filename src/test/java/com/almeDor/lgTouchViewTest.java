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
        v.setLayoutParams(new FrameLayout.LayoutParams(200, 50));
        v.maxValue = 10;
        v.value = 5;

        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 120, 10, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 400, 10, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 10, 0));
        assertEquals(Arrays.asList("1:5.0", "2:6.0", "2:10.0", "3:10.0"), seen);

        v.enabled = false;
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 10, 0));
        assertEquals(4, seen.size());
    }

    @Test
    public void dragAboveAMinimumKeepsTheMinimumInTheValue() {
        lgTouchView v = new lgTouchView(RuntimeEnvironment.getApplication(), null);
        v.setLayoutParams(new FrameLayout.LayoutParams(200, 50));
        v.minValue = 2;
        v.maxValue = 10;
        v.value = 6;

        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 125, 10, 0));
        assertEquals(7f, v.value, 0.001f);
    }
}
