/*
 * Tests the language menu: which entry its header shows for the current locale, how a tap on the
 * header opens the list, and what picking a row reports and changes. The second test checks the
 * header height once a parent takes the layout params that were set earlier.
 */
package com.almeDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class lxMenuViewTest {

    @Test
    public void marksTheCurrentOrEnglishAndReportsThePick() {
        lxMenuView m = new lxMenuView(RuntimeEnvironment.getApplication());
        lxMenuView.Language en = new lxMenuView.Language("English", Locale.ENGLISH);
        lxMenuView.Language ja = new lxMenuView.Language("日本語", Locale.JAPANESE);
        lxMenuView.Language zh = new lxMenuView.Language("中文", Locale.CHINESE);
        // Locale.FRANCE matches none of the three languages, so the header falls back to English.
        // The second call, with Locale.JAPAN, shows 日本語, so a match on the language alone is
        // enough and the country does not count.
        m.setLanguages(0, Locale.FRANCE, en, ja, zh);
        assertEquals("English", m.selectedText.getText().toString());
        m.setLanguages(0, Locale.JAPAN, en, ja, zh);
        assertEquals("日本語", m.selectedText.getText().toString());

        final lxMenuView.Language[] picked = {null};
        // The one-slot array lets the lambda hand the picked language back to the test.
        m.listener = (menu, language) -> picked[0] = language;
        m.selectedText.performClick();
        assertEquals(View.VISIBLE, m.listView.getVisibility());
        // Row 2 is zh, the third language passed to setLanguages.
        m.listView.performItemClick(null, 2, 0);
        assertSame(zh, picked[0]);
        assertEquals("中文", m.selectedText.getText().toString());
        // Picking moves the selected flag: it is set on the new language and cleared on the one
        // shown before.
        assertTrue(zh.selected && !ja.selected);
        assertEquals(View.GONE, m.listView.getVisibility());
    }

    @Test
    public void aParentTakingTheSetParamsKeepsTheHeaderHeight() {
        lxMenuView m = new lxMenuView(RuntimeEnvironment.getApplication());
        m.setLanguages(0, Locale.ENGLISH, new lxMenuView.Language("English", Locale.ENGLISH),
                new lxMenuView.Language("日本語", Locale.JAPANESE), new lxMenuView.Language("中文", Locale.CHINESE));
        m.setLayoutParams(new FrameLayout.LayoutParams(300, 100));
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(m);
        assertEquals(100f, m.itemHeight, 0f);
        // With 300x100 params, itemHeight comes from their 100 px height, while the view's own
        // params height grows to 401. Adding the view to a FrameLayout must not recompute
        // itemHeight from that grown height.
        assertEquals(401, m.getLayoutParams().height);
    }
}
