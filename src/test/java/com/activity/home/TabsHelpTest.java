/*
 * Exercises the home screen's bottom bar, its language menu and the help screen they lead to, each
 * test starting a fresh home screen through StartHomeTest.home. Bar taps switch the fragments in
 * home.fragments, and the third button starts ActHelp rather than a tab. The help screen's pages
 * depend on values that the home screen or the test stored in preferences.
 */
package com.activity.home;

import static com.activity.home.StartHomeTest.home;
import static com.activity.home.StartHomeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.activity.basic.FrgmBasic;
import com.activity.home.fragment.FrgmHelp;
import com.activity.home.fragment.FrgmHome;
import com.activity.other.ActHelp;
import com.mjx.mdrone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Locale;

import unnamed.LocaleStore;
import unnamed.PrefsStore;
import unnamed.SdkManager;

/** The home screen's bottom bar and language menu, and the help screen they lead to. */
@RunWith(RobolectricTestRunner.class)
public class TabsHelpTest {

    /**
     * Taps the bar's third button, checks that it started ActHelp, and builds that activity from
     * the same intent, so the help screen sees the language and preferences set beforehand.
     */
    private static ActHelp openHelp(ActHome home) {
        tap(home.funcBtnView.buttons.get(2));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActHelp.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ActHelp.class, next).setup().get();
    }

    /**
     * Reads the resource id an ImageView's drawable was created from; the view must be an
     * ImageView holding a drawable.
     */
    private static int res(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * The album tab slides in while the home tab hides, and the bar marks the second button
     * active. The 260 ms sleeps keep each following tap out of the bar's 250 ms drop window.
     * Opening help leaves the bar's selection at 0 because help is a separate activity.
     */
    @Test
    public void barSlidesToAlbumMarksItReturnsHomeAndOpensHelp() throws Exception {
        ActHome home = home().get();
        lxFuntionBtnView bar = home.funcBtnView;
        FrgmBasic homeTab = home.fragments.get(0), albumTab = home.fragments.get(1);
        assertEquals(0, bar.getSelIndx());
        assertTrue(shadowOf(homeTab.getView()).getAnimations().isEmpty());

        tap(bar.buttons.get(1));
        assertTrue(albumTab.isAdded() && !albumTab.isHidden() && homeTab.isHidden());
        assertFalse(shadowOf(albumTab.getView()).getAnimations().isEmpty());
        assertTrue(bar.buttons.get(1).isActive() && !bar.buttons.get(0).isActive());

        Thread.sleep(260);
        tap(bar.buttons.get(0));
        assertTrue(!homeTab.isHidden() && albumTab.isHidden());
        assertEquals(0, bar.getSelIndx());

        Thread.sleep(260);
        openHelp(home);
        assertEquals(0, bar.getSelIndx());
    }

    /**
     * Selects the album and then home again from code, then advances the main looper 500 ms so any
     * delayed switch runs; the home tab and its main view must still be visible.
     */
    @Test
    public void homeTabShownAgainBeforeTheAlbumSwitchRanStaysVisible() throws Exception {
        ActHome home = home().get();
        home.funcBtnView.select(1);
        Thread.sleep(260);
        home.funcBtnView.select(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(home.fragments.get(0).isHidden());
        assertEquals(View.VISIBLE, home.fragments.get(0).mainView.getVisibility());
    }

    @Test
    public void pickedLanguageIsSavedAndTheHelpPagesFollowIt() throws Exception {
        ActHome home = home().get();
        FrgmHome f = (FrgmHome) home.fragments.get(0);
        // Opening the menu and clicking position 3 picks Deutsch. The choice is stored as the
        // German locale, and resources switch at once, as the help_language string shows.
        f.langMenu.selectedText.performClick();
        ListView list = f.langMenu.listView;
        list.performItemClick(null, 3, 3);
        assertEquals("Deutsch", f.langMenu.selectedText.getText().toString());
        assertEquals(Locale.GERMAN, LocaleStore.getLocale(home, Locale.ENGLISH));
        assertEquals("de", home.getString(R.string.help_language));

        FrgmHelp help = openHelp(home).helpFragment;
        // With German active, the help pages use the German images, with the nr_2 image first.
        assertEquals(R.mipmap.help_de_nr_2, res(help.helpPages.get(0)));
        assertEquals(R.mipmap.help_de_nr_1, res(help.helpPages.get(1)));
    }

    /**
     * Stores control mode 1 and the Uav SDK type before opening help. With these the help screen
     * has two pages, in the order help_en_2 then help_en_1, and help_en_1 as its single image.
     */
    @Test
    public void helpShowsTwoPagesForLanguageModeAndKindDotsFollowBackCloses() throws Exception {
        ActHome home = home().get();
        PrefsStore.put(home, "eCtrlModeKey", 1);
        PrefsStore.put(home, SdkManager.SDK_TYPE_KEY, SdkManager.SdkType.Uav.name());
        ActHelp act = openHelp(home);
        FrgmHelp help = act.helpFragment;
        assertEquals(2, help.pager.getAdapter().getCount());
        assertEquals(R.mipmap.help_en_2, res(help.helpPages.get(0)));
        assertEquals(R.mipmap.help_en_1, res(help.helpPages.get(1)));
        assertEquals(R.mipmap.help_en_1, res(help.helpImage));

        // The current page's dot is opaque red and the others are grey; moving to page 1 swaps
        // them.
        assertEquals(0xFFFF0000, ((ColorDrawable) help.dots.get(0).getBackground()).getColor());
        help.pager.setCurrentItem(1);
        assertEquals(0xFF999999, ((ColorDrawable) help.dots.get(0).getBackground()).getColor());
        assertEquals(0xFFFF0000, ((ColorDrawable) help.dots.get(1).getBackground()).getColor());

        // Back must close only the help screen and leave home running.
        act.onBackPressed();
        assertTrue(act.isFinishing());
        assertFalse(home.isFinishing());
    }
}
