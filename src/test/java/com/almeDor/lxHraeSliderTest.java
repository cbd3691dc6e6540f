/*
 * Checks lxHraeSlider, a two-axis stick that turns each axis value into a percent with 0.5 at the
 * centre and a dead zone around the middle. The handle springs back on release, and every change
 * reaches listener with a TouchAction. moveTo sets values from code and reports SET, and
 * lockHandle keeps touches from moving the handle.
 */
package com.almeDor;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class lxHraeSliderTest {

    private static void touch(lxHraeSlider s, int action, float x, float y) {
        s.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void stickGivesPercentsWithDeadZoneAndSpringsBack() {
        lxHraeSlider s = new lxHraeSlider(RuntimeEnvironment.getApplication());
        final List<lxHraeSlider.TouchAction> actions = new ArrayList<>();
        s.listener = (slider, action) -> actions.add(action);
        // Both axes span 0..100, so a value of 50 is the 0.5 centre.
        s.setXRange(0f, 100f);
        s.setYRange(0f, 100f);
        // 500 x 300: a 120 px pad centred on the touch, the handle travels 45 px each way
        s.setLayoutParams(new FrameLayout.LayoutParams(500, 300));

        // The pad is shown only while a finger is down.
        touch(s, MotionEvent.ACTION_DOWN, 250, 150);
        assertEquals(View.VISIBLE, s.bgLayout.getVisibility());
        // 150 px to the right is past the 45 px travel, so x reads 1, and the untouched y stays at
        // 0.5.
        touch(s, MotionEvent.ACTION_MOVE, 400, 150);      // far right, clamped to the edge
        assertEquals(1f, s.getXPercent(), 1e-4f);
        assertEquals(0.5f, s.getYPercent(), 1e-4f);
        // 15 px to the right is a third of the travel, a value of about 66.7, which still reads as
        // the centre.
        touch(s, MotionEvent.ACTION_MOVE, 265, 150);      // 66.7 lies in the dead zone
        assertEquals(0.5f, s.getXPercent(), 1e-4f);
        // 60 px up is past the travel, and up is the high end of y, so y reads 1.
        touch(s, MotionEvent.ACTION_MOVE, 250, 90);       // full up
        assertEquals(1f, s.getYPercent(), 1e-4f);
        // Release returns both axes to 0.5 and hides the pad.
        touch(s, MotionEvent.ACTION_UP, 250, 90);
        assertEquals(0.5f, s.getXPercent(), 1e-4f);
        assertEquals(0.5f, s.getYPercent(), 1e-4f);
        assertEquals(View.GONE, s.bgLayout.getVisibility());

        s.moveTo(80f, 50f);                                // 80 -> 0.75 once the dead zone is cut out
        assertEquals(0.75f, s.getXPercent(), 1e-4f);
        assertEquals(0.5f, s.getYPercent(), 1e-4f);
        // One MOVE for each move event, then UP on release, then SET from moveTo.
        assertEquals(Arrays.asList(lxHraeSlider.TouchAction.DOWN, lxHraeSlider.TouchAction.MOVE,
                lxHraeSlider.TouchAction.MOVE, lxHraeSlider.TouchAction.MOVE,
                lxHraeSlider.TouchAction.UP, lxHraeSlider.TouchAction.SET), actions);

        // With the handle locked, the drag leaves x at the 0.75 set by moveTo.
        s.lockHandle = true;
        touch(s, MotionEvent.ACTION_DOWN, 250, 150);
        touch(s, MotionEvent.ACTION_MOVE, 400, 150);
        assertEquals(0.75f, s.getXPercent(), 1e-4f);
    }
}
