package com.activity.home;

import static com.activity.home.StartHomeTest.tap;
import static org.junit.Assert.assertEquals;
import static testutil.Ui.await;
import static testutil.Ui.click;

import android.view.View;

import com.activity.album.AlbumSession;
import com.activity.home.fragment.FrgmAlbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
