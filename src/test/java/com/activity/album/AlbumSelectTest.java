/*
 * Checks select mode: taps that toggle items, select all, sharing through the chooser, and
 * deleting after the prompt. Every test starts from two photos of the same day, so there is one
 * section, with select mode already on and the bottom bar showing.
 */
package com.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Ui.await;
import static testutil.Ui.click;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.activity.home.fragment.FrgmAlbum;
import com.mjx.mdrone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import unnamed.FileUtils;

/** Select mode: selecting, select all, share and delete. */
@RunWith(RobolectricTestRunner.class)
public class AlbumSelectTest extends AlbumSession {
    /**
     * Both names fall on the same date, so they share one section.
     */
    private static final String A = "20240105090000000.jpg", B = "20240105100000000.jpg";

    private void openWithPhotos() throws Exception {
        write("MDrone PIC", A);
        write("MDrone PIC", B);
        open();
        await(() -> shown().size() == 1);
        click(frag.selectModeButton);
        assertEquals(View.VISIBLE, frag.bottomBar.getVisibility());
    }

    @Test
    public void tapsSelectAndSelectAllToggles() throws Exception {
        openWithPhotos();
        // With nothing selected, delete is disabled. A tap in select mode selects the item instead
        // of opening the viewer.
        assertFalse(frag.deleteButton.enabled);
        click(cell(A).image);
        assertTrue(cell(A).item.selected);
        assertTrue(frag.deleteButton.enabled && frag.shareButton.enabled);
        // One of two items selected leaves select all unchecked.
        assertFalse(frag.selectAllButton.getSel());

        click(frag.selectAllButton);
        assertTrue(cell(A).item.selected && cell(B).item.selected);
        assertTrue(frag.selectAllButton.getSel());
        // Clicking select all again clears every selection, leaving 0.
        click(frag.selectAllButton);
        assertEquals(0, frag.adapter.countSelectedItems());
    }

    @Test
    public void shareOpensTheChooserAndItsReturnLeavesSelectMode() throws Exception {
        openWithPhotos();
        click(frag.selectAllButton);
        click(frag.shareButton);
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        // The chooser wraps one ACTION_SEND_MULTIPLE carrying one stream URI per selected photo,
        // here 2.
        assertEquals(FrgmAlbum.REQUEST_CHOOSER, started.requestCode);
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Even a cancelled chooser ends select mode and hides the bottom bar.
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertFalse(frag.selectModeButton.getSel());
        assertEquals(View.GONE, frag.bottomBar.getVisibility());
    }

    @Test
    public void deleteAfterThePromptRemovesFilesAndPreviews() throws Exception {
        File video = write("MDrone REC", "20240105110000000.mp4");
        File pic = write("MDrone REC", "20240105110000000.mp4.pic");
        openWithPhotos();
        // Select mode is turned off before switching tabs, then on again for the video tab.
        click(frag.selectModeButton);
        click(frag.videoTab);
        await(() -> shown().equals(Arrays.asList("2024-01-05: 20240105110000000.mp4")));
        click(frag.selectModeButton);
        click(frag.selectAllButton);
        click(frag.deleteButton);
        assertEquals(View.VISIBLE, act.promitView.getVisibility());
        // Confirming the prompt deletes the video together with its .pic. It leaves the photo
        // tab's files alone, so A still exists.
        click(act.promitView.okBtn);

        assertFalse(video.exists() || pic.exists());
        assertTrue(new File(FileUtils.getFolderPath(app, "MDrone PIC"), A).exists());
        await(() -> shown().isEmpty());
        assertEquals(app.getString(R.string.showMsg_delComplete), ShadowToast.getTextOfLatestToast());
        assertFalse(frag.selectModeButton.getSel());
        // With the only video gone, select mode ends and the empty image shows.
        assertEquals(View.VISIBLE, frag.emptyView.getVisibility());
    }
}
