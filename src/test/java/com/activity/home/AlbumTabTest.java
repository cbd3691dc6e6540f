/*
 * Runs the album fragment inside the home screen. Files are written into the app folders through
 * AlbumSession, the home screen is opened from the splash, and the bar's second button switches to
 * the album. One test checks that select mode hides the home bar. The other holds the fragment's
 * monitor while hiding and showing it, so the rescans queue up and overlap, and then checks that
 * nothing is listed twice.
 */
package com.activity.home;

import static com.activity.home.StartHomeTest.tap;
import static org.junit.Assert.assertEquals;
import static testutil.Ui.await;
import static testutil.Ui.click;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.activity.album.AlbumSession;
import com.activity.home.fragment.FrgmAlbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The album as the home screen's second tab. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTabTest extends AlbumSession {

    @Test
    public void selectModeHidesTheHomeBarUntilItEnds() throws Exception {
        write("MDrone PIC", "20261215120000000.jpg");
        ActHome home = StartHomeTest.home().get();
        tap(home.funcBtnView.buttons.get(1));
        FrgmAlbum album = (FrgmAlbum) home.fragments.get(1);
        await(() -> album.selectModeButton.getAlpha() == 1);

        click(album.selectModeButton);
        assertEquals(View.GONE, home.funcBtnView.getVisibility());
        click(album.selectModeButton);
        assertEquals(View.VISIBLE, home.funcBtnView.getVisibility());
    }

    @Test
    public void shownAgainWhileItScansListsEachFileOnce() throws Exception {
        write("MDrone PIC", "20261215120000000.jpg");
        write("MDrone REC", "20261216120000000.jpg");
        ActivityController<ActHome> controller = StartHomeTest.home();
        ActHome home = controller.get();
        tap(home.funcBtnView.buttons.get(1));
        FrgmAlbum album = (FrgmAlbum) home.fragments.get(1);
        // Both written files must be listed before the test disturbs the fragment.
        await(() -> album.adapter.countAllItems() == 2);

        // hidden and shown again twice while the scans wait for the folder lock, so they overlap
        FragmentManager fragments = home.getSupportFragmentManager();
        // Holding the fragment's monitor keeps every scan started by the four transactions
        // waiting. The 500 ms sleep inside the block gives them time to start and block before the
        // lock is released.
        synchronized (album) {
            for (int i = 0; i < 2; i++) {
                fragments.beginTransaction().hide(album).commitNow();
                fragments.beginTransaction().show(album).commitNow();
            }
            Thread.sleep(500);
        }
        // A wall-clock deadline one second ahead lets the released scans finish before the count
        // is read; two files must still give two items.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(2, album.adapter.countAllItems());
        // This test tears the home screen down itself once the count is checked.
        controller.pause().stop().destroy();
    }
}
