/*
 * Tests the prompt view. It starts hidden and not clickable, and show() makes it visible. Cancel
 * hides the view itself, while Ok leaves it on screen until dismiss() is called. For each show,
 * the listener first gets the created message TextView and then the button type.
 */
package com.almeDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class lxPromitViewTest {

    @Test
    public void cancelClosesItselfOkIsLeftToTheListener() {
        lxPromitView p = new lxPromitView(RuntimeEnvironment.getApplication());
        assertEquals(View.GONE, p.getVisibility());
        // Being hidden and not clickable means the prompt does not take touches before show().
        assertFalse(p.isClickable());
        final List<Object> seen = new ArrayList<>();
        lxPromitView.OnPromitListener l = new lxPromitView.OnPromitListener() {
            @Override public void onButtonClick(lxPromitView view, lxPromitView.ButtonType type) { seen.add(type); }
            @Override public void onTextViewCreated(lxPromitView view, TextView textView) { seen.add(textView.getText().toString()); }
        };

        p.show("T", "message", "No", "Yes", -1L, l);
        assertEquals(View.VISIBLE, p.getVisibility());
        // Cancel hides the prompt without the listener having to do it.
        p.cancelBtn.performClick();
        assertEquals(View.GONE, p.getVisibility());

        p.show("T", "again", "No", "Yes", 0, l);
        p.okBtn.performClick();
        // After Ok the prompt stays visible, so closing it is left to the listener or to
        // dismiss().
        assertEquals(View.VISIBLE, p.getVisibility());
        p.dismiss();
        assertEquals(View.GONE, p.getVisibility());
        // The message text is reported before the button click for each show, which gives this
        // interleaved order.
        assertEquals(java.util.Arrays.asList("message", lxPromitView.ButtonType.Cancel, "again", lxPromitView.ButtonType.Ok), seen);
    }
}
