/*
 * Tests the trim slider. A tap on one side of the slider steps the value by one and plays a sound,
 * and the listener only hears the new value when the finger lifts. The assertions also show the
 * value kept between 0 and 64, with the text showing value − 32.
 */
package com.almeDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.activity.basic.lxApplication;
import com.mjx.mdrone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class lxTrimSliderTest {

    /**
     * Every touch uses y 10 and time 0. Only the action and x change.
     */
    private static void touch(lxTrimSlider s, int action, float x) {
        s.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    @Test
    public void tapsStepByOneWithinLimitsWithSoundsAndReportOnLift() {
        lxTrimSlider s = new lxTrimSlider(RuntimeEnvironment.getApplication());
        final float[] reported = {-1};
        s.listener = (slider, value) -> reported[0] = value;
        // The slider is given its 1000 px width only through its layout params.
        s.setLayoutParams(new FrameLayout.LayoutParams(1000, 90));
        ShadowSoundPool pool = shadowOf(lxApplication.soundPool);

        touch(s, MotionEvent.ACTION_DOWN, 700);
        // A tap at x 700 raises the value from 32 to 33, which shows as "1" and plays the button
        // sound, not the middle one.
        assertEquals(33f, s.getValue(), 0f);
        assertEquals("1", s.valueText.getText().toString());
        assertTrue(pool.wasResourcePlayed(R.raw.button));
        assertFalse(pool.wasResourcePlayed(R.raw.btn_middle));
        assertEquals(-1f, reported[0], 0f);

        touch(s, MotionEvent.ACTION_DOWN, 100);
        touch(s, MotionEvent.ACTION_UP, 100);
        assertTrue(pool.wasResourcePlayed(R.raw.btn_middle));
        // A tap at x 100 lowers the value back to 32. That is the middle, so btn_middle plays, and
        // the lift reports 32.
        assertEquals(32f, reported[0], 0f);

        s.setValue(0f);
        touch(s, MotionEvent.ACTION_DOWN, 100);
        // Starting at 0, a left tap stays at 0, shown as "-32".
        assertEquals("-32", s.valueText.getText().toString());
        s.setValue(99f);
        touch(s, MotionEvent.ACTION_DOWN, 700);
        assertEquals(64f, s.getValue(), 0f);
        // After setValue(99), a right tap leaves the value at the top of 64, where the seek
        // percent is 1.
        assertEquals(1f, s.getSeekPrecent(), 0f);
    }
}
