package com.mjx.mdrone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appName() {
        assertEquals("MDrone", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        new androidx.appcompat.widget.AppCompatTextView(RuntimeEnvironment.getApplication());
    }
}
